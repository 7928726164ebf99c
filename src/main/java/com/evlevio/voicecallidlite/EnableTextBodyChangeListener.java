/*
 * Blocks every change to the EnableTextBody preference. Each change shows a toast saying the
 * feature is only in the Pro version and returns false, so the stored value never changes.
 */
package com.evlevio.voicecallidlite;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.view.Gravity;
import android.widget.Toast;

class EnableTextBodyChangeListener implements OnPreferenceChangeListener
{
	SpeakCallerIDActivity activity;
	
    public EnableTextBodyChangeListener(SpeakCallerIDActivity outinst)
    {
		activity=outinst;
	}

 
	public boolean onPreferenceChange(Preference preference, Object newValue) {
	
		Toast toast = Toast.makeText(activity,"Reading body of SMS is only enabled in Pro ver",Toast.LENGTH_LONG);
		// The toast is placed at the bottom centre, raised 80 pixels from the edge.
		toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,80);
		toast.show();
		return false;
	}

	
}
