// Stand-in for the SIP SDK's settings store (stubs/sdk): the app's default SharedPreferences.
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesWrapper {
	private final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferences getPreferences() {
		return prefs;
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void setPreferenceFloatValue(String key, float value) {
		prefs.edit().putFloat(key, value).commit();
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
