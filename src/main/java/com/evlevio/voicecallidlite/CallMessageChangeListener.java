/*
 * Turns a changed message preference into a WAV file on external storage by speech synthesis.
 * onPreferenceChange stores the text and picks the target path, then creates a TextToSpeech engine
 * with this object as its init listener. The engine later calls onInit, which deletes any old file
 * and starts synthesizeToFile. When the engine reports the ID_SAVE_FILE utterance done, the
 * completion listener posts MESSAGE_SAVED to the handler, which stops and shuts down the engine.
 * The message, path and engine are fields shared across these callbacks, so onInit depends on
 * onPreferenceChange having set them first.
 */
package com.evlevio.voicecallidlite;

import android.content.ContentValues;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.provider.MediaStore.Audio;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

class CallMessageChangeListener implements OnPreferenceChangeListener, TextToSpeech.OnInitListener
{
	SpeakCallerIDActivity activity;
	String SumMessage;
	String voiceSumPath;
    File outfile;
    /**
     * Chooses the file name: true writes voicesum.wav and false writes voicesumO.wav, so the two
     * instances made by the activity never share a file.
     */
    boolean callmode;
    private TextToSpeech tts;

	
    public CallMessageChangeListener(SpeakCallerIDActivity outinst,boolean iscallmode)
	{
		activity=outinst;
		callmode=iscallmode;
		
	}


    
	/**
	 * The message and path are kept in fields that onInit reads later. A second change before init
	 * overwrites them and shuts down the engine of the first.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
	     SumMessage=newValue.toString();
	     String dir = Environment.getExternalStorageDirectory().getPath()+"/voicecallidlite/";
	     File out_dir = new File(dir);
	     
	     if (callmode)
	    	 voiceSumPath =dir+"voicesum.wav";
	     else
	    	 voiceSumPath =dir+"voicesumO.wav";
	     
		Log.v("On Callmesage: ",voiceSumPath+SumMessage);

	     // The engine is only created when the folder already exists or mkdirs makes it. If mkdirs
	     // fails, nothing is synthesized, but the change is still accepted.
	     if (out_dir.exists() || out_dir.mkdirs()) {
				if (tts != null)
					tts.shutdown();
				tts = new TextToSpeech(activity,this); 
		 
		 }
		return true;

	}
	
    /**
     * The no-argument Handler binds to the looper of the thread that builds this listener, so the
     * engine is released there rather than on the engine's completion callback thread.
     */
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                case MESSAGE_SAVED:
                { 
            		if (tts != null)
                	{
                		tts.stop(); 	
                		tts.shutdown();
                	}
                }
                    break;
                default:
                    break;
            }
        }
    };

	private static final int MESSAGE_SAVED = 1;
	private static final int MESSAGE_CANCELED = 2;

    // Performed when the engine is initialized
    public void onInit(int status)
    {
   	 if (status == TextToSpeech.SUCCESS) {
   		 Log.e("onINit","summtext initialize TextToSpeech."); 
   		 
           outfile = new File(voiceSumPath);
           
          
			Log.v("Speech appl", "outfile= "+outfile);
          
			// Removing the file first means it never keeps the previous message's audio.
			if(outfile.exists()) {
			outfile.delete();
			Log.v("Speech appl", "outfile deleted");
			}
           
           HashMap<String, String> params = new HashMap<String, String>();
           final ContentValues values = new ContentValues(3);
           values.put(Audio.Media.IS_ALARM, false);
           values.put(Audio.Media.IS_RINGTONE, false);
           values.put(Audio.Media.IS_NOTIFICATION, false);
           values.put(Audio.Media.IS_MUSIC, false);
           values.put(Audio.Media.MIME_TYPE, "audio/wav");
           values.put(Audio.Media.DATA, outfile.getAbsolutePath());
           // The utterance ID is what the completion listener checks to recognise this synthesis.
           params.put(Engine.KEY_PARAM_UTTERANCE_ID, ID_SAVE_FILE);
           
     
           tts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {

				@Override
				public void onUtteranceCompleted(String utteranceId) {
					// release the engine once the file has been written
					if (utteranceId.equals(ID_SAVE_FILE)) {
                        handler.obtainMessage(MESSAGE_SAVED, values).sendToTarget();
                    }
					
				}
    	   
       });
		
			// This returns at once; the file is written asynchronously and completion arrives
			// through the listener set above.
			tts.synthesizeToFile(SumMessage, params, outfile.getAbsolutePath());
          
          
       } else {
           // Initialization failed.
   		 Log.e("onINit","summtext not initialize TextToSpeech.");
   		 tts.shutdown();

       }
    }
	private static final String ID_SAVE_FILE = "savefileaswav";


	

}
