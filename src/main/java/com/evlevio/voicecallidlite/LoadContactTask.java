/*
 * Loads one picked contact off the main thread through the activity's contact accessor. Then, on
 * the main thread, it stores the result on the activity and continues the insert flow for a single
 * user.
 */
package com.evlevio.voicecallidlite;

import android.net.Uri;
import android.os.AsyncTask;

import com.evlevio.voicecallidlite.db2.ContactInformation2;

class LoadContactTask extends AsyncTask<Uri, Void, ContactInformation2> {

	VoiceContactsActivity activity;
	  public LoadContactTask(VoiceContactsActivity outinst)
	  {
		  activity=outinst;
	  }
	  
	@Override
	protected ContactInformation2 doInBackground(Uri... params) {
		// Only the first URI is read, so execute must be given at least one.
		return activity.mContactAccessor.loadContact(activity.getContentResolver(), params[0]);
	}
	
	@Override
    protected void onPostExecute(ContactInformation2 result) { 
		activity.contactInfo=result;
		activity.addpurpose("insert");
		activity.ManyUsers=false;
		activity.addvoicepath();
    }

}
