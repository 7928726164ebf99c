/*
 * Rewrites the summary of the CIDRepeat list preference when its value changes, showing Continuous
 * for the value "33" and otherwise the number of times.
 */
package com.evlevio.voicecallidlite;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class CidRepeatChangeListener implements OnPreferenceChangeListener
{
	
	SpeakCallerIDActivity activity;

    public CidRepeatChangeListener(SpeakCallerIDActivity outinst)
	{
		activity=outinst;
	}
	

	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Preference callPref = activity.findPreference("CIDRepeat");
		String strListValue = newValue.toString();
		String valNotifyInterval;
		if(strListValue.equals("33"))
			valNotifyInterval="Repeat Voice Notification : Continuous";
		else
		valNotifyInterval = "Repeat Voice Notification : "+strListValue+" times";
		callPref.setSummary(valNotifyInterval);
		// Returning true lets the new value be saved.
		return true;
	
	}
	
	

}
