/*
 * Opens VoiceContactsActivity when the VoiceContacts preference is clicked.
 */
package com.evlevio.voicecallidlite;

import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

class VoiceContactsClickListener implements OnPreferenceClickListener {
	SpeakCallerIDActivity activity;
	
    public VoiceContactsClickListener(SpeakCallerIDActivity outinst)
    {
    	activity=outinst;
    }
    
	
	public boolean onPreferenceClick(Preference preference) {
		Intent voice_contacts=new Intent(activity,VoiceContactsActivity.class);
		activity.startActivity(voice_contacts);
		// Returning true marks the click as handled by this listener.
		return true;
	}

}
