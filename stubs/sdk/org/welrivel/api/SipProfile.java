// Stand-in for the SIP SDK's account (stubs/sdk): one row of DBProvider's accounts table.
package org.welrivel.api;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.welrivel.db.DBProvider;

public class SipProfile {
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/" + DBProvider.ACCOUNTS);

	public long id;
	public boolean active;
	/** The account's address, "&lt;sip:user@domain&gt;". */
	public String acc_id;
	public String username;
	/** The password. */
	public String data;

	public SipProfile(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow("_id"));
		active = c.getInt(c.getColumnIndexOrThrow("active")) == 1;
		acc_id = c.getString(c.getColumnIndexOrThrow("acc_id"));
		username = c.getString(c.getColumnIndexOrThrow("username"));
		data = c.getString(c.getColumnIndexOrThrow("data"));
	}

	/** The domain in acc_id, between '@' and '&gt;'. */
	public String getDomain() {
		return acc_id.substring(acc_id.indexOf('@') + 1, acc_id.indexOf('>'));
	}

	/** The stored account of that id, or null. */
	public static SipProfile getProfileFromDbId(Context ctx, long id, String[] projection) {
		Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_URI, id), projection, null, null, null);
		try {
			return c != null && c.moveToFirst() ? new SipProfile(c) : null;
		} finally {
			if (c != null) c.close();
		}
	}
}
