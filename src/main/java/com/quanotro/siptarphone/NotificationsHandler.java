/*
 * Posts and clears status-bar notifications through the given NotificationManager under three
 * fixed ids. Incoming-call and active-call notices share one id, so posting either replaces the
 * other, and cancelIncomingCallNotification removes whichever is showing. The message and PTT ids
 * are only cancelled here, never posted.
 */
package com.quanotro.siptarphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationsHandler
{
	private Context context;
	private NotificationManager manager;
	
	private static final int MESSAGE_NOTIFICATION_ID = 1111111;
	private static final int PTT_NOTIFICATION_ID 	 = 2222222;
	private final int CALL_NOTIFICATION_ID   		 = 123123123;
	
	public NotificationsHandler(Context context, NotificationManager manager)
	{
		this.context = context;
		this.manager = manager;
	}
	
	
	
	public void cancelTextNotification(){
		manager.cancel(MESSAGE_NOTIFICATION_ID);
	}
	
	public void cancelPTTNotification(){
		manager.cancel(PTT_NOTIFICATION_ID);
	}
	
	/**
	 * Clears both the text-message and PTT notifications, the same as calling the two methods
	 * above.
	 */
	public void cancelMessageNotifications(){
		manager.cancel(MESSAGE_NOTIFICATION_ID);
		manager.cancel(PTT_NOTIFICATION_ID);	
	}
	
	@SuppressWarnings("deprecation")
	public void notifyIncomingCall(Intent action)
	{		
		Notification notification = new Notification();
		// AUTO_CANCEL dismisses the notice when it is tapped. NO_CLEAR keeps a clear-all from
		// removing it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// icon
		notification.icon = android.R.drawable.stat_sys_phone_call;

		// message info
		notification.tickerText = "IncomingCall";
		notification.when = System.currentTimeMillis();

		// notify
		notification.setLatestEventInfo(context, "Incoming Call", "You have a new incoming call", PendingIntent.getActivity(context, 0, action, PendingIntent.FLAG_UPDATE_CURRENT));

		// The PendingIntent built above uses request code 0 with FLAG_UPDATE_CURRENT, so a
		// matching earlier one takes this intent's extras instead of keeping the old ones.
		manager.notify(CALL_NOTIFICATION_ID, notification);
	}
	
	public void cancelIncomingCallNotification()
	{
		manager.cancel(CALL_NOTIFICATION_ID);
	}
	
	/**
	 * Same flags and PendingIntent handling as notifyIncomingCall, but with the app icon instead
	 * of the system call icon.
	 */
	public void notifyActiveCall(Intent action)
	{
		@SuppressWarnings("deprecation")
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// icon
		notification.icon = R.drawable.icon;

		// message info
		notification.tickerText = "ActiveCall";
		notification.when = System.currentTimeMillis();

		// notify
		notification.setLatestEventInfo(context, "Active Call", "One active call", PendingIntent.getActivity(context, 0, action, PendingIntent.FLAG_UPDATE_CURRENT));

		manager.notify(CALL_NOTIFICATION_ID, notification);
	}
}
