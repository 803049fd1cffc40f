// Stand-in for the SIP SDK's constants (stubs/sdk): the call-log table of DBProvider, presence.
package org.welrivel.api;

import android.net.Uri;

import org.welrivel.db.DBProvider;

public final class SipManager {
	public static final Uri CALLLOG_URI = Uri.parse("content://" + DBProvider.AUTHORITY + "/" + DBProvider.CALLLOGS);
	public static final Uri CALLLOG_ID_URI_BASE = CALLLOG_URI;

	public enum PresenceStatus {
		OFFLINE, ONLINE
	}

	private SipManager() {
	}
}
