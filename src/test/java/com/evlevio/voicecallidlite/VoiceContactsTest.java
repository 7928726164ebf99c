/*
 * Robolectric tests of VoiceContactsActivity, the list of contacts that have their own voice file.
 * Contacts come from the ContactsProvider stub, and saved entries come from DataHelp2. Each action
 * is a button press followed by an idle of the main looper and, where speech follows, a run of the
 * shadow speech engine. The static store and speechEngine helpers are shared with CallsTest, which
 * builds its call fixtures the same way.
 */
package com.evlevio.voicecallidlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evlevio.voicecallidlite.db2.ContactInformation2;
import com.evlevio.voicecallidlite.db2.DataHelp2;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import phone.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class VoiceContactsTest {
	private ContactsProvider contacts;
	private VoiceContactsActivity a;
	private final File dir = new File(Environment.getExternalStorageDirectory(), "voicecallidlite");

	@Before
	public void setUp() {
		// AsyncTasks run inline on the calling thread, so their results are visible right after
		// the press and idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each test gets a new provider, empty until the test adds to it.
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	private void open() {
		a = Robolectric.buildActivity(VoiceContactsActivity.class).setup().get();
	}

	/** The speech engine's part: ready, then the file written and its completion reported. */
	static void speechEngine() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The file result is primed before onInit so any synthesis started there succeeds; the
		// idle then delivers what completion posted to the main looper.
		shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void press(int button) {
		a.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Add: the picker, the contact picked, its name spoken. */
	private void add(Uri picked, boolean speaks) {
		press(R.id.btn_add);
		// Add opens the contacts picker for a result, and the picked contact's Uri comes back as
		// the result data.
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(Looper.getMainLooper()).idle();
		// speaks is false when the pick is refused and no file is written.
		if (speaks)
			speechEngine();
	}

	private String item(int i) {
		// List items read as the name and number joined by a newline.
		return (String) a.getListView().getAdapter().getItem(i);
	}

	/**
	 * Writes a voice contact straight into the app's database, as if it had been added through the
	 * screen earlier.
	 */
	static void store(long id, String name, String phone, String path) throws Exception {
		ContactInformation2 c = new ContactInformation2();
		c.setContactId(id);
		c.setDisplayName(name);
		c.setPhoneNumber(phone);
		c.setvoicePath(path);
		DataHelp2 dh = new DataHelp2(RuntimeEnvironment.getApplication());
		dh.insert(c);
		dh.dbClose();
	}

	private void edit(String text) {
		press(R.id.btn_edit);
		// The latest dialog's view is a single EditText that takes the new announcement.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		speechEngine();
	}

	@Test
	public void addListsAPickedContactWithItsVoiceFile() throws Exception {
		Uri alice = contacts.add(7, "Alice Smith", "5551234567");
		open();
		// The empty-list hint shows until the first contact is added.
		assertEquals(View.VISIBLE, a.findViewById(R.id.default_txt2_view).getVisibility());
		add(alice, true);
		assertEquals("Contact saved successfully", ShadowToast.getTextOfLatestToast());
		assertEquals("Alice Smith\n5551234567", item(0));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.default_txt2_view).getVisibility());
		// The voice file is named after the contact id and holds the spoken name.
		assertEquals("Alice Smith", new String(Files.readAllBytes(new File(dir, "voice7.wav").toPath())).trim());
	}

	@Test
	public void editGivesOneContactItsOwnAnnouncement() throws Exception {
		store(7, "Alice Smith", "5551234567", new File(dir, "voice7.wav").getPath());
		open();
		a.getListView().setItemChecked(0, true);
		edit("My boss is calling");
		assertEquals("   updated succesfully  ", ShadowToast.getTextOfLatestToast());
		// An edited contact is marked "(Cus)" and gets its own voice7Cus.wav.
		assertEquals("Alice Smith (Cus)\n5551234567", item(0));
		assertEquals("My boss is calling",
				new String(Files.readAllBytes(new File(dir, "voice7Cus.wav").toPath())).trim());
	}

	@Test
	public void deleteRemovesCheckedContactsAndTheirFiles() throws Exception {
		dir.mkdirs();
		File plain = new File(dir, "voice7.wav"), cus = new File(dir, "voice7Cus.wav");
		Files.write(plain.toPath(), new byte[20]);
		Files.write(cus.toPath(), new byte[20]);
		// Only the Cus path is stored, yet deleting removes both files; the second delete empties
		// the list and brings the hint back.
		store(7, "Alice Smith", "5551234567", cus.getPath());
		store(8, "Bob Jones", "5559876543", new File(dir, "voice8.wav").getPath());
		open();
		a.getListView().setItemChecked(0, true);
		press(R.id.btn_del);
		assertEquals("Contact deleted successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(1, a.getListView().getAdapter().getCount());
		assertEquals("Bob Jones\n5559876543", item(0));
		assertFalse(plain.exists() || cus.exists());
		a.getListView().setItemChecked(0, true);
		press(R.id.btn_del);
		assertEquals(0, a.getListView().getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.default_txt2_view).getVisibility());
	}

	@Test
	public void addAllIsProOnly() {
		open();
		press(R.id.btn_addmany);
		assertEquals("Add all contacts is only enabled in pro version", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void addRules() throws Exception {
		Uri alice = contacts.add(7, "Alice Smith", "5551234567");
		Uri nobody = contacts.add(9, "No Number", null);
		open();
		add(nobody, false);
		assertEquals("contact has no telephone number", ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.getListView().getAdapter().getCount());

		// Picking the same contact again updates its entry instead of adding a second one.
		add(alice, true);
		add(alice, true);
		assertEquals("Contact updated successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(1, a.getListView().getAdapter().getCount());

		for (int i = 1; i <= 4; i++)
			store(i, "Contact " + i, "55500" + i, "voice" + i + ".wav");
		open();
		press(R.id.btn_add);
		assertEquals("Lite ver only allows up to 5 voice contacts", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void editAndDeleteSelectionRules() throws Exception {
		open();
		press(R.id.btn_edit);
		assertTrue(ShadowToast.showedToast("Add contact first"));
		press(R.id.btn_del);
		assertEquals("Add contact first", ShadowToast.getTextOfLatestToast());

		store(7, "Alice Smith", "5551234567", "voice7Cus.wav");
		store(8, "Bob Jones", "5559876543", "voice8.wav");
		open();
		press(R.id.btn_edit);
		assertEquals("   Select contact first  ", ShadowToast.getTextOfLatestToast());
		press(R.id.btn_del);
		assertEquals("   Select contact first  ", ShadowToast.getTextOfLatestToast());

		ListView list = a.getListView();
		list.setItemChecked(0, true);
		list.setItemChecked(1, true);
		press(R.id.btn_edit);
		assertEquals("Select only one contact", ShadowToast.getTextOfLatestToast());

		list.setItemChecked(0, false);
		// With one contact checked while a stored contact already uses a Cus file, the edit is
		// refused.
		press(R.id.btn_edit);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Lite ver allows only 1 customized voice"));
	}
}
