// Stand-in for the SIP SDK's text message (stubs/sdk): one row of DBProvider's messages table.
package org.welrivel.api;

import android.database.Cursor;
import android.net.Uri;

import org.welrivel.db.DBProvider;

public class SipMessage {
	public static final Uri MESSAGE_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/" + DBProvider.MESSAGES);

	private final String fullFrom;
	private final String to;
	private final String body;
	private final long date;

	public SipMessage(Cursor c) {
		fullFrom = c.getString(c.getColumnIndexOrThrow("full_sender"));
		to = c.getString(c.getColumnIndexOrThrow("receiver"));
		body = c.getString(c.getColumnIndexOrThrow("body"));
		date = c.getLong(c.getColumnIndexOrThrow("date"));
	}

	public String getFullFrom() {
		return fullFrom;
	}

	public String getTo() {
		return to;
	}

	public String getBody() {
		return body;
	}

	public long getDate() {
		return date;
	}
}
