/*
 * Stores caller entries in a local SQLite table holding a unique contact_id, phone number, name
 * and voice file path. The constructor opens the writable database and compiles the insert
 * statement once; every other method uses that open db, so dbClose belongs at the end. Lookups
 * return ContactInformation2 objects, the delete methods remove rows, and deletevoicePathByPhone
 * removes voice files on disk while leaving the rows in place.
 */
package com.evlevio.voicecallidlite.db2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataHelp2 {
	private static final String DATABASE_NAME = "voicecallidlite_db2.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "caller_info";

	private Context context;
	private SQLiteDatabase db;

	/**
	 * Compiled once and rebound on every insert call; the four binds overwrite the previous call's
	 * values.
	 */
	private SQLiteStatement insertStmt;
	private static final String INSERT = "insert into "
			+ TABLE_NAME
			+"(contact_id,phone_number,name,voice_path)"	
			+ " values (?,?,?,?)";

	public DataHelp2(Context context) {
		this.context = context;
		// On the first run, getWritableDatabase calls OpenHelper.onCreate, so the table exists
		// before compileStatement parses INSERT.
		this.db = new OpenHelper(this.context).getWritableDatabase();
		this.insertStmt = this.db.compileStatement(INSERT);
	}

	public void dbClose() {
		if (this.db.isOpen()) {
			this.db.close();
		}
	}
	
	/**
	 * Returns how many rows matched; String.valueOf turns a null number into the text "null".
	 */
	public int delete(String phoneNumber) {
		return this.db.delete(TABLE_NAME, "phone_number=?",
				new String[] { String.valueOf(phoneNumber) });
	}

	/**
	 * Runs one DELETE per phone number and returns 1 no matter how many rows matched, even for an
	 * empty array.
	 */
	public int delete(String[] ids) {
		int j = ids.length;
		
		for (int i = 0; i < j; ++i) {
			String sql = "DELETE FROM " + TABLE_NAME + " WHERE phone_number = ?";
			this.db.execSQL(sql, new Object[] { String.valueOf(ids[i]) });
		}
		return 1;
	}
	public int deleteAll() {
		return this.db.delete(TABLE_NAME, null,null);
	}

	/**
	 * Updates voice_path on every row with this phone number; a null path is stored as the text
	 * "null" because of String.valueOf. The return value is always 1.
	 */
	public int edit(ContactInformation2 contactInfo){
		String sql = "UPDATE " + TABLE_NAME + " SET voice_path = ?"
				+ " WHERE phone_number = ?";
		db.execSQL(sql, new Object[] { String.valueOf(contactInfo.getvoicePath()),
				String.valueOf(contactInfo.getPhoneNumber()) });
		return 1;
	}

	public int editbyID(ContactInformation2 contactInfo){
		String sql = "UPDATE " + TABLE_NAME + " SET voice_path = ?"
				+ " WHERE contact_id = ?";
		// getContactId must be non-null here, since toString is called on it.
		db.execSQL(sql, new Object[] { String.valueOf(contactInfo.getvoicePath()),
				contactInfo.getContactId().toString() });
		return 1;
	}
	
	/**
	 * The phone number, name and path must all be non-null because each is trimmed. Since
	 * contact_id is UNIQUE, a second insert for the same contact makes executeInsert throw instead
	 * of adding a row.
	 */
	public long insert(ContactInformation2 contactInfo) throws Exception {
		this.insertStmt.bindLong(1, contactInfo.getContactId());
		this.insertStmt.bindString(2, contactInfo.getPhoneNumber().trim());
		this.insertStmt.bindString(3, contactInfo.getDisplayName().trim());
		this.insertStmt.bindString(4, contactInfo.getvoicePath().trim());
		
		Log.v("db insert", contactInfo.getPhoneNumber().trim() + contactInfo.getDisplayName().trim()+ contactInfo.getvoicePath().trim());

		long id = this.insertStmt.executeInsert();
		return id;
	}

	/**
	 * Returns every row as a ContactInformation2, ordered by name; an empty table gives an empty
	 * list.
	 */
	public List selectAll()  {
		List list = new ArrayList();
		Cursor cursor = this.db.query(TABLE_NAME, new String[] { "name",
				"phone_number", "voice_path","contact_id" }, null, null, null, null,
				"name asc");
		if (cursor.moveToFirst()) {

			do {
				ContactInformation2 information2 = new ContactInformation2();
				information2.setDisplayName(cursor.getString(0));
				information2.setPhoneNumber(cursor.getString(1));
				information2.setvoicePath(cursor.getString(2));
				information2.setContactId(cursor.getLong(3));
				list.add(information2);
			} while (cursor.moveToNext());

		}
		if (cursor == null || cursor.isClosed()) {
		} else {
			cursor.close();
		}
		return list;
	}

	/**
	 * contactId is parsed with Long.parseLong before the query, so non-numeric text throws
	 * NumberFormatException. When no row matches, this returns an empty object rather than null.
	 */
	public ContactInformation2 selectNamevoicePathByContactId(String contactId)
			throws Exception {
		String name=null;
		String voice_path=null;
		ContactInformation2 info2 = new ContactInformation2();
		Log.v("selectNamevoicePathByContactId", contactId);
		Cursor cursor;
		cursor = this.db.query(TABLE_NAME, new String[] { "name", "voice_path" },
				"contact_id = " + Long.parseLong(contactId), null, null, null,
		"name asc");

		if (cursor.moveToFirst()) {
			name = cursor.getString(0);				
			info2.setDisplayName(name);
			voice_path = cursor.getString(1);
			info2.setvoicePath(voice_path);
		}

		if (cursor == null || cursor.isClosed()) {
			info2 = null;
		} else {
			cursor.close();
		}
		Log.v("selectNamevoicePathByContactId", name+voice_path);
		
		return info2;
	}

	/**
	 * Returns null when no row has this number; with several matches, the first row the query
	 * returns is used, since no sort order is given.
	 */
	public ContactInformation2 getNamevoicePathByphone(String phoneNumber)
			throws Exception {
		String name=null;
		String voice_path=null;
		ContactInformation2 information2 = new ContactInformation2();
		Log.v("getNamevoicePathByphone", phoneNumber);
		Cursor cursor = this.db.query(TABLE_NAME, new String[] { "name", "voice_path","contact_id" },
				"phone_number = ?", new String[] { String.valueOf(phoneNumber) }, null, null, null);

		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
			information2.setDisplayName(name);
			voice_path = cursor.getString(1);
			information2.setvoicePath(voice_path);
			information2.setContactId(cursor.getLong(2));
		} else {
			information2 = null;
		}
		if (cursor == null || cursor.isClosed()) {
			information2 = null;
		} else {
			cursor.close();
		}
		Log.v("selectNamevoicePathByphone", name+voice_path);
		return information2;
	}
	/**
	 * For each number, takes only the first matching row's voice_path and deletes that file if it
	 * exists.
	 */
	public void deletevoicePathByPhone(String[] phone_number) throws Exception {
		int j = phone_number.length;
		for (int i = 0; i < j; ++i) {
			ContactInformation2 information2 = new ContactInformation2();
			Log.v("deletevoicePathByphone", phone_number[i]);
			Cursor cursor = this.db.query(TABLE_NAME, new String[] { "voice_path" },
					"phone_number = ?", new String[] { String.valueOf(phone_number[i]) }, null, null, null);
			if (cursor.moveToFirst()) {
				File outfile = new File(cursor.getString(0));
				Log.v("Speech appl", "outfile db= " + outfile);
				
				if (outfile.exists()) {
					outfile.delete();
					Log.v("Speech appl", "outfile deleted from db");
				}
				String path=outfile.getAbsolutePath();
				// strip the 7-character custom suffix and also delete the matching default .wav file
				if (outfile.getAbsolutePath().contains("Cus")) 
				{
					path=outfile.getAbsolutePath();
					// For example, "/a/bCus.wav" becomes "/a/b", then "/a/b.wav".
					path=path.substring(0, path.length()-7);
					path+=".wav";
					Log.v("Speech appl", "default outfile ="+path);
					outfile= new File(path);
						if (outfile.exists()) {
							outfile.delete();
							Log.v("Speech appl", "default outfile deleted from db "+path);
						}
				}		
				
			}

			// Closes the cursor for this number before the next loop pass opens another.
			if (cursor == null || cursor.isClosed()) {
			} else {
				cursor.close();
			}
			String s=information2.getDisplayName();
			s+=information2.getvoicePath();
			Log.v("selectNamevoicePathByContactId", s);
		}
	}

	/**
	 * Creates the table on the first open. contact_id is UNIQUE, so there is at most one row per
	 * contact, but phone_number has no such constraint.
	 */
	class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME
					+ "( id INTEGER PRIMARY KEY, "
					+ "contact_id LONG UNIQUE, "
					+ "phone_number TEXT, name TEXT, voice_path TEXT)");
		}

		/**
		 * Runs when DATABASE_VERSION is raised above the stored version; dropping the table
		 * discards every stored entry before onCreate rebuilds it empty.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Example", "Upgrading database, this will drop tables"
					+ " and recreate.");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
