// Stand-in for the phone's contacts provider (stubs/host): Robolectric has none. Raw contacts and
// their data rows in SQLite, with the contacts and phone rows that the dial pad's picker reads.
package com.quanotro.siptarphone.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT)");
		// In this stub each raw contact is its own contact with the same id, unlike the Android
		// contacts provider, which aggregates raw contacts into contacts with ids of their own.
		db.execSQL("CREATE VIEW contacts AS SELECT _id, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = raw_contacts._id"
				+ " AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM raw_contacts");
		db.execSQL("CREATE VIEW phones AS SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = '"
				+ Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	/** raw_contacts, data, data/phones or contacts, each with an optional row id. */
	private static String table(Uri uri) {
		return uri.getPathSegments().contains("phones") ? "phones" : uri.getPathSegments().get(0);
	}

	private static boolean isRow(Uri uri) {
		return uri.getLastPathSegment().matches("\\d+");
	}

	private static String where(Uri uri, String selection) {
		return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
				: selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), "_id", values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// This stub returns null for every URI, unlike the Android contacts provider, which
		// reports MIME types for its URIs.
		return null;
	}
}
