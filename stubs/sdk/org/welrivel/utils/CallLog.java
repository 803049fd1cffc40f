// Stand-in for the SIP SDK's call-log entry (stubs/sdk): one row of DBProvider's call-log table.
package org.welrivel.utils;

import android.content.ContentValues;

public class CallLog {
	public static final String ID = "_id";
	public static final String ACCOUNT_ID = "account_id";
	public static final String NUMBER = "number";
	/** android.provider.CallLog.Calls' INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE. */
	public static final String TYPE = "type";
	/** The SIP status code that ended the call (200 once it was answered). */
	public static final String STATUS_CODE = "status_code";
	public static final String IS_LOCAL_HANGUP = "is_local_hangup";

	private final ContentValues values;

	public CallLog(ContentValues values) {
		this.values = new ContentValues(values);
	}

	public long getId() {
		return values.getAsLong(ID);
	}

	public String getAccountId() {
		return values.getAsString(ACCOUNT_ID);
	}

	public String getNumber() {
		return values.getAsString(NUMBER);
	}

	public int getType() {
		return values.getAsInteger(TYPE);
	}

	public int getStatusCode() {
		return values.getAsInteger(STATUS_CODE);
	}

	public boolean isLocalHangup() {
		return values.getAsInteger(IS_LOCAL_HANGUP) == 1;
	}
}
