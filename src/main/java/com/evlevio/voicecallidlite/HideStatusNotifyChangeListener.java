/*
 * Applies the HideStatusNotify checkbox at once: checking it cancels the ongoing settings
 * notification, and unchecking it shows the notification again through the activity.
 */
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
	
    public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ((Boolean) newValue)
			 activity.HideNotification();
		else
			activity.onStatusBarPreferenceChanged(null, false, (Boolean) newValue);
		return true;
	}

}
