/*
 * Keeps a list of voice contacts and lets the user add, edit or delete them, with a spoken WAV
 * file made for each through text-to-speech. Adding runs from the add button to the contact
 * picker, then onActivityResult, which hands the picked URI to LoadContactTask. addvoicepath or
 * editvoicepath then creates a TextToSpeech engine whose onInit calls writeInput; that queues
 * synthesis, and the completion callback posts MESSAGE_SAVED to handler, which checks the file,
 * writes the row through DataHelp2 and rebuilds the list with onStart. The steps share static
 * state (purpose, contactInfo, voicePath, dh), so contactInfo and purpose must be set before the
 * engine is created.
 */
package com.evlevio.voicecallidlite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevio.voicecallidlite.db2.ContactAccessor2;
import com.evlevio.voicecallidlite.db2.ContactInformation2;
import com.evlevio.voicecallidlite.db2.DataHelp2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VoiceContactsActivity extends ListActivity implements
		TextToSpeech.OnInitListener {

	/**
	 * Message codes that handler switches on; MESSAGE_SAVED is posted when the utterance tagged
	 * ID_SAVE_FILE completes.
	 */
	private static final int MESSAGE_SAVED = 1;
	private static final int MESSAGE_CANCELED = 2;
	private static final String ID_SAVE_FILE = "savefileaswav";

	/**
	 * purpose is "insert" or "edit" and picks the branch in both writeInput and handler;
	 * selectedphone is the phone of the row chosen for editing.
	 */
	private static String purpose = "nothing", selectedphone = "nophone";
	private static String sNAME, sPHONE;
	private static Long sID;
	/**
	 * The contact being processed; onStart reassigns it to each listed entry in turn, so it ends
	 * on the last row until an add or edit sets it again.
	 */
	static ContactInformation2 contactInfo = null;
	private static String voicePath = null;
	/**
	 * When true, handler calls addmanyUsers again after each save so contacts are processed one
	 * after another.
	 */
	static boolean ManyUsers = false;
	/**
	 * contactsadded counts saves in the many-contacts loop (a wait toast every 10th); VcontNumber
	 * is the stored-contact count from onStart, used for the add limit.
	 */
	private static int contactsadded = 0, VcontNumber = 0;
	/**
	 * Contacts cursor and resolver read by addmanyUsers; both must be assigned before it runs.
	 */
	Cursor cur;
	ContentResolver cr;
	private String[] lv_arr = null;
	private ListView mainListView = null;
	public final ContactAccessor2 mContactAccessor;
	/**
	 * Text typed in the edit dialog; writeInput speaks it for edits and refuses to run when it is
	 * null.
	 */
	private Editable CustText;
	// for TTS
	private TextToSpeech tts;
	/**
	 * Target of the current synthesis; handler reads its length to decide whether synthesis
	 * worked.
	 */
	File outfile;
	/**
	 * Phone of the one contact whose voice path holds "Cus", or "empty"; onStart recomputes it on
	 * every list rebuild.
	 */
	private static String VCusNumber = "empty";
	/**
	 * Helper opened in writeInput or editvoicepath and closed by handler or by an error path, so
	 * it stays open across the asynchronous synthesis.
	 */
	private static DataHelp2 dh = null;
	/**
	 * Result of editCallerInfo: -1 while no row is checked, 0 once one is.
	 */
	private static int isEdited = -1;
	private static TextView default_txt_view = null;

	public VoiceContactsActivity() {

		mContactAccessor = new ContactAccessor2();

	}

	/**
	 * Moves the cursor to the next contact that has a phone number, fills contactInfo and starts
	 * its synthesis, then stops; handler calls it again after the save, so one contact is in
	 * flight at a time.
	 */
	private void addmanyUsers() {
		boolean found = false;
		while (cur.moveToNext()) {
			String id = cur.getString(cur
					.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cur
					.getString(cur
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			contactInfo.setContactId(Long.valueOf(id));
			contactInfo.setDisplayName(name);

			// HAS_PHONE_NUMBER is read as a string and parsed; contacts with 0 are skipped and the
			// loop moves on.
			if (Integer
					.parseInt(cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

				String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
				String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ "=" + id;
				Cursor pCur = cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projection, selection, null, null);

				// Only the first number found is kept; if the query returns no rows the phone from
				// the previous contact stays in contactInfo.
				if (pCur.moveToFirst()) {
					// take the first phone number of the contact
					final String telefone = pCur.getString(0);
					contactInfo.setPhoneNumber(telefone);
				}

				pCur.close();
				Log.v("contact= ", contactInfo.getContactId().toString()
						+ contactInfo.getDisplayName()
						+ contactInfo.getPhoneNumber());

				addpurpose("insert");
				ManyUsers = true;
                addvoicepath();
                found = true;
				// The break is needed because synthesis is asynchronous; the next contact is
				// picked up from handler.
				break;
			}
		}// end while
		// Reached only when the cursor runs out without finding a contact with a phone.
		if (!found) {
			textToast("completed");
		}
	}

	/**
	 * Returns 0 for an empty list, 1 if any delete succeeded and -1 if nothing was checked or
	 * every delete threw.
	 */
	private int deleteCallerInfo() {

		String lvTextName;

		ArrayList<String> selectedItems = new ArrayList<String>();

		int lid, i;
		int result = -1;

		int lv_cnt = mainListView.getAdapter().getCount();
		if (lv_cnt == 0) {
			textToast("Add contact first");
			return 0;
		}
		for (i = 0; i <= lv_cnt; i++) {
			if (mainListView.isItemChecked(i)) {
				// list items are "name\nphone", keep the phone number
				lvTextName = (String) mainListView.getItemAtPosition(i);
				// Keeps the text after the first newline, e.g. "Ann (Cus)\n555" gives "555", the
				// phone the rows are deleted by.
				lid = lvTextName.indexOf("\n") + 1;
				lvTextName = lvTextName.substring(lid, lvTextName.length());

				selectedItems.add(lvTextName);
				// selectedItems grows with each checked row and the whole list is deleted again
				// each time, so earlier phones are passed more than once.
				dh = new DataHelp2(this);
				try {
					String voicebyIds[] = new String[] { "" };
					String voicebynames[] = selectedItems.toArray(voicebyIds);
					dh.deletevoicePathByPhone(voicebynames);
					dh.delete(voicebynames);
					textToast("Contact deleted successfully");
					result = 1;
				} catch (Exception e2) {
					e2.printStackTrace();
				} finally {
					dh.dbClose();
				}
			}
		}
		return result;
	}

	/**
	 * Returns -1 when nothing is checked, 2 when another contact already holds the customized
	 * voice, else 0; when one row is checked the outcome depends on the dialog, which is shown
	 * without waiting.
	 */
	private int editCallerInfo() {
		isEdited = -1;
		String lvTextName;

		ArrayList<String> selectedItems = new ArrayList<String>();

		int lid, i;
		int lv_cnt = mainListView.getAdapter().getCount();
		if (lv_cnt == 0) {
			textToast("Add contact first");
			isEdited = -1;
			return isEdited;
		}
		for (i = 0; i < lv_cnt; i++) {
			if (mainListView.isItemChecked(i)) {

				isEdited = 0;
				lvTextName = (String) mainListView.getItemAtPosition(i);
				lid = lvTextName.indexOf("\n") + 1;
				lvTextName = lvTextName.substring(lid, lvTextName.length());
				selectedItems.add(lvTextName);
			}

		}

		if (i >= lv_cnt) {
			if (selectedItems.size() > 1)
				textToast("Select only one contact");
			else {
				if (isEdited == 0) {
					String voiceby[] = new String[] { "" };
					String voicebynamestelno[] = selectedItems
							.toArray(voiceby);
					selectedphone = voicebynamestelno[0];
					purpose = "edit";
					// Only one customized contact is allowed; the same phone may be edited again.
					if (!VCusNumber.equals("empty")
							&& !VCusNumber.equals(selectedphone)) {
						textToast("Lite ver allows only 1 customized voice notification. To add a new pls delete the existing one first");
						return 2;
					}

					AlertDialog.Builder alert = new AlertDialog.Builder(this);

					alert.setTitle("Edit Voice Contact");
					alert.setMessage("Add notification for this contact");

					// Set an EditText view to get user input
					final EditText input = new EditText(this);
					alert.setView(input);

					// ok button
					alert.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Runs after editCallerInfo has returned; it stores the text,
									// reloads the contact and starts synthesis, and marks the
									// phone as customized before the file exists.
									CustText = input.getText();
									editvoicepath(selectedphone);
									VCusNumber = selectedphone;
								}
							});

					// cancel button
					alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});

					alert.show();
				}
			}
		}

		return isEdited;
	}

	/**
	 * Copies every char except c into a buffer of the input's length and trims to the count kept,
	 * e.g. removeChar("a-b-c", '-') gives "abc".
	 */
	public static String removeChar(String s, char c) {
		StringBuffer r = new StringBuffer(s.length());
		r.setLength(s.length());
		int current = 0;
		for (int i = 0; i < s.length(); i++) {
			char cur = s.charAt(i);
			if (cur != c)
				r.setCharAt(current++, cur);
		}
		r.setLength(current);
		return r.toString();
	}

	/**
	 * Any exception from DataHelp2 is swallowed and null is returned; the helper is closed
	 * whenever it was created.
	 */
	private List<?> getCallerList() {
		DataHelp2 DbHelper = null;
		List<?> emtList = null;
		try {
			DbHelper = new DataHelp2(this);
			emtList = DbHelper.selectAll();
		} catch (Exception e) {
		}

		if (DbHelper != null) {
			DbHelper.dbClose();
		}
		return emtList;
	}

	private void loadContactInfo(Uri uri) {
		LoadContactTask task = new LoadContactTask(this);
		task.execute(uri);

	}

	public void addpurpose(String name) {
		purpose = name;

	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (reqCode) {
			// Request code 1 is the contact picker started by the add button.
			case (1):

				Uri contactData = data.getData();
				loadContactInfo(contactData);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_list);
		// Find the ListView resource.
		mainListView = getListView();

		default_txt_view = (TextView) findViewById(R.id.default_txt2_view);
	}

	public void doRequestHandlerMain(View view) {

		switch (view.getId()) {

		case R.id.btn_add:

			// Five stored contacts (VcontNumber 5) already block another add.
			if ( VcontNumber > 4) {
				textToast("Lite ver only allows up to 5 voice contacts");
				return;
			}

			Intent contactpickerIntent = mContactAccessor.getPickContactIntent();
			startActivityForResult(contactpickerIntent, 1);

			break;

		case R.id.btn_edit:
			if (editCallerInfo() == -1)
				textToast("   Select contact first  ");

			break;

		case R.id.btn_del:

			if (deleteCallerInfo() == -1)
				textToast("   Select contact first  ");
			// onStart is called directly so the list is rebuilt from the database after the
			// delete.
			onStart();
			break;
			
		case R.id.btn_addmany:
			textToast("Add all contacts is only enabled in pro version");
			return;
			
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		ArrayList<?> caldata = (ArrayList<?>) getCallerList();

		mainListView.setCacheColorHint(0);

		// Each row becomes "name\nphone", or "name (Cus)\nphone" for a customized voice; delete
		// and edit rely on the newline to recover the phone.
		lv_arr = new String[caldata.size()];
		int ind = 0;

		int size = caldata.size();

		VcontNumber = size;

		VCusNumber = "empty";
		for (ind = 0; ind < size; ind++) {
			contactInfo = ((ContactInformation2) caldata.get(ind));
			lv_arr[ind] = contactInfo.getDisplayName();
			String voicep = contactInfo.getvoicePath();

			// "Cus" in the stored voice path, set by writeInput on the first edit, is what marks a
			// contact as customized.
			if (voicep.contains("Cus"))

			{
				lv_arr[ind] = String.valueOf(lv_arr[ind]) + " (Cus)\n";

				VCusNumber = contactInfo.getPhoneNumber();
			} else
				lv_arr[ind] = String.valueOf(lv_arr[ind]) + "\n";

			lv_arr[ind] = String.valueOf(lv_arr[ind])
					+ contactInfo.getPhoneNumber();
		}

		// ind equals the list size here, so the hint text shows only when there are no stored
		// contacts.
		if (ind > 0) {
			default_txt_view.setEnabled(false);
			default_txt_view.setVisibility(View.INVISIBLE);

		} else {
			default_txt_view.setEnabled(true);
			default_txt_view.setVisibility(View.VISIBLE);

		}

		ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this,
				android.R.layout.simple_list_item_multiple_choice,
				lv_arr);
		mainListView.setAdapter(adapter);
		mainListView.setItemsCanFocus(false);
		mainListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	}

	protected void addvoicepath() {
	
		Long contactId = contactInfo.getContactId();

		String phoneno = contactInfo.getPhoneNumber();
		if (phoneno == null) {
			textToast("contact has no telephone number");
			return;

		}
		// Builds the file name from the contact id, e.g. id 42 gives
		// ".../voicecallidlite/voice42.wav", then creates the engine, whose onInit does the
		// writing.
		String extd = Environment.getExternalStorageDirectory().getPath()
				+ "/voicecallidlite/";
		String voicePath1 = extd + "voice";
		voicePath1 = voicePath1 + contactId.toString();
		voicePath1 = voicePath1 + ".wav";
		voicePath = voicePath1;
		contactInfo.setvoicePath(voicePath);
		tts = new TextToSpeech(this, this);

	}

	protected void editvoicepath(String selectedphone) {
		dh = new DataHelp2(this);
		try {
			// Reloads the stored contact by phone so writeInput works with the saved id and voice
			// path.
			contactInfo = dh.getNamevoicePathByphone(selectedphone);
		} catch (Exception e1) {
			dh.dbClose();
			return;
		}
		dh.dbClose();
		if (contactInfo == null) {
			textToast("Error updating. pls delete first and try again");
			return;

		}
		tts = new TextToSpeech(this, this);

	}

	/**
	 * Returns 0 when it stops before synthesis, 1 once synthesis is queued; the file is not
	 * complete when it returns.
	 */
	private int writeInput() {
		
		int retval = 1;
		String extd = Environment.getExternalStorageDirectory().getPath()
				+ "/voicecallidlite";
		File outdir = new File(extd);
		outfile = new File(contactInfo.getvoicePath());
		Log.v("Speech appl", "outfile= " + String.valueOf(outfile));
		HashMap<String, String> myHashRender = null;
		if (!outdir.exists()) {
			if (!outdir.mkdirs()) {
				textToast("could not write to sdcard");
				return 0;
			}
		}
		dh = new DataHelp2(this);

		if (purpose.equals("insert")) {
			// An old file is deleted on insert so the length check in handler only sees the new
			// output.
			if (outfile.exists()) {
				outfile.delete();

				Log.v("Speech appl", "outfile deleted");
			}
		} else {
			// A path already holding "Cus" keeps its file name; only the new text is needed.
			if (outfile.getAbsolutePath().contains("Cus")) {
				if (CustText == null){
					dh.dbClose();
					textToast("could not get customized announcement");
					return 0;}
			} else {
				if (CustText == null)
				{
					dh.dbClose();
					textToast("could not get customized announcement");
					return 0;
				}
				// first customization: switch to a "Cus" voice file and store it
				{
					// First customization: the path gains a "Cus" suffix, e.g. voice42Cus.wav, and
					// the row is updated before synthesis starts.
					voicePath = extd + "/voice";
					Long contactId = contactInfo.getContactId();
					voicePath = voicePath + contactId.toString();
					voicePath = voicePath + "Cus";
				
					voicePath = voicePath + ".wav";
					contactInfo.setvoicePath(voicePath);
					outfile = new File(contactInfo.getvoicePath());

					try {
						dh.editbyID(contactInfo);
					} catch (Exception e1) {
						dh.dbClose();
						textToast("failed. try delete contact first");
						return 0;
					}
				}
			}
		}

		myHashRender = new HashMap<String, String>();
		String toSpeak = null;
		// Inserts speak the display name; both edit cases speak the user's text.
		if (purpose.equals("insert"))
			toSpeak = contactInfo.getDisplayName();
		else if (outfile.getAbsolutePath().contains("Cus"))
			toSpeak = CustText.toString();
		else
			toSpeak = CustText.toString();

// Describes the file as plain audio/wav, not alarm, ringtone, notification or music; it travels to
// handler as the message object.
final ContentValues params = new ContentValues(3);

params.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
params.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
params.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
params.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

params.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/wav");
params.put(MediaStore.MediaColumns.DATA, outfile.getAbsolutePath());
		myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
				ID_SAVE_FILE);

		// The listener posts to handler so the save is handled on the thread the handler belongs
		// to, not in the engine callback.
		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

			public void onUtteranceCompleted(String utteranceId) {
				if (utteranceId.equals(ID_SAVE_FILE)){
					handler.obtainMessage(MESSAGE_SAVED, params).sendToTarget();
				}
			}			
		});

