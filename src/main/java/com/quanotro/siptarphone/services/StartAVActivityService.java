/*
 * Turns a start request into an opened ScreenAV: all extras are copied into an activity intent and
 * the activity is started in a new task. An incoming call that arrives while
 * Softphone.inBackground is set also gets a notification that carries the same intent. The service
 * stops itself after every request.
 */
package com.quanotro.siptarphone.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quanotro.siptarphone.NotificationsHandler;
import com.quanotro.siptarphone.ScreenAV;
import com.quanotro.siptarphone.Softphone;

/**
 * Opens ScreenAV with the extras that ScreenDialer puts (send_video, incoming, call_id,
 * remote_contact, acc_id), then stops. An incoming call while the app is in the background is
 * also notified.
 */
public class StartAVActivityService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only; binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent av = new Intent(this, ScreenAV.class);
		av.putExtras(intent);
		// A new task is needed because the activity is started from a service context.
		av.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.getBooleanExtra("incoming", false) && Softphone.inBackground) {
			new NotificationsHandler(this, (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.notifyIncomingCall(av);
		}
		startActivity(av);
		// Stopping by startId leaves the service running if a newer start request has already
		// arrived.
		stopSelf(startId);
		// Not restarted after being killed, so a dropped request doesn't reopen the call screen.
		return START_NOT_STICKY;
	}
}
