/*
 * Opens the system Text-to-Speech settings screen by its explicit component name when the
 * VoiceConf preference is clicked, and shows a toast if that screen cannot be found.
 */
package com.evlevio.voicecallidlite;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

class VoiceConfClickListener implements OnPreferenceClickListener {
	
	SpeakCallerIDActivity activity;
    public VoiceConfClickListener(SpeakCallerIDActivity outinst)
    {
    	activity=outinst;
    }
	
    
	public boolean onPreferenceClick(Preference preference) {
		ComponentName cn = new ComponentName("com.android.settings",
				"com.android.settings.TextToSpeechSettings");

		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// An explicit component skips intent resolution, so the launch throws
		// ActivityNotFoundException when the device has no activity of that class.
		intent.setComponent(cn);
		
		// creating new task for launching the settings screen
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(
					activity.getApplicationContext(),
					"Please change voice settings from phone's settings",
					Toast.LENGTH_SHORT).show();
		}
		
		// Returning true marks the click handled even when the launch failed.
		return true;
	}

}
