/*
 * Announces a caller or SMS by playing wav files through two MediaPlayers, and synthesizes the
 * announcement text with TextToSpeech when no file is given. onStartCommand dispatches on the
 * "Command" extra. Commands 3 and 4 play an existing file directly. Command 1 builds a
 * TextToSpeech engine, whose init callback is posted to handler; the text is written to a wav
 * file, and the save-complete message starts the playwaveb thread. Command 2, or a shake detected
 * by the accelerometer, stops every player, the engine and the thread. Static flags (ThreadRun,
 * OKrun, SMSaction, Incoming) carry state between the service, handler and playback thread, and
 * onDestroy gives the music stream back its earlier volume.
 */
package com.evlevio.voicecallidlite;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class SpeechService extends Service implements OnUtteranceCompletedListener, SensorEventListener {
	
	// Constants used to control shake to stop speech :Start
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 900; // maximum time to complete the shake that stops speech
	/**
	 * A strong reading must follow the previous one within 300 ms, or the shake count starts over.
	 */
	private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 300; // time to wait between 2 consecutive
	// shakes
	private static final int MIN_FORCE = 10; // physical force applied to change direction
	/**
	 * Three strong readings, all inside MAX_TOTAL_DURATION_OF_SHAKE, count as a shake.
	 */
	private static final int MIN_DIRECTION_CHANGE = 3; // minimum number of shake left and right

	/**
	 * Zero means no shake is in progress; onSensorChanged tests for it to stamp the first reading.
	 */
	private long mFirstDirectionChangeTime = 0; // time of the first shake
	private int mDirectionChangeCount = 0; // number of shake

	// the time of the last shake
	private long mLastDirectionChangeTime;

	// last known force applied by the user
	private float lastX = 0, lastY = 0, lastZ = 0;

	// Constants used to control shake to stop speech :End

	private static final int MESSAGE_SAVED = 1;
	private static final int MESSAGE_CANCELED = 2;

	// Id used to idenfiy utterance that needs to stored in sound file and played in background
	private static final String ID_SAVE_FILE = "savefileaswav";

	/**
	 * Main announcement file played by mp; for commands 3 and 4 its path comes straight from the
	 * TextToSpeak extra.
	 */
	File outfile;
	/**
	 * Summary file that mp2 plays before the main file when Incoming is true; outfilesumO is used
	 * otherwise.
	 */
	File outfilesum;
	File outfilesumO;
	private TextToSpeech tts;
	/**
	 * Static so that a later cancel command or a shake can interrupt the running playback thread.
	 */
	private static Thread fst;
	public static MediaPlayer mp; // Used to play individual file
	public static MediaPlayer mp2; // Used to play summary file

	/**
	 * Volume step from the intent, default 4; zero leaves the music stream untouched, both here
	 * and in onDestroy.
	 */
	private Integer volume;
	private String textToSpeak;

	/**
	 * Number of times playwaveb repeats the announcement; forced to 1 for plain SMS.
	 */
	private int repeatCount;

	/**
	 * Set to 1 by writeInput once synthesis is requested, and returned as its result.
	 */
	private static int flag = 0;

	/**
	 * Command 1 synthesizes and speaks, command 2 cancels; commands 3 and 4 are compared as bare
	 * literals in onStartCommand.
	 */
	static final int SPEECH_SERVICE_START_SPEAK = 1;
	static final int SPEECH_SERVICE_STOP_SPEAK = 2;
	/**
	 * Read on every start command; a zero ring volume blocks every speaking command.
	 */
	public Integer previousVolumeRing;
	public Integer previousVolumeMusic;

	/**
	 * True only between a speak command and a cancel or shake; onTtsInit and MESSAGE_SAVED go on
	 * only while it holds.
	 */
	private static boolean OKrun = false;
	private static boolean SMSaction = false;
	private static boolean Incoming = true;
	/**
	 * True while a playback thread is running; each start path checks it so only one thread plays,
	 * and the thread clears it on exit.
	 */
	private static boolean ThreadRun = false;
	/**
	 * Sensor events are ignored until a start command has arrived.
	 */
	private static boolean ServRun = false;
	private AudioManager audMgr;

	// sensors
	private SensorManager sensorMgr = null;

	/**
	 * Shake counters are reset only when a sensor manager was held, together with unregistering.
	 */
	private void deInitSensor() {
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this);
			sensorMgr = null;
			mFirstDirectionChangeTime = 0;
			mDirectionChangeCount = 0;
			mLastDirectionChangeTime = 0;
			lastX = 0;
			lastY = 0;
			lastZ = 0;
		}
	}

	/**
	 * If there is no sensor manager or no accelerometer, nothing is registered and shakes are
	 * never seen.
	 */
	private void initSensor() {
		sensorMgr = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
		Sensor sensor = null;
		if (sensorMgr != null) {
			sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		if (sensor != null) {
			sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Only started, never bound.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("service", "oncreate");
		// write crashes of this process to stack.trace, then hand them on
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
		// Kept so that onStartCommand and onDestroy can read and set stream volumes.
		audMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ServRun = false;
	}

	@Override
	public void onDestroy() {
		Log.v("service", "ondestroy");

		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}

		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		if (mp2 != null) {
			mp2.stop();
			mp2.release();
			mp2 = null;
		}
		deInitSensor(); // unregister listener if needed
		// volume is null until a speaking command has run, so the music volume is left alone.
		if ((volume != null) && (volume.intValue() != 0)) {
			// give the music stream back the volume it had before the announcement
			audMgr.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolumeMusic, 0);
		}
		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		ServRun = true;

		// A sticky restart may deliver a null intent, and in that case only ServRun is set.
		if (intent != null) {
			Log.v("Speak app", "onStartCOmmand");

			previousVolumeRing = audMgr.getStreamVolume(AudioManager.STREAM_RING);
			int i = intent.getIntExtra("Command", 0);
			Log.v("Speak app", "onStartCOmmand i=" + Integer.toString(i));
			// Speaking commands are ignored while ring volume is 0, so a silenced phone never
			// speaks; a cancel always runs.
			if (((i == 3) || (i == 4)) && (previousVolumeRing.intValue() != 0)) {
				// A speaking command that arrives while playback is running is dropped.
				if (ThreadRun == false) {
					previousVolumeMusic = audMgr.getStreamVolume(AudioManager.STREAM_MUSIC);

					repeatCount = intent.getIntExtra("RepeatCount", 1);
					SMSaction = false;
					// Command 3 is incoming, uses voicesum.wav, and may enable shake-to-stop;
					// command 4 is outgoing and uses voicesumO.wav.
					if (i == 3) {
						// incoming
						Incoming = true;
						boolean EnSensor = intent.getBooleanExtra("EnableSensor", false);
						if (EnSensor == true) {
							initSensor();
						} else {
							deInitSensor();
						}
					} else {
						// outgoing, ignore sensor stuff
						Incoming = false;

					}
					textToSpeak = intent.getStringExtra("TextToSpeak");
					volume = intent.getIntExtra("volume", 4);
					Log.v("Speak app", "onStartCOmmand to play:" + textToSpeak);

					Log.v("Speach appl ",
							"Music " + Integer.toString(previousVolumeMusic) + "Ring "
									+ Integer.toString(previousVolumeRing));

					if (volume.intValue() != 0) {
						// Integer math: with a stream maximum of 15, 15/5 = 3, so volume 4 gives
						// 12.
						int newvol = ((audMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5) * volume.intValue());
						audMgr.setStreamVolume(AudioManager.STREAM_MUSIC, newvol, 0);
						Log.v("Speach serv", "volume change to " + newvol);
					}
					String extDir = Environment.getExternalStorageDirectory().getPath() + "/voicecallidlite";

					// For these commands TextToSpeak holds a file path, not text.
					outfile = new File(textToSpeak);
					outfilesum = new File(extDir + "/voicesum.wav");
					outfilesumO = new File(extDir + "/voicesumO.wav");
					// play requested file
					if (ThreadRun == false) {
						ThreadRun = true;
						fst = new Thread(new playwaveb());
						fst.start();
					}

				}

			} else if ((i == SPEECH_SERVICE_START_SPEAK) && (previousVolumeRing.intValue() != 0)) {
				if (ThreadRun == false) {
					previousVolumeMusic = audMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
					OKrun = true;
					// The intent must carry a "type" extra; any value containing "sms" takes the
					// SMS path.
					if (intent.getStringExtra("type").contains("sms") == true) {
						SMSaction = true;
					} else {
						SMSaction = false;
						Incoming = true;
						String extDir = Environment.getExternalStorageDirectory().getPath()
								+ "/voicecallidlite";
						// Non-SMS speech always uses the incoming summary; outfile is set later by
						// writeInput.
						outfilesum = new File(extDir + "/voicesum.wav");
					}
					// Initialise sensor if needed
					boolean EnSensor = intent.getBooleanExtra("EnableSensor", false);
					if (EnSensor == true) {
						initSensor();
					} else {
						deInitSensor();
					}

					textToSpeak = intent.getStringExtra("TextToSpeak");
					Log.v("Speak app", "onStartCOmmand to play:" + textToSpeak);
					repeatCount = intent.getIntExtra("RepeatCount", 1);

					volume = intent.getIntExtra("volume", 4);

					Log.v("Speach appl ",
							"Music " + Integer.toString(previousVolumeMusic) + "Ring "
									+ Integer.toString(previousVolumeRing));

					if (volume.intValue() != 0) {
						int newvol = ((audMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5) * volume.intValue());
						audMgr.setStreamVolume(AudioManager.STREAM_MUSIC, newvol, 0);
						Log.v("Speach serv", "volume change to " + newvol);
					}

					// onTtsInit is posted to handler, so it runs on the same looper as
					// MESSAGE_SAVED.
					final OnInitListener tts_init_listener = new OnInitListener() {
						public void onInit(final int status) {

							handler.post(new Runnable() {
								public void run() {
									onTtsInit(status);
								}
							});
						}

					};
					// Any earlier engine is shut down before a new one is built.
					if (tts != null) {
						tts.shutdown();
					}
					tts = new TextToSpeech(this, tts_init_listener);

				}
			} else if (i == SPEECH_SERVICE_STOP_SPEAK) { // Cancel

				// Clearing OKrun stops a pending onTtsInit or MESSAGE_SAVED from starting playback
				// after this cancel.
				OKrun = false;
				if (tts != null) {
					tts.stop();
					tts.shutdown();
				}

				if (mp != null) {
					mp.stop();
					mp.release();
					mp = null;
				}
				if (mp2 != null) {
					mp2.stop();
					mp2.release();
					mp2 = null;
				}
				if (fst != null) {
					if (fst.isAlive() == true) {
						Log.v("Speech appl", "thread still alive");
						// The interrupt wakes the sleeps in playwaveb, whose loop then breaks and
						// calls stopSelf.
						fst.interrupt();
					} else {
						Log.v("Speech appl", "thread is dead");
					}

				}
				deInitSensor(); // unregister listener
				stopSelf();
			}
		}
		// Sticky: after the process is killed the service may restart with a null intent.
		return Service.START_STICKY;
	}

	/** write input to the file **/
	private int writeInput(String saveFileName) {
		boolean isValid = false;
		int result = 0;

		saveFileName = saveFileName.trim();
		isValid = saveFileName.length() > 0;

		if (isValid) {

			String extDir = Environment.getExternalStorageDirectory().getPath() + "/voicecallidlite";
			File outdir = new File(extDir);
			outfile = new File(extDir + "/" + saveFileName + ".wav");
			Log.v("Speech appl", "outfile= " + outfile);

			// The old file is deleted so stale audio from an earlier call is never played.
			if ((outfile != null) && (outfile.exists())) {
				outfile.delete();
				Log.v("Speech appl", "outfile deleted");
			}
			boolean exists = outdir.exists();
			if (!exists) {
				exists = outdir.mkdirs();
			}
			if (exists) {
				flag = 1;
				final String text = this.textToSpeak;
				HashMap<String, String> myHashAlarm = new HashMap<String, String>();
				final ContentValues values = new ContentValues(3);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, saveFileName);
				values.put(MediaStore.MediaColumns.TITLE, saveFileName);
				values.put(MediaStore.Audio.Media.IS_ALARM, false);
				values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				values.put(MediaStore.Audio.Media.IS_MUSIC, false);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
				values.put(MediaStore.MediaColumns.DATA, outfile.getAbsolutePath());

				myHashAlarm.put(Engine.KEY_PARAM_UTTERANCE_ID, ID_SAVE_FILE);

				// The listener is replaced on each call; only the ID_SAVE_FILE utterance posts
				// MESSAGE_SAVED, which starts playback.
				tts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(final String utteranceId) {

						if (utteranceId.equals(ID_SAVE_FILE)) {
							handler.obtainMessage(MESSAGE_SAVED, values).sendToTarget();
						}

					}
				});

				// Runs asynchronously, so this method returns before the file is written.
				tts.synthesizeToFile(text, myHashAlarm, outfile.getAbsolutePath());

			}
			result = flag;

		}
		return result;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {

	}

	@Override
	public void onSensorChanged(SensorEvent se) {
		if ((ServRun == true) && (se.sensor != null) && (se.sensor.getType() == Sensor.TYPE_ACCELEROMETER)) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];

			// Force is the change in the summed axes since the last accepted reading; after a
			// reset the last values are zero.
			float mForce = Math.abs(x + y + z - lastX - lastY - lastZ);

			if (mForce > MIN_FORCE) {
				long now = System.currentTimeMillis();

				// store first occurrence
				if (mFirstDirectionChangeTime == 0) {
					mFirstDirectionChangeTime = now;
					mLastDirectionChangeTime = now;
				}

				// check if the last occurred are not too long ago
				long lastChangeWasAgo = now - mLastDirectionChangeTime;
				// Example: strong readings at 0, 200 and 450 ms give gaps of 0, 200 and 250, which
				// are all under 300, so the count reaches 3 and the total of 450 is under 900,
				// which stops speech.
				if (lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {

					mLastDirectionChangeTime = now;
					mDirectionChangeCount++;

					lastX = x;
					lastY = y;
					lastZ = z;

					// check if the user has shaked enough
					if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {

						// check total duration
						long totalDuration = now - mFirstDirectionChangeTime;

						if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
							Log.v("onSensChanged", "sensor detected");
							// we can stop speech now
							OKrun = false;
							if (tts != null) {
								tts.stop();
								tts.shutdown();
							}

							if (mp != null) {
								mp.stop();
								mp.release();
								mp = null;
							}
							if (mp2 != null) {
								mp2.stop();
								mp2.release();
								mp2 = null;
							}
							if (fst != null) {
								if (fst.isAlive() == true) {
									Log.v("Speech appl", "thread still alive");
									fst.interrupt();
								} else {
									Log.v("Speech appl", "thread is dead");
								}

							}
							deInitSensor(); // unregister listener
							// Clearing the counters means the next shake must start from zero.
							resetShakeParameters();
						}

					}

				} else {
					// The gap was too long, so the whole shake is dropped, including this reading.
					resetShakeParameters();
				}

			}

		}

	}

	/**
	 * Resets the shake parameters to their default values.
	 */
	private void resetShakeParameters() {
		mFirstDirectionChangeTime = 0;
		mDirectionChangeCount = 0;
		mLastDirectionChangeTime = 0;
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}

	/**
	 * Runs on handler after the engine's init callback. On success it opens the TTS data-check
	 * activity, then synthesizes the text to smsfull.wav or telnum.wav.
	 */
	public void onTtsInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			try {
				Intent intent = new Intent(Engine.ACTION_CHECK_TTS_DATA);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {

				e.printStackTrace();
			}

			Log.e("onINit", "OK initialize TextToSpeech.");
			int i = repeatCount;
			Log.v("speak appl", "onInit count=" + Integer.toString(i));
			if (OKrun == true) {
				boolean result = false;

				if (SMSaction == true) {
					result = (writeInput("smsfull") !=0);
				} else {
					result = (writeInput("telnum") !=0);
				}
				if (result == false) {
					Log.e("onINit", "Could not create voice file");
				}

			} else {
				Log.e("onINit", "NOTok to run");
			}
		} else {
			Log.e("onINit", "Could not initialize TextToSpeech.");
		}
	}

	/**
	 * Handle the message after text-to-speech action is completed
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			switch (msg.what) {

				case MESSAGE_SAVED:

					// The engine is not needed once the file is written.
					if (tts != null) {
						tts.stop();
						tts.shutdown();
					}

					if (OKrun == true) {
						// everything has been written, we now proceed with playing
						if (ThreadRun == false) {
							ThreadRun = true;
							fst = new Thread(new playwaveb());
							fst.start();
						}
					}

					break;

				default:
					break;

			}
		}
	};

	public void onUtteranceCompleted(String uttId) {

		if (uttId.compareTo("end of speech ID") == 0) {

		}
	}

	/**
	 * Plays the optional summary, then the main file, repeatCount times, pausing after each pass;
	 * then it stops the service.
	 */
	public class playwaveb implements Runnable, OnCompletionListener {
		Float f = 1F;

		public void run() {
			Boolean summ = false;
			Boolean Cusaction = false;
			
			// Players left from an earlier run are released before new ones are made.
			if (mp != null) {
				mp.release();
			}
			if (mp2 != null) {
				mp2.release();
			}
			mp = new MediaPlayer();
			mp2 = null;
			Log.d("Voice appl", "Entered Play thread:");
			// Any path containing "Cus" is played like an SMS, with no summary, but it keeps
			// repeatCount and skips the SMS delay.
			if (outfile.getAbsolutePath().contains("Cus") == true) {
				SMSaction = true;
				Cusaction = true;
			}
			if (SMSaction == false) {
				Log.v("playwav", "will play in or out sum");
				summ = true;
				mp2 = new MediaPlayer();

				try {
					if (Incoming) {
						mp2.setDataSource(outfilesum.getAbsolutePath());
					} else {
						mp2.setDataSource(outfilesumO.getAbsolutePath());
					}
				} catch (Exception e) {
					Log.d("voice app1", "IO Exception:" + e);
					// If the summary cannot be loaded, only the main file plays.
					summ = false;
				}
				try {
					mp2.prepare();
				} catch (Exception e) {
					summ = false;
					Log.d("voice app1", "IO Exception: prepare" + e);
				}
			}
			try {
				// If the main file cannot be loaded, the thread exits without stopSelf and clears
				// ThreadRun so a later command can play.
				mp.setDataSource(outfile.getAbsolutePath());
			} catch (Exception e) {
				Log.d("voice app", "IO Exception:" + e);
				ThreadRun = false;
				return;
			}
			try {
				mp.prepare();
			} catch (Exception e) {
				Log.d("voice app", "IO Exception: prepare" + e);
				ThreadRun = false;
				return;
			}

			if ((SMSaction == true) && (Cusaction == false)) {

				repeatCount = 1;
			}
			for (int i = 0; i < repeatCount; i++) {
				if ((SMSaction == true) && (Cusaction == false)) { // add delay between sms
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// The SMSdelay preference is in seconds; only 1 to 7 are used, so "3" sleeps
					// 3000 ms.
					int smsdelay = Integer.parseInt(pref.getString("SMSdelay", "0"));
					Log.v("Service", "before sleep");
					if ((smsdelay > 0) && (smsdelay < 8)) {
						try {
							Thread.sleep(smsdelay * 1000);
						} catch (Exception e) {
							Log.v("Play thread", "sleep exception");
							break;
						}
					}
				}
				if ((mp2 != null) && (summ == true)) {
					try {
						mp2.setVolume(f, f);
						mp2.setLooping(false);
						if (mp2.isPlaying() == false) {
							mp2.start();
							// Polls until the summary ends, so the main file starts only after it.
							while (mp2.isPlaying()) {
								Thread.sleep(300);
							}
						}

					} catch (Exception e) {

					}

				}
				// play individual file

				if (mp != null) {
					try {
						mp.setVolume(f, f);
						mp.setLooping(false);
						if (mp.isPlaying() == false) {
							mp.start();
						}

					} catch (Exception e) {
						break;
					}
				}
				try {
					// A fixed 7 s wait per pass; mp is not polled, and on the next pass start()
					// replays the finished file from its beginning.
					Thread.sleep(7000);
				} catch (Exception e) {
					// An interrupt from a cancel or a shake ends the loop early.
					break;
				}

			}

			Log.d("Thread", "Exiting ...");
			// Cleared before stopSelf so a new command can start a thread.
			ThreadRun = false;
			// onDestroy then releases the players and the sensor and restores the volume
			stopSelf();
		}

		public void onCompletion(MediaPlayer arg0) {

			Log.d("Voice app", "onCompletion called");

		}

	}

}
