package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It holds the contacts that a test or run adds and answers, from them, the queries that
 * the app makes: a contact's Uri, the phones of one contact ("contact_id=<id>") and a phone lookup
 * by number. Register it with Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
public class ContactsProvider extends ContentProvider {
	private final List<Object[]> contacts = new ArrayList<Object[]>();

	/** Adds a contact; number may be null for a contact without a phone number. */
	public Uri add(long id, String name, String number) {
		contacts.add(new Object[] { id, name, number });
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Ignores sortOrder and selectionArgs, and matches a phone query's selection as literal text
	 * with spaces removed, whereas the real contacts provider evaluates selection as SQL with its
	 * arguments and sorts. Any other URI throws IllegalArgumentException.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> path = uri.getPathSegments();
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Object[] c : contacts) {
			boolean match;
			if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString()))
				match = c[0].toString().equals(uri.getLastPathSegment());
			else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
				match = c[2] != null && selection.replace(" ", "")
						.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + c[0]);
			else if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString()))
				match = c[2] != null && PhoneNumberUtils.compare((String) c[2], path.get(1));
			else
				throw new IllegalArgumentException("unknown uri " + uri);
			if (!match)
				continue;
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String col = projection[i];
				if (col.equals(ContactsContract.Contacts._ID) || col.equals(ContactsContract.Data.CONTACT_ID))
					row[i] = c[0];
				else if (col.equals(ContactsContract.Contacts.DISPLAY_NAME))
					row[i] = c[1];
				else if (col.equals(ContactsContract.CommonDataKinds.Phone.NUMBER))
					row[i] = c[2];
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
