/*
 * Builds an intent for picking a contact and, given the URI the picker returns, reads that
 * contact's id and display name, then looks up one phone number for that id. The two queries must
 * run in this order because the second query's selection is built from the id the first one reads,
 * and each cursor is closed before the next step.
 */
package com.evlevio.voicecallidlite.db2;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactAccessor2 {
	public Intent getPickContactIntent() {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		return new Intent(Intent.ACTION_PICK, uri);
	}

	public ContactInformation2 loadContact(ContentResolver contentResolver,
			Uri contactUri) {
		
		ContactInformation2 contactInfo = new ContactInformation2();

		// select _id
		Long contactID = 0xFFFFL;
		String[] projection = new String[] { android.provider.BaseColumns._ID,
				android.provider.ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
				};

		Cursor cursor = contentResolver.query(contactUri, projection, null,
				null, null);

		// Columns follow the projection order, so index 0 is the _ID and index 1 is the display
		// name.
		if (cursor.moveToFirst()) {
			contactID = cursor.getLong(0);
			contactInfo.setContactId(contactID);
			
			contactInfo.setDisplayName(cursor.getString(1));
		} else {
			// the picked contact no longer exists, so it has no phone to look up
			cursor.close();
			return contactInfo;
		}
		cursor.close();

		// select Phones.NUMBER
		Uri uriPhone = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		// The id is embedded directly in the selection text, so an id of 42 yields
		// "contact_id=42".
		String selection = android.provider.ContactsContract.CommonDataKinds.Phone.CONTACT_ID
				+ "=" + contactID;
		
		projection = new String[] { 
				android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
				};
		// Sorting IS_SUPER_PRIMARY descending puts the default number first when one is set, which
		// is why reading only the first row below picks it.
		String sort = android.provider.ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY
				+ " DESC";

		cursor = contentResolver.query(uriPhone, projection, selection, null,
				sort);
		// If the contact has no phone rows, phoneNumber stays null on the returned object.
		if (cursor.moveToFirst()) {
			String contactPhone = cursor.getString(0);
			contactInfo.setPhoneNumber(contactPhone);
		}
		cursor.close();
		return contactInfo;
	}
}
