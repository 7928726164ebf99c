/*
 * Vetoes turning on the EnableSen checkbox when the device has no accelerometer and shows a toast
 * instead; turning the checkbox off is always accepted.
 */
package com.evlevio.voicecallidlite;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.widget.Toast;

class EnableSenChangeListener implements OnPreferenceChangeListener
{
	SpeakCallerIDActivity activity;

    public EnableSenChangeListener(SpeakCallerIDActivity outinst)
	{
		activity=outinst;
	}
	

	

	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean value=false;
		if((Boolean)newValue==true)
		{
			SensorManager sens = (SensorManager) activity.getApplicationContext()
			.getSystemService(Context.SENSOR_SERVICE);
			// value becomes true only when the sensor service exists and reports a default
			// accelerometer.
			if(sens!=null && sens.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!=null)
				value=true;
			
			if(value==false)
			Toast.makeText(activity.getApplicationContext(), "Accelerometer not present !" , Toast.LENGTH_SHORT).show();
			
		}
		// Returning false leaves the checkbox unchecked and the stored value unchanged.
		if((Boolean)newValue==true && value==false)
			return false;
		else
		return true;
	}
	
	

}
