// Stand-in for the SIP SDK's application (stubs/sdk): creates the phone and reaches the SDK's database.
package org.welrivel.sdk;

import android.app.Application;
import android.content.ContentProviderClient;

import org.welrivel.db.DBProvider;

public class AbtoApplication extends Application {
	private AbtoPhone abtoPhone;
	private DBProvider provider;

	@Override
	public void onCreate() {
		super.onCreate();
		abtoPhone = AbtoPhone.init(this);
	}

	public AbtoPhone getAbtoPhone() {
		return abtoPhone;
	}

	/** The SDK's DBProvider, as the manifest installs it in this process. */
	public DBProvider getContentProvider() {
		if (provider == null) {
			ContentProviderClient client = getContentResolver().acquireContentProviderClient(DBProvider.AUTHORITY);
			provider = (DBProvider) client.getLocalContentProvider();
			client.close();
		}
		return provider;
	}
}
