// Stand-in for the SIP SDK's logger (stubs/sdk): hands each line on to android.util.Log.
package org.welrivel.utils;

import android.content.Context;

public final class Log {
	private Log() {
	}

	public static void init(Context context) {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
