/*
 * Updates the summary of the CIDRepeatOut preference to show the chosen repeat count whenever it
 * changes.
 */
package com.evlevio.voicecallidlite;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

class CidRepeatOutChangeListener implements OnPreferenceChangeListener
{
	
	SpeakCallerIDActivity activity;

    public CidRepeatOutChangeListener(SpeakCallerIDActivity outinst)
	{
		activity=outinst;
	}
	

	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Preference callPref = activity.findPreference("CIDRepeatOut");
		String strListValue = newValue.toString();
		// Every value, including "33", is shown as a count of times.
		String valNotifyInterval = "Repeat Voice Notification : "+strListValue+" times";
		callPref.setSummary(valNotifyInterval);
		return true;
	
	}
	
	

}
