/*
 * Hosts the settings screen. onCreate loads the preference layout, fills custom summaries for the
 * two repeat lists and attaches a separate listener object to each preference that needs one. The
 * screen also shows or hides an ongoing notification that reopens it, driven by the stored
 * HideStatusNotify flag, and keeps the NotificationManager in a static field so the static
 * HideNotification can cancel it. Finally onCreate starts the voice-data check, whose result
 * reaches onActivityResult, which launches the data installer when the check fails. The options
 * menu offers feedback, about, help and the Pro store page.
 */
package com.evlevio.voicecallidlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

public class SpeakCallerIDActivity extends PreferenceActivity implements
		OnPreferenceChangeListener {

	/**
	 * These are the dialog IDs shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int ABOUT_DIALOG = 3;
	private static final int INSTR_DIALOG=4;
	

	/**
	 * The field is static so the static HideNotification can reach it. It stays null until
	 * DisplayNotification has run once, and until then HideNotification does nothing.
	 */
	static NotificationManager notificationManager;

	/**
	 * Returns true when the package manager knows the given package name; NameNotFoundException is
	 * treated as not installed.
	 */
	private boolean isAppInstalled(String uri) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return installed;
	}

	// show an ongoing notification that opens these settings
	private void DisplayNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.notificationManager=notificationManager;
		Intent notificationIntent = new Intent(this,
				SpeakCallerIDActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		long when = 0;

		Notification notification = new Notification(R.drawable.icon, "", when);
		notification.setLatestEventInfo(this, "Voice callerID+SMS Enabled",
				"Select to change settings", contentIntent);
		// FLAG_ONGOING_EVENT keeps the user from clearing the notification from the status bar.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// ID 1 is also the ID HideNotification cancels, so the two must stay equal.
		notificationManager.notify(1, notification);
	}

	// hide notification if the preference is set
	static void HideNotification() {
		if (notificationManager != null)
			notificationManager.cancel(1);
	}

	// return summary for repeat voice options
	static String getSummary(String s) {
		// For example, "3" gives "Repeat Voice Notification : 3 times" and "33" gives Continuous.
		// The empty default, used when nothing is stored, gives the text with no number before
		// "times".
		if (s.equalsIgnoreCase("33"))
			return "Repeat Voice Notification : Continuous";
		else
			return "Repeat Voice Notification : " + s + " times";
	}

	// try to install voice data when the voice data check did not pass
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 2105 must match the request code passed to startActivityForResult at the end of
		// onCreate.
		if (requestCode == 2105) {
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

				Toast.makeText(getApplicationContext(),
						"Voice Data Not Installed ! Trying to install . .",
						Toast.LENGTH_SHORT).show();

				Intent installData = new Intent();
				installData.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
				startActivity(installData);
			}
		}

	}

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.settings);
		
		// whenVoiceConf selected on settings resume
		// it launch settings for TTS software
		// this highly depend on android version so it may not work
		Preference voiceConf = findPreference("VoiceConf");

		VoiceConfClickListener VoiceConfListerner = new VoiceConfClickListener(this);

		voiceConf.setOnPreferenceClickListener(VoiceConfListerner);
		
		Preference voiceContacts = findPreference("VoiceContacts");

		VoiceContactsClickListener VoiceContactsListerner = new VoiceContactsClickListener(this);

		voiceContacts.setOnPreferenceClickListener(VoiceContactsListerner);

		// repeatVoice is an List type preference

		Preference repeatVoice = findPreference("CIDRepeat");

		// custom summary needed for repeat voice

		String tempRepeatVoice = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("CIDRepeat", "");

		// The summary is built from the stored value so the list shows the current choice when the
		// screen opens; the listener keeps it current after edits.
		String valNotifyInterval = getSummary(tempRepeatVoice);

		repeatVoice.setSummary(valNotifyInterval);

		CidRepeatChangeListener RepeatListerner = new CidRepeatChangeListener(this);

		repeatVoice.setOnPreferenceChangeListener(RepeatListerner);
		
		
		Preference repeatVoiceOut = findPreference("CIDRepeatOut");
        String tempRepeatVoiceOut = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("CIDRepeatOut", "");

        String valNotifyIntervalOut = getSummary(tempRepeatVoiceOut);
        repeatVoiceOut.setSummary(valNotifyIntervalOut);
		CidRepeatOutChangeListener RepeatOutListerner = new CidRepeatOutChangeListener(this);
		repeatVoiceOut.setOnPreferenceChangeListener(RepeatOutListerner);

		
		
		// call message is synthesized to a wav file when it is changed
		
		Preference callMessage = findPreference("CallMessage");
		// true and false select the incoming and outgoing file names in CallMessageChangeListener.
		CallMessageChangeListener CallListerner = new CallMessageChangeListener(this,true);
		callMessage.setOnPreferenceChangeListener(CallListerner);

		Preference callMessageOut = findPreference("CallMessageOut");
		CallMessageChangeListener CallOutListerner = new CallMessageChangeListener(this,false);
		callMessageOut.setOnPreferenceChangeListener(CallOutListerner);

		// Accelerometer is not availabe for some devices
		// changing checkbox and displaying toast depends on result
		
		Preference enableSen = findPreference("EnableSen");
		EnableSenChangeListener SenListerner = new EnableSenChangeListener(this);
		enableSen.setOnPreferenceChangeListener(SenListerner);

		Preference hideStatusNotify = findPreference("HideStatusNotify");
		HideStatusNotifyChangeListener hideStatusNotifyListener = new HideStatusNotifyChangeListener(
				this);
		hideStatusNotify
				.setOnPreferenceChangeListener(hideStatusNotifyListener);

		// Called directly with null to apply the stored HideStatusNotify value at startup: the
		// notification is shown unless hiding is on.
		onPreferenceChange(null,false);
		
		Preference textBody = findPreference("EnableTextBody");
		EnableTextBodyChangeListener textBodyChangeListener = new EnableTextBodyChangeListener(this);
		textBody.setOnPreferenceChangeListener(textBodyChangeListener);
		
		// check the voice data; onActivityResult installs it when the check fails
		startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), 2105);
	}

	// create options menu for settings
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		return true;
	}

	// on choosing an option perform corresponding options
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.feedback:
			// The generic binary MIME type, wrapped in a chooser below, lets the user pick any app
			// that accepts sends, with recipient and subject prefilled.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/octet-stream");
		
			String[] tolist={"feedback@mail.example"};
			intent.putExtra(Intent.EXTRA_EMAIL, tolist);
			intent.putExtra(Intent.EXTRA_SUBJECT, "Voice Caller ID Lite Feedback");
			
		    //create a chooser for feedback
			
			Intent chooser = Intent.createChooser(intent, "Send feedback");
			startActivity(chooser);
			
			return true;
		case R.id.about:
			showDialog(ABOUT_DIALOG);
			return true;
		case R.id.instr:
			Intent i=new Intent(SpeakCallerIDActivity.this,HelpActivity.class);
			startActivity(i);
			return true;
		case R.id.gopro:
			Uri uri = Uri.parse("market://details?id=com.evlevio.voicecallid");
			Intent pro_intent = new Intent(Intent.ACTION_VIEW);
			pro_intent.setData(uri);
			// Without a store app, the market URI has no handler and a toast is shown in place of
			// the page.
			try {
				startActivity(pro_intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "market application not found",
						Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
			return false;
		}

	}

	// performed after preference change
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The decision ignores newValue; only the stored HideStatusNotify flag decides whether the
		// notification is shown or hidden.
		boolean hideStatusNotify = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("HideStatusNotify", false);
		onStatusBarPreferenceChanged(preference, newValue, hideStatusNotify);
		return true;
	}

	// condition for hiding notification or displaying a new notification
	public boolean onStatusBarPreferenceChanged(Preference preference,
			Object newValue, boolean oldValue) {
		// oldValue false shows the notification and true hides it.
		if (!oldValue)
			DisplayNotification();
		else
			HideNotification();
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int dialog) {
		Dialog dial = null;

		// Both IDs build the same dialog with an empty padded layout and an OK button whose
		// listener does nothing, so the dialog just closes; only the message text differs. Any
		// other ID returns null.
		switch (dialog) {

		case ABOUT_DIALOG:
		case INSTR_DIALOG:
			LinearLayout layout = new LinearLayout(this);

			layout.setPadding(10, 10, 10, 70);

			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			};
			
			if(dialog==ABOUT_DIALOG)
			dial = new AlertDialog.Builder(this)
					.setMessage(R.string.about_message)
					.setPositiveButton(android.R.string.ok, buttonListener)
					.setView(layout).create();
			else
				dial = new AlertDialog.Builder(this)
				.setMessage(R.string.instr_message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setView(layout).create();
			break;

		}

		return dial;
	}

	@Override
	protected void onPrepareDialog(int dialog, Dialog d) {
		switch (dialog) {

		case ABOUT_DIALOG:
		case INSTR_DIALOG:
			// Each time the dialog is shown, its window is widened to fill the screen and its
			// height is fixed at 400 pixels.
			WindowManager.LayoutParams alertParam = d.getWindow().getAttributes();
			alertParam.width = WindowManager.LayoutParams.FILL_PARENT;
			alertParam.height = 400;
			d.getWindow().setAttributes(alertParam);
			break;
		}

	}

}