// Queues synthesis; completion arrives later through the utterance listener.
tts.synthesizeToFile(toSpeak, myHashRender, outfile
				.getAbsolutePath());
		return retval;
	}

	@Override
	public void onInit(int status) {
		Integer wrotefile;
		if (status == TextToSpeech.SUCCESS) {

			Log.e("onINit", "OK initialize TextToSpeech.");
			wrotefile = writeInput();
			if (wrotefile == 0)
				Log.e("onINit", "Could not create voice file");

		} else {
			Log.e("onINit", "Could not initialize TextToSpeech.");
			textToast("Could not initialize TextToSpeech.");
		}

	}

	public void textToast(String textval) {
		Context context = getApplicationContext();

		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, textval, duration);
		// Long toast at the bottom, centred, raised 80 px.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 80);
		toast.show();

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			purpose = savedInstanceState.getString("PURP");
			selectedphone = savedInstanceState.getString("SELPHONE");
			// getLong returns 0 when "ID" was not saved, which happens when contactInfo was null.
			sID = savedInstanceState.getLong("ID");
			sNAME = savedInstanceState.getString("NAME");
			sPHONE = savedInstanceState.getString("PHONE");
		}
	}

	/**
	 * Called when an activity may be killed so the instance can be restored.
	 */

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putString("PURP", purpose);
		outState.putString("SELPHONE", selectedphone);
		if (contactInfo != null) {
			outState.putLong("ID", contactInfo.getContactId());
			if (contactInfo.getDisplayName() != null)
				outState.putString("NAME", contactInfo.getDisplayName());
			if (contactInfo.getPhoneNumber() != null)
				outState.putString("PHONE", contactInfo.getPhoneNumber());
		}
	}

	@Override
	public void onDestroy() {

		if (tts != null) {
			tts.stop();
			tts.shutdown();
			
		}
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// The engine is shut down when the activity stops, so synthesis still running at that
		// point is stopped.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		super.onStop();
		
	}
	
	 // receives the result of the voice file synthesis
	 private final Handler handler = new Handler() {
	        // Runs the second half of an add or edit once the engine reports the utterance done.
	        @Override
	        public void handleMessage(Message msg) {
	            switch(msg.what) {
	            case MESSAGE_SAVED:
	            	// The engine is used for one file only, so it is shut down before the result
	            	// is checked.
	            	if (tts != null) {
	            			tts.stop();
	            			tts.shutdown();	            			
	            	}
	            	// Files under 10 bytes count as failed synthesis.
	            	if (outfile.length() < 10) {
	            		dh.dbClose();
	            		textToast(" voice file could not be created. pls check space on sd card    ");
	            		onStart();
	            	}
	            	else {
	            		// For edits the row was already updated in writeInput if needed, so only
	            		// the helper is closed.
	            		if (purpose.equals("edit")) {
	                  		dh.dbClose();
	                  		textToast("   updated succesfully  ");
	                  		onStart();
	                  		}
	                  	else {
	            		try {
	    					// A failed insert is taken to mean the contact exists and falls back
	    					// to updating it by id.
	    					dh.insert(contactInfo);
	    				} catch (Exception e3) {
	    					textToast("Contact already exists. it will be edited");
	    					 try {
	    							dh.editbyID(contactInfo);
	    						} catch (Exception e1) {
	    							dh.dbClose();
	    							textToast("failed. try delete contact first");
	    							// break leaves the switch with nothing reloaded.
	    							break;
	    						}
	    					  if (!ManyUsers) {
	    			    			textToast("Contact updated successfully");
	    			    		} 
	    					  dh.dbClose();
	    					  onStart();
	    					  // In the many-contacts loop the next contact is started only after
	    					  // this one is stored.
	    					  if (ManyUsers) {
	    							contactsadded++;
	    							if (contactsadded % 10 == 0) {textToast("adding contacts. pls wait ..");}
	    							addmanyUsers();
	    						}
	    					  break;
	    				}

	    				  if (!ManyUsers) {
	    		    			textToast("Contact saved successfully");
	    		    		} 
	    					dh.dbClose();
	    					onStart();
	    					if (ManyUsers) {
	    						contactsadded++;
	    						if (contactsadded % 10 == 0) {textToast("adding contacts. pls wait ..");}
	    						addmanyUsers();
	    					}
	            		}
	            	}
	            break;
	            case MESSAGE_CANCELED:
	            	textToast("voice syntesis cancelled. pls check space on sd card");
	            }
	    }
	    
	 };


}
