package com.evlevio.voicecallidlite;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class HideStatusNotifyChangeListener implements OnPreferenceChangeListener
{
	SpeakCallerIDActivity activity;

    public HideStatusNotifyChangeListener(SpeakCallerIDActivity outinst)
    {
		activity=outinst;
	}
	
    public boolean onPreferenceChange(Preference arg0, Object arg1) {
		// True hides the notification. False is passed on as oldValue, so the notification is
		// shown again.
		if ((Boolean) arg1)
			 activity.HideNotification();
		else
			activity.onStatusBarPreferenceChanged(null, false, (Boolean) arg1);
		return true;
	}

}
