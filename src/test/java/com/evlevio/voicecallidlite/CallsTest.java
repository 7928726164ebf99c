/*
 * Robolectric tests that follow a call or text from the broadcast the app's receiver gets to what
 * SpeechService plays. Each test sends a broadcast and reads the service intent the receiver
 * started, where null means it stayed silent. It then starts SpeechService with that intent and
 * polls the static players mp2 and mp. Settings go through the default SharedPreferences and call
 * flags through the "vfprefs" file. The players and the play thread are static, so tearDown must
 * stop the service and join that thread before the next test.
 */
package com.evlevio.voicecallidlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HexFormat;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import phone.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	/**
	 * The voice contact stores this bare form while setUp gives the provider row a "+1" prefix, so
	 * the tests cover numbers that differ in that prefix.
	 */
	private static final String ALICE = "5551234567";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final String dir = Environment.getExternalStorageDirectory() + "/voicecallidlite/";
	private ContactsProvider contacts;
	private SpeechService service;
	private Thread.UncaughtExceptionHandler before;

	@Before
	public void setUp() throws Exception {
		// Kept so tearDown can restore the default handler that the crash test and the service
		// replace.
		before = Thread.getDefaultUncaughtExceptionHandler();
		// A nonzero ring volume is needed: callRulesThatKeepSilent shows that at ring volume 0
		// nothing is played.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Id 7 must match the id storeVoiceContact uses, which also names the voice file
		// voice7.wav.
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		contacts.add(7, "Alice Smith", "+1" + ALICE);
		// Each file gets a 500 ms duration and no prepare delay, so announcements end quickly and
		// joinPlayThread can return.
		for (String f : new String[] { "voicesum.wav", "voicesumO.wav", "voice7.wav" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + f), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Stops the announcement as answering does, and waits for the play thread to end. */
	@After
	public void tearDown() throws Exception {
		// Command 2 is the stop that answering sends, as answerStopsSpeechAndHangUpClearsFlags
		// shows.
		if (service != null)
			service.onStartCommand(new Intent().putExtra("Command", 2), 0, 9);
		joinPlayThread();
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	private static void joinPlayThread() throws Exception {
		// fst is a static field read by reflection. It is null when nothing was announced, and the
		// 30 s cap keeps a stuck thread from hanging the run.
		Field fst = SpeechService.class.getDeclaredField("fst");
		fst.setAccessible(true);
		Thread t = (Thread) fst.get(null);
		if (t != null)
			t.join(30000);
	}

	private void storeVoiceContact(String path) throws Exception {
		VoiceContactsTest.store(7, "Alice Smith", ALICE, dir + path);
	}

	/** Delivers a broadcast to the manifest's receiver; returns the service intent it started. */
	private Intent broadcast(Intent intent) {
		// sendBroadcast only queues delivery, and idling the main looper runs the manifest
		// receiver. getNextStartedService gives null when the receiver started nothing, which the
		// tests take as silence.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private Intent phoneState(String state, String number) {
		return broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	private Intent sms() {
		byte[] pdu = HexFormat.of().parseHex("00040B915155214365F700005210512143000002E834");
		return broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));
	}

	/** Android starting the service from the receiver's intent. */
	private SpeechService run(Intent intent) {
		service = Robolectric.buildService(SpeechService.class, intent).create().startCommand(0, 1).get();
		return service;
	}

	/** Runs the phone's main looper until the player is playing; returns what it plays. */
	private static DataSource playing(Supplier<MediaPlayer> player) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s in all: the real sleep lets the play thread
		// advance, and the looper idle runs what it posted. The supplier is read each round
		// because the static field may still be null. Null on timeout fails the caller's
		// assertEquals.
		for (int i = 0; i < 500; i++) {
			MediaPlayer p = player.get();
			if (p != null && p.isPlaying())
				return shadowOf(p).getDataSource();
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		return null;
	}

	private void assertPlays(String summary, String file) throws Exception {
		// The summary plays first on mp2 while mp stays idle, then the caller's file plays on mp.
		assertEquals(DataSource.toDataSource(dir + summary), playing(() -> SpeechService.mp2));
		assertFalse(SpeechService.mp.isPlaying());
		assertEquals(DataSource.toDataSource(dir + file), playing(() -> SpeechService.mp));
	}

	@Test
	public void incomingCallFromVoiceContactIsAnnounced() throws Exception {
		storeVoiceContact("voice7.wav");
		prefs.edit().putString("CIDRepeat", "3").commit();
		Intent start = phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE);
		assertEquals(3, start.getIntExtra("Command", 0));
		assertEquals(dir + "voice7.wav", start.getStringExtra("TextToSpeak"));
		assertEquals(3, start.getIntExtra("RepeatCount", 0));
		run(start);
		// The service sets the music stream to 12 while announcing;
		// announcementEndStopsServiceAndRestoresMusicVolume shows the earlier volume comes back on
		// destroy.
		assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertPlays("voicesum.wav", "voice7.wav");
	}

	@Test
	public void outgoingCallPlaysOutgoingMessageAndPlainFile() throws Exception {
		// The contact has a Cus file, yet the outgoing announcement plays the plain voice7.wav.
		storeVoiceContact("voice7Cus.wav");
		// The outgoing-call broadcast itself starts nothing; the OFFHOOK after it carries the
		// announcement, with a RepeatCount of 2 when no CIDRepeatOut is stored.
		assertNull(broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, ALICE)));
		Intent start = phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertEquals(4, start.getIntExtra("Command", 0));
		assertEquals(2, start.getIntExtra("RepeatCount", 0));
		run(start);
		assertPlays("voicesumO.wav", "voice7.wav");
	}

	@Test
	public void answerStopsSpeechAndHangUpClearsFlags() throws Exception {
		storeVoiceContact("voice7.wav");
		run(phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE));
		assertPlays("voicesum.wav", "voice7.wav");
		Intent stop = phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertEquals(2, stop.getIntExtra("Command", 0));
		run(stop);
		assertNull(SpeechService.mp);
		assertNull(SpeechService.mp2);

		// IDLE starts no service but writes the call flags and kills the process, which
		// ShadowProcess records. The defaults read below are the opposite of the expected values,
		// so the asserts prove the keys were written.
		assertNull(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
		SharedPreferences vf = app.getSharedPreferences("vfprefs", 0);
		assertFalse(vf.getBoolean("InCall", true));
		assertFalse(vf.getBoolean("outGoing", true));
		assertEquals("IDLE", vf.getString("laststate", ""));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void textMessageSenderIsSpokenOnce() throws Exception {
		prefs.edit().putBoolean("EnableText", true).commit();
		Intent start = sms();
		assertEquals(1, start.getIntExtra("Command", 0));
		assertEquals("sms", start.getStringExtra("type"));
		run(start);
		VoiceContactsTest.speechEngine();
		// The shadow engine's file holds the spoken text, so this checks the wording, double space
		// included; texts play no summary, so mp2 stays null.
		assertEquals("New text message from  Alice Smith.",
				new String(Files.readAllBytes(new File(dir, "smsfull.wav").toPath())).trim());
		assertEquals(DataSource.toDataSource(dir + "smsfull.wav"), playing(() -> SpeechService.mp));
		assertNull(SpeechService.mp2);
	}

	@Test
	public void shakingStopsTheAnnouncement() throws Exception {
		storeVoiceContact("voice7.wav");
		prefs.edit().putBoolean("EnableSen", true).commit();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accel);
		run(phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE));
		assertPlays("voicesum.wav", "voice7.wav");
		// Three swings of 15 alternating in sign on x; after them the player is released and the
		// service no longer listens.
		for (float x : new float[] { 15, -15, 15 })
			shadowOf(sm).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { x, 0, 0 }).build());
		assertNull(SpeechService.mp);
		assertFalse(shadowOf(sm).hasListener(service));
	}

	/** Played out or answered, the announcement stops the service, whose end gives back the music volume. */
	@Test
	public void announcementEndStopsServiceAndRestoresMusicVolume() throws Exception {
		storeVoiceContact("voice7.wav");
		prefs.edit().putBoolean("EnableSen", true).commit();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		run(phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE));
		assertPlays("voicesum.wav", "voice7.wav");
		// Once the play thread ends by itself, the service has called stopSelf. onDestroy is
		// called by hand because Robolectric records stopSelf without destroying the service.
		joinPlayThread();
		assertTrue(shadowOf(service).isStoppedBySelf());
		service.onDestroy();
		assertFalse(shadowOf(sm).hasListener(service));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		run(phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE));
		assertPlays("voicesum.wav", "voice7.wav");
		service.onStartCommand(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null), 0, 2);
		service.onDestroy();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void crashIsWrittenToStackTraceAndHandedOn() throws Exception {
		Throwable[] handedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		// An intent with no extras only creates the service, which is enough to install its crash
		// handler.
		run(new Intent());
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom", new ArithmeticException("cause"));
		});
		crashing.start();
		crashing.join();
		// The trace is in the app's files dir; it starts with the exception's own line and
		// includes its cause.
		String trace = new String(Files.readAllBytes(app.getFileStreamPath("stack.trace").toPath()));
		assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(trace.contains("java.lang.ArithmeticException: cause"));
		assertEquals("boom", handedOn[0].getMessage());
	}

	@Test
	public void unknownNumberIsSpokenWithPlayTel() throws Exception {
		prefs.edit().putBoolean("EnablePlayTel", true).commit();
		Intent tel = phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000000");
		assertEquals(1, tel.getIntExtra("Command", 0));
		assertEquals("tel", tel.getStringExtra("type"));
		run(tel);
		VoiceContactsTest.speechEngine();
		// telnum.wav holds just the digits, and it plays after the summary like a voice file.
		assertEquals("5550000000", new String(Files.readAllBytes(new File(dir, "telnum.wav").toPath())).trim());
		assertPlays("voicesum.wav", "telnum.wav");
	}

	@Test
	public void callRulesThatKeepSilent() throws Exception {
		storeVoiceContact("voice7.wav");
		// An unknown number without EnablePlayTel starts no service, and the process is killed as
		// at hang-up.
		assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000000"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		prefs.edit().putBoolean("EnableCID", false).commit();
		assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE));
		prefs.edit().putBoolean("EnableCID", true).putBoolean("EnCIDinCall", false).commit();
		// InCall set by hand stands for a call in progress; with EnCIDinCall off, the ring stays
		// silent.
		app.getSharedPreferences("vfprefs", 0).edit().putBoolean("InCall", true).commit();
		assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE));

		prefs.edit().putBoolean("EnCIDinCall", true).commit();
		// With the ring muted the service still starts, but it plays nothing and leaves the music
		// volume as it was.
		audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		int music = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		run(phoneState(TelephonyManager.EXTRA_STATE_RINGING, ALICE));
		assertEquals(music, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertNull(SpeechService.mp);
	}

	@Test
	public void textRulesThatKeepSilent() {
		assertNull(sms());
		prefs.edit().putBoolean("EnableText", true).putBoolean("EnSMSinCall", false).commit();
		app.getSharedPreferences("vfprefs", 0).edit().putBoolean("InCall", true).commit();
		assertNull(sms());
		app.getSharedPreferences("vfprefs", 0).edit().putBoolean("InCall", false).commit();
		// A fresh provider with no contacts replaces the one from setUp, so the sender is not
		// found and the text names the raw number.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		assertEquals("New text message from  +15551234567.", sms().getStringExtra("TextToSpeak").trim());
	}
}
