/*
 * Listens for telephony broadcasts and asks SpeechService to announce callers and text messages.
 * An outgoing-call broadcast only stores the dialled number. The OFFHOOK phone-state broadcast
 * that follows looks up that contact's stored voice path through DataHelp2 and plays it. RINGING
 * does the same for the caller, or speaks the digits for unknown numbers when enabled. IDLE resets
 * the flags and kills the process. Call state (outGoing, laststate, Gphone, InCall) is kept in the
 * "vfprefs" preferences so it survives from one broadcast to the next after a kill.
 */
package com.evlevio.voicecallidlite;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evlevio.voicecallidlite.db2.ContactInformation2;
import com.evlevio.voicecallidlite.db2.DataHelp2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class IncomingCallReceiver extends BroadcastReceiver {

    /**
     * Returns the display name of the first PhoneLookup match for phone. When there is no match or
     * the query throws, name keeps its starting value, the number itself.
     */
    private String getContactName(Context context, String phone) {
        String name = phone;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phone));

            ContentResolver contentResolver = context.getContentResolver();

            String[] projection = new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME
            };

            cursor = contentResolver.query(uri, projection, null, null, null);

            // moveToFirst is false on an empty result, which leaves the fallback in place. When
            // several contacts share the number, only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                name = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    /**
     * Resolves a number to the _ID of its first PhoneLookup match and turns a miss into a thrown
     * exception. Callers therefore use their catch block as the unknown-caller path instead of
     * testing for null.
     */
    private String getContactIdByPhoneNumber(Context context, String phoneNumber)
            throws Exception {
        String contact_id = null;

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID
        };

        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(contactUri, projection, null, null, null);

        if (cursor.moveToFirst()) {
            int column = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            contact_id = cursor.getString(column);
            if (contact_id != null) {
                Log.v("id: ", contact_id);
            } else {
                Log.v("id:", "null");
            }
        }

        cursor.close();
        if (contact_id == null) {
            throw new NullPointerException("Number not in phone book");
        }
        return contact_id;
    }

    /**
     * Holds the last looked-up contact record. It is reassigned on every lookup, so no value is
     * relied on between broadcasts.
     */
    private static ContactInformation2 contactInfo2 = null;
    private static Intent starterIntent = null;
    /**
     * Both repeat counts are reloaded from preferences at the top of onReceive before any use. The
     * initial values here are never the ones passed to SpeechService.
     */
    private static Integer repeatcount = 1;
    private static Integer repeatcountOut = 3;
    /**
     * These are in-memory copies only. The OFFHOOK branch reads the persisted values from vfprefs
     * before deciding anything, because statics vanish when the process is killed.
     */
    private static String laststate = "nothing";

    private static Boolean outGoing = false;

    /**
     * Asks SpeechService to play a stored voice path: Command 3 for incoming calls, 4 for
     * outgoing. shake is passed as EnableSensor.
     */
    private void speakv(Context context, String text, int rpcount, int vol, boolean inc, boolean shake) {
        Intent starterIntent = new Intent(context, SpeechService.class);
        if (inc)
            starterIntent.putExtra("Command", 3);
        else
            starterIntent.putExtra("Command", 4);

        // For speakv, TextToSpeak carries a stored voice path rather than words to synthesise.
        starterIntent.putExtra("TextToSpeak", text);
        starterIntent.putExtra("RepeatCount", rpcount);
        starterIntent.putExtra("volume", vol);
        starterIntent.putExtra("EnableSensor", shake);
        context.startService(starterIntent);

    }

    /**
     * Asks SpeechService to speak text aloud with the START_SPEAK command. A type of true tags the
     * request "sms" and false tags it "tel". shake is passed as EnableSensor.
     */
    private void speak(Context context, String text, int rpcount, int vol, boolean type, boolean shake) {
        Intent starterIntent = new Intent(context, SpeechService.class);
        starterIntent.putExtra("Command", SpeechService.SPEECH_SERVICE_START_SPEAK);
        starterIntent.putExtra("TextToSpeak", text);
        starterIntent.putExtra("RepeatCount", rpcount);
        starterIntent.putExtra("volume", vol);
        starterIntent.putExtra("EnableSensor", shake);
        if (type)
            starterIntent.putExtra("type", "sms");
        else
            starterIntent.putExtra("type", "tel");

        context.startService(starterIntent);

    }

    /**
     * A new DataHelp2 is created for each lookup and closed in the finally block of the same try.
     */
    private static DataHelp2 dh2 = null;
    private static boolean ACTIVITY_FLAG = false;

    /**
     * Sends the STOP_SPEAK command through startService, which hands the intent to the
     * already-running SpeechService instead of needing a binding.
     */
    private void stopSpeech(Context context, boolean spkr) {
        Intent starterIntent = new Intent(context, SpeechService.class);
        starterIntent.putExtra("Command", SpeechService.SPEECH_SERVICE_STOP_SPEAK);
        context.startService(starterIntent);

    }

    /**
     * Appends str as one line to voicecallid/trace.txt on external storage, creating the file
     * first if needed. If the voicecallid directory does not exist, both createNewFile and the
     * FileWriter fail. The IOExceptions are only printed, so nothing is written and nothing is
     * thrown.
     */
    private void write1trace(Context ctx, String str) {

        String fname = Environment.getExternalStorageDirectory().getPath()
                + "/voicecallid/trace.txt";

        File f = new File(fname);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        BufferedWriter bfw;
        try {
            bfw = new BufferedWriter(new FileWriter(f, true));

            bfw.append(str);
            bfw.newLine();
            bfw.flush();
            bfw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every broadcast rereads the preferences, so a settings change applies from the next event. A
     * non-numeric CIDRepeat, CIDRepeatOut or voiceVolume string makes parseInt throw out of
     * onReceive before any speech is requested.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String InCallConst = "InCall";
        Bundle bundle = intent.getExtras();
        String eventAction = intent.getAction();
        // For keys that were never saved, EnableCID, EnableVD, EnCIDinCall and EnSMSinCall default
        // to on and the other flags to off.
        boolean CIDenabled = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("EnableCID", true);
        boolean Senenabled = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("EnableSen", false);
        boolean VDenabled = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("EnableVD", true);
        boolean SMSenabled = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("EnableText", false);
        boolean SMSBodyenabled = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("EnableTextBody", false);
        boolean PlayTel = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("EnablePlayTel", false);
        boolean CIDinCall = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("EnCIDinCall", true);
        boolean SMSinCall = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("EnSMSinCall", true);

        repeatcount = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context).getString("CIDRepeat", "1"));
        repeatcountOut = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context).getString("CIDRepeatOut", "2"));

        Integer vol = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(context).getString("voiceVolume", "4"));

        // Nothing is spoken here. The dialled number and outGoing=true go to vfprefs, and the
        // announcement waits for the OFFHOOK state broadcast.
        if (eventAction.equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {
            String oPhone = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (oPhone != null)
                Log.v("outgoing number", oPhone);

            Global.phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            SharedPreferences prefs = context.getSharedPreferences("vfprefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edits = prefs.edit();
            edits.putBoolean("outGoing", true);
            edits.putString("Gphone", Global.phoneNumber);
            edits.commit();

        } else {

            // Phone-state broadcasts are recognised by a "state" extra rather than by action name.
            // Any intent without one falls through to the SMS test and then the catch-all branch.
            if (bundle != null && intent.hasExtra("state")) {
                String state = bundle.getString("state");
                Log.w("IR DEBUG State", state);
                String RingingConst = TelephonyManager.EXTRA_STATE_RINGING; // RINGING

                String IDLEConst = TelephonyManager.EXTRA_STATE_IDLE; // IDLE
                String OFFHOOKConst = TelephonyManager.EXTRA_STATE_OFFHOOK; // OFFHOOK
                String IncomNumConst = "incoming_number";
                // When laststate is RINGING, OFFHOOK means an incoming call was answered, so the
                // caller announcement is stopped. Only a call flagged as outgoing gets the dialled
                // contact's voice played.
                if (state.equals(OFFHOOKConst)) {

                    SharedPreferences prefs = context.getSharedPreferences("vfprefs", Context.MODE_PRIVATE);
                    outGoing = prefs.getBoolean("outGoing", false);
                    laststate = prefs.getString("laststate", "empty");
                    Global.phoneNumber = prefs.getString("Gphone", "empty");
                    if (laststate.equals("RINGING")) {
                        stopSpeech(context, false);
                    }

                    // The flag is consumed and Gphone reset to "empty" before playback. A second
                    // OFFHOOK for the same call then finds outGoing false and announces nothing.
                    if (outGoing) {
                        outGoing = false;
                        laststate = state;
                        SharedPreferences prefset = context.getSharedPreferences("vfprefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefset.edit();

                        editor.putBoolean("outGoing", false);
                        editor.putString("laststate", "OFFHOOK");
                        editor.putString("Gphone", "empty");
                        // InCall is set so that a RINGING during this call sees a call in progress
                        // and applies the EnCIDinCall setting.
                        editor.putBoolean(InCallConst, true);
                        editor.commit();
                        Log.v("IR", "dialing detected ");
                        if (VDenabled) {
                            String contact_id = null;
                            try {
                                // A dialled number that is not in the phone book throws, and the
                                // process is killed in the catch, so no announcement follows.
                                contact_id = getContactIdByPhoneNumber(context, Global.phoneNumber);
                            } catch (Exception ide) {
                                Log.v("IR", "exception from getCOntactid outcall");
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                            try {

                                dh2 = new DataHelp2(context);
                                contactInfo2 = dh2.selectNamevoicePathByContactId(contact_id);
                                if (contactInfo2 == null || contactInfo2.getvoicePath() == null) {

                                } else {

                                    String textTotalk = contactInfo2.getvoicePath();
                                    // Paths containing "Cus" have their last seven characters
                                    // replaced with ".wav". For example, a 20-character path keeps
                                    // its first 13 characters and gains the new ending. Outgoing
                                    // calls always use CIDRepeatOut and pass false for the shake
                                    // sensor.
                                    if (textTotalk.contains("Cus")) {
                                        textTotalk = textTotalk.substring(0, textTotalk.length()
                                                - 7);
                                        textTotalk = textTotalk + ".wav";
                                        speakv(context, textTotalk, repeatcountOut, vol, false, false);
                                    } else
                                        speakv(context, textTotalk, repeatcountOut, vol, false, false);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {

                                // dbClose sits in finally so the database is closed even when the
                                // lookup or speakv throws.
                                dh2.dbClose();
                            }
                        }
                    }
                }// end of off
                else if (state.equals(RingingConst)) {
                    // RINGING writes laststate and the number to vfprefs first. The OFFHOOK that
                    // follows can then tell an answered incoming call from a dialled one.
                    outGoing = false;
                    laststate = state;
                    String incomingNumber = bundle.getString(IncomNumConst);
                    Global.phoneNumber = incomingNumber;

                    SharedPreferences prefs = context.getSharedPreferences("vfprefs", Context.MODE_PRIVATE);
                    // True means an earlier call has not yet reached IDLE, because only IDLE and
                    // the catch-all branch store InCall as false.
                    Boolean InCallState = prefs.getBoolean(InCallConst, false);

                    SharedPreferences prefset = context.getSharedPreferences("vfprefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefset.edit();

                    editor.putBoolean("outGoing", false);
                    editor.putString("laststate", "RINGING");
                    if (incomingNumber != null)
                        editor.putString("Gphone", incomingNumber);
                    else
                        editor.putString("Gphone", "empty");
                    if (!InCallState)
                        editor.putBoolean(InCallConst, true);
                    editor.commit();
                    if (incomingNumber != null)
                        Log.v("Incoming phoneNumber: ", incomingNumber);
                    String contact_id = null;
                    // This reduces to CIDenabled and (no call in progress or EnCIDinCall on). For
                    // example, with CIDenabled, InCall true and EnCIDinCall false, the
                    // announcement is skipped.
                    if ((CIDenabled && (!InCallState || InCallState && CIDinCall)) || (CIDenabled && (InCallState && CIDinCall)))

                    {

                        try {
                            // An unknown number lands in the catch. With EnablePlayTel on and the
                            // trimmed number longer than two characters, the digits are spoken
                            // through speak and onReceive returns. Otherwise the process is
                            // killed.
                            contact_id = getContactIdByPhoneNumber(context, incomingNumber);

                        } catch (Exception ide) {
                            Log.v("IR", "exception from getCOntactid");
                            if (PlayTel && CIDenabled) {// if enabled play the numbers instead.
                                if (incomingNumber != null && incomingNumber.trim().length() > 2) {
                                    speak(context, incomingNumber, repeatcount, vol, false, Senenabled);
                                } else
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                return;
                            } else
                                android.os.Process.killProcess(android.os.Process.myPid());
                        }
                        try {

                            dh2 = new DataHelp2(context);
                            contactInfo2 = dh2.selectNamevoicePathByContactId(contact_id);
                            // CIDenabled is already known to be true here, so only a missing
                            // record or voice path skips playback.
                            if (contactInfo2 == null ||!CIDenabled|| contactInfo2.getvoicePath() == null) {

                            } else {

                                String textTotalk = contactInfo2.getvoicePath();
                                // Incoming calls use Command 3, the CIDRepeat count and the
                                // EnableSen shake setting.
                                speakv(context, textTotalk, repeatcount, vol, true, Senenabled);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {

                            dh2.dbClose();
                        }
                    }
                } else if (state.equals("IDLE") || state.equals(IDLEConst) || state.equals(OFFHOOKConst)) {
                    outGoing = false;
                    laststate = state;
                    SharedPreferences prefs = context.getSharedPreferences("vfprefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putBoolean("outGoing", false);
                    editor.putString("laststate", state);
                    editor.putBoolean(InCallConst, false);
                    editor.commit();
                    Log.v("IR", "killing self");
                    android.os.Process.killProcess(android.os.Process.myPid());

                }

            } else if (eventAction.equalsIgnoreCase("android.provider.Telephony.SMS_RECEIVED")) {

                // A message is read only when sender or body reading is enabled, and during a call
                // only when EnSMSinCall is also on.
                SharedPreferences prefs = context.getSharedPreferences("vfprefs", Context.MODE_PRIVATE);
                Boolean InCallState = prefs.getBoolean(InCallConst, false);
                if ((SMSenabled || SMSBodyenabled) && ((!InCallState || (InCallState && SMSinCall)))) {
                    String smsbody = null;

                    if (bundle != null) {

                        // ---retrieve the SMS message received---
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        if (pdus != null) {
                            // Each PDU is parsed separately. msgs keeps every part so that the
                            // sender can be taken from the first one.
                            SmsMessage msgs[] = new SmsMessage[pdus.length];
                            StringBuilder body = new StringBuilder();
                            for (int i = 0, cnt = pdus.length; i < cnt; ++i) {

                                SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[i]);

                                msgs[i] = msg;
                                body.append(msg.getMessageBody());
                            }

                            // The sender comes from the first PDU; a long message's body is joined
                            // from all of its parts.
                            String msg_from = msgs[0].getOriginatingAddress();
                            String name = getContactName(context, msgs[0].getOriginatingAddress());
                            smsbody = msg_from;
                            // With EnableText the text names the sender (the contact name, or the
                            // raw address when there is no match) and adds the body only if
                            // EnableTextBody is also on. With only EnableTextBody, the sender is
                            // left out and just the body follows the fixed prefix.
                            if (SMSenabled) {
                                StringBuilder text = new StringBuilder();
                                text.append("New text message from  ");
                                text.append(name + ".                 ");
                                if (SMSBodyenabled) {
                                    text.append(body);
                                    smsbody = text.toString();
                                } else
                                    smsbody = text.toString();
                            } else {
                                StringBuilder text = new StringBuilder();
                                text.append("New text message   ");

                                text.append(".                 ");
                                text.append(body);
                                smsbody = text.toString();
                            }
                            // Messages are spoken once, not CIDRepeat times, and are tagged "sms"
                            // for SpeechService.
                            speak(context, smsbody, 1, vol, true, Senenabled);
                        }
                    }
                }// if enabled in preferences
            } else {
                // Any other broadcast without a state extra resets the outgoing and in-call flags,
                // but leaves laststate and Gphone as stored.
                outGoing = false;

                SharedPreferences prefs = context.getSharedPreferences("vfprefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("outGoing", false);
                editor.putBoolean(InCallConst, false);
                editor.commit();

            }
        }

    }
}
