// The host's part (stubs/host): what Robolectric, the app's host, lacks, for the tests and the start.
// The app binds its own ABTOSipService (Robolectric binds real services, -Drobolectric.bindRealServices);
// this installs the phone's contacts provider, completes the bind and hands the service over so
// that the far end and the network can be driven through it.
package com.quanotro.siptarphone.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.welrivel.service.ABTOSipService;

public final class Host {
	private Host() {
	}

	public static ABTOSipService start() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		final ABTOSipService[] service = new ABTOSipService[1];
		app.bindService(new Intent(app, ABTOSipService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service[0] = ((ABTOSipService.SipBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		return service[0];
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
