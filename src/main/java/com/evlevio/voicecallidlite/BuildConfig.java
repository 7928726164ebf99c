package com.evlevio.voicecallidlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
