// Stand-in for the SIP SDK's database (stubs/sdk): accounts, call logs and text messages in SQLite.
// content://AUTHORITY/<table> is the whole table, content://AUTHORITY/<table>/<id> one row.
// Call logs come newest first unless the caller gives an order.
package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class DBProvider extends ContentProvider {
	public static final String AUTHORITY = "org.welrivel.softphone.db";
	public static final String ACCOUNTS = "accounts";
	public static final String CALLLOGS = "calllogs";
	public static final String MESSAGES = "messages";
	private static final List<String> TABLES = Arrays.asList(ACCOUNTS, CALLLOGS, MESSAGES);

	public static final String[] ACCOUNT_FULL_PROJECTION = { "_id", "active", "acc_id", "reg_uri", "proxy",
			"username", "data", "reg_timeout" };

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "welrivel.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + ACCOUNTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER,"
						+ " acc_id TEXT, reg_uri TEXT, proxy TEXT, username TEXT, data TEXT, reg_timeout INTEGER)");
				db.execSQL("CREATE TABLE " + CALLLOGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id TEXT,"
						+ " number TEXT, type INTEGER, status_code INTEGER, date INTEGER, duration INTEGER,"
						+ " is_local_hangup INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE " + MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT,"
						+ " full_sender TEXT, receiver TEXT, contact TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (!TABLES.contains(table)) throw new IllegalArgumentException("Unknown URI " + uri);
		return table;
	}

	private static boolean isRow(Uri uri) {
		return uri.getPathSegments().size() > 1;
	}

	private static String where(Uri uri, String selection) {
		return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs,
				new String[] { String.valueOf(ContentUris.parseId(uri)) }) : selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (sortOrder == null && CALLLOGS.equals(table)) sortOrder = "date DESC, _id DESC";
		Cursor c = helper.getReadableDatabase().query(table, projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
				args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return (isRow(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table(uri);
	}
}
