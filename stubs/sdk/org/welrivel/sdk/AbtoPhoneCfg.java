// Stand-in for the SIP SDK's configuration (stubs/sdk): settings in SharedPreferences, the one
// account in DBProvider's accounts table.
package org.welrivel.sdk;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;

import org.welrivel.api.SipProfile;
import org.welrivel.db.DBProvider;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.codec.Codec;

public class AbtoPhoneCfg {
	public static final String CODEC_NB = "nb";

	private final Context context;
	private final ContentResolver resolver;
	private final PreferencesWrapper config;
	private final SharedPreferences prefs;

	AbtoPhoneCfg(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
		config = new PreferencesWrapper(context);
		prefs = config.getPreferences();
	}

	/**
	 * Stores the account and returns its row id. The app keeps one account, so an account already
	 * stored is replaced in place.
	 */
	public long addAccount(String domain, String user, String password, String proxy, String authName,
			int regTimeout, boolean active) {
		ContentValues values = new ContentValues();
		values.put("acc_id", "<sip:" + user + "@" + domain + ">");
		values.put("reg_uri", "sip:" + domain);
		values.put("proxy", proxy);
		values.put("username", authName);
		values.put("data", password);
		values.put("reg_timeout", regTimeout);
		values.put("active", active ? 1 : 0);
		Cursor c = resolver.query(SipProfile.ACCOUNT_URI, new String[] { "_id" }, null, null, null);
		try {
			if (c.moveToFirst()) {
				resolver.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_URI, c.getLong(0)), values, null, null);
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		return ContentUris.parseId(resolver.insert(SipProfile.ACCOUNT_URI, values));
	}

	public SipProfile getAccount(int accId) {
		return SipProfile.getProfileFromDbId(context, accId, DBProvider.ACCOUNT_FULL_PROJECTION);
	}

	public void updateAccount(SipProfile account) {
		ContentValues values = new ContentValues();
		values.put("active", account.active ? 1 : 0);
		values.put("acc_id", account.acc_id);
		values.put("username", account.username);
		values.put("data", account.data);
		resolver.update(ContentUris.withAppendedId(SipProfile.ACCOUNT_URI, account.id), values, null, null);
	}

	public boolean isAccountRegistered(int accId) {
		SipProfile account = getAccount(accId);
		return account != null && account.active;
	}

	public String getAccountDomain(int accId) {
		return getAccount(accId).getDomain();
	}

	public String getAccountUserName(int accId) {
		return getAccount(accId).username;
	}

	public Codec[] getCodecList() {
		return Codec.values();
	}

	/** The stored codec type, or null while none is stored. */
	public String getCodecType() {
		return prefs.getString("codec_type", null);
	}

	public short getCodecPriority(Codec codec, String type, short defaultValue) {
		return (short) prefs.getInt("codec_" + type + "_" + codec.name(), defaultValue);
	}

	public void setCodecPriority(Codec codec, String type, short priority) {
		prefs.edit().putInt("codec_" + type + "_" + codec.name(), priority).commit();
	}

	/** Writes for the current codec type, CODEC_NB while none is stored. */
	public void setCodecPriority(Codec codec, short priority) {
		setCodecPriority(codec, currentCodecType(), priority);
	}

	private String currentCodecType() {
		return getCodecType() == null ? CODEC_NB : getCodecType();
	}

	/** Video calls follow the video codecs: on while H263 or H264 has a priority for the current type. */
	public boolean isVideoCallEnabled() {
		return getCodecPriority(Codec.H263, currentCodecType(), (short) 0) > 0
				|| getCodecPriority(Codec.H264, currentCodecType(), (short) 0) > 0;
	}

	public String getUserAgent() {
		return prefs.getString("user_agent", null);
	}

	public void setUserAgent(String userAgent) {
		config.setPreferenceStringValue("user_agent", userAgent);
	}

	public boolean isSTUNEnabled() {
		return prefs.getBoolean("enable_stun", false);
	}

	public void setSTUNEnabled(boolean enabled) {
		config.setPreferenceBooleanValue("enable_stun", enabled);
	}

	public String getSTUNServer() {
		return prefs.getString("stun_server", null);
	}

	public void setSTUNServer(String server) {
		config.setPreferenceStringValue("stun_server", server);
	}

	/** The ringtone's URI, the system's default ringtone until one is set. */
	public String getRingtone() {
		return prefs.getString("ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString());
	}

	public void setRingtone(String ringtone) {
		config.setPreferenceStringValue("ringtone", ringtone);
	}

	public PreferencesWrapper getConfigService() {
		return config;
	}

	/** Nothing is held open between calls. */
	public void onDestroy() {
	}
}
