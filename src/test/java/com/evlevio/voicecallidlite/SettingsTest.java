/*
 * Robolectric tests of the settings screen SpeakCallerIDActivity, launched from the manifest's
 * launcher intent. Preference changes and clicks are driven by calling each preference's own
 * listener. Each test then checks the listener's verdict and its side effects: summaries, the
 * status notification, toasts, the speech-engine files and the activities it starts. Tests that
 * need a start to fail turn on checkActivities, which makes an unresolved intent throw.
 */
package com.evlevio.voicecallidlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** The launcher activity from the manifest, started as Android starts it. */
	private SpeakCallerIDActivity launch() {
		// Built from the manifest's launcher intent; setup takes the activity through create,
		// start and resume until it is visible.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(SpeakCallerIDActivity.class, intent).setup().get();
	}

	/** A preference changed the way the screen changes it: its own listener, then the store. */
	private static boolean change(SpeakCallerIDActivity a, String key, Object value) {
		Preference p = a.findPreference(key);
		// Returns the listener's verdict, where false means the screen refuses the value. This
		// helper stores nothing itself, so any summary checked afterwards is what the listener
		// set.
		return p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private static void click(SpeakCallerIDActivity a, String key) {
		Preference p = a.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void launcherShowsSettingsNotificationAndChecksVoiceData() {
		SpeakCallerIDActivity a = launch();
		// With nothing stored, the summaries show the defaults: 1 time for incoming and 2 for
		// outgoing.
		assertEquals("Repeat Voice Notification : 1 times", a.findPreference("CIDRepeat").getSummary());
		assertEquals("Repeat Voice Notification : 2 times", a.findPreference("CIDRepeatOut").getSummary());
		// The launcher posts one notification with id 1 unless HideStatusNotify is set.
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Voice callerID+SMS Enabled",
				shadowOf(nm).getNotification(1).extras.getCharSequence("android.title").toString());

		// The voice-data check goes out with request code 2105, and a FAIL result for that request
		// starts the engine's install screen.
		IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		assertEquals(2105, check.requestCode);
		shadowOf(a).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void passedVoiceDataCheckInstallsNothingAndHiddenNotificationStaysHidden() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("HideStatusNotify", true).commit();
		SpeakCallerIDActivity a = launch();
		// HideStatusNotify was set before launch, so no notification is posted.
		assertEquals(0, shadowOf(nm).size());
		IntentForResult check = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(a).peekNextStartedActivity().getAction());
	}

	@Test
	public void repeatSummariesFollowStoredAndChangedValues() {
		// The static getSummary is checked directly first; "33" reads as Continuous.
		assertEquals("Repeat Voice Notification : Continuous", SpeakCallerIDActivity.getSummary("33"));
		assertEquals("Repeat Voice Notification : 3 times", SpeakCallerIDActivity.getSummary("3"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CIDRepeat", "33").commit();
		SpeakCallerIDActivity a = launch();
		assertEquals("Repeat Voice Notification : Continuous", a.findPreference("CIDRepeat").getSummary());
		// Each accepted change updates the summary at once, in both directions between a count and
		// Continuous.
		assertTrue(change(a, "CIDRepeat", "5"));
		assertEquals("Repeat Voice Notification : 5 times", a.findPreference("CIDRepeat").getSummary());
		assertTrue(change(a, "CIDRepeat", "33"));
		assertEquals("Repeat Voice Notification : Continuous", a.findPreference("CIDRepeat").getSummary());
		assertTrue(change(a, "CIDRepeatOut", "3"));
		assertEquals("Repeat Voice Notification : 3 times", a.findPreference("CIDRepeatOut").getSummary());
	}

	@Test
	public void callMessagesAreSpokenIntoTheirFiles() throws Exception {
		SpeakCallerIDActivity a = launch();
		File dir = new File(Environment.getExternalStorageDirectory(), "voicecallidlite");
		String[][] cases = { { "CallMessage", "Call from", "voicesum.wav" },
				{ "CallMessageOut", "Calling", "voicesumO.wav" } };
		for (String[] c : cases) {
			// Each change builds a new engine. Its file result is primed before onInit, so the
			// synthesis started from there succeeds and the file holds the phrase. Idling the
			// looper then lets the completion shut the engine down.
			assertTrue(change(a, c[0], c[1]));
			TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
			shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
			assertEquals(c[1], new String(Files.readAllBytes(new File(dir, c[2]).toPath())).trim());
			shadowOf(a.getMainLooper()).idle();
			assertTrue(shadowOf(tts).isShutdown());
		}
	}

	@Test
	public void shakeToStopNeedsAnAccelerometer() {
		SpeakCallerIDActivity a = launch();
		// Without an accelerometer the switch is refused with a toast, while turning it off is
		// still accepted.
		assertFalse(change(a, "EnableSen", true));
		assertEquals("Accelerometer not present !", ShadowToast.getTextOfLatestToast());
		assertTrue(change(a, "EnableSen", false));

		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		assertTrue(change(a, "EnableSen", true));
	}

	@Test
	public void hideStatusNotifyHidesThenShowsNotification() {
		SpeakCallerIDActivity a = launch();
		// The notification is removed and then posted again as the switch flips.
		assertTrue(change(a, "HideStatusNotify", true));
		assertEquals(0, shadowOf(nm).size());
		assertTrue(change(a, "HideStatusNotify", false));
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void readingTextBodyIsRefusedInLite() {
		SpeakCallerIDActivity a = launch();
		// The body option is refused here with a toast.
		assertFalse(change(a, "EnableTextBody", true));
		assertEquals("Reading body of SMS is only enabled in Pro ver", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voiceConfOpensTtsSettingsOrToasts() {
		SpeakCallerIDActivity a = launch();
		// Without checkActivities any intent counts as started. With it, the unresolvable settings
		// intent throws and the screen shows a toast instead.
		click(a, "VoiceConf");
		assertEquals("com.android.settings.TextToSpeechSettings",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		shadowOf(app).checkActivities(true);
		click(a, "VoiceConf");
		assertEquals("Please change voice settings from phone's settings", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void voiceContactsOpensItsScreen() {
		SpeakCallerIDActivity a = launch();
		click(a, "VoiceContacts");
		assertEquals(VoiceContactsActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void optionsMenuItems() {
		SpeakCallerIDActivity a = launch();

		// Feedback sends a chooser wrapping the send intent, about shows a dialog, and
		// instructions open HelpActivity. The upgrade item opens a market intent, or shows a toast
		// when nothing resolves it.
		assertTrue(shadowOf(a).clickMenuItem(R.id.feedback));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		assertTrue(shadowOf(a).clickMenuItem(R.id.about));
		assertEquals(a.getString(R.string.about_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		assertTrue(shadowOf(a).clickMenuItem(R.id.instr));
		assertEquals(HelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		assertTrue(shadowOf(a).clickMenuItem(R.id.gopro));
		assertEquals("market://details?id=com.evlevio.voicecallid",
				shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(app).checkActivities(true);
		assertTrue(shadowOf(a).clickMenuItem(R.id.gopro));
		assertEquals("market application not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpShowsTextAndCloses() {
		SpeakCallerIDActivity a = launch();
		shadowOf(a).clickMenuItem(R.id.instr);
		Intent help = shadowOf(a).getNextStartedActivity();
		// The help intent from the menu starts HelpActivity, whose text view has a movement method
		// set; its close button finishes the activity.
		Activity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		TextView text = h.findViewById(R.id.helptext);
		assertTrue(text.getText().toString().startsWith("Voice Caller ID Lite"));
		assertTrue(text.getMovementMethod() != null);
		h.findViewById(R.id.helpclose).performClick();
		assertTrue(h.isFinishing());
	}
}
