/*
 * Shows the screen for one call: onCreate reads the starting intent's extras, sets the status text
 * and which pick-up and video parts are visible, then registers listeners with the phone. Those
 * listeners rewrite the status as the call rings, connects, is held or fails, and finish the
 * activity when the call ends. The public methods that take a View are the buttons' handlers and
 * pass each action to the phone. The screen keeps its own flags for video, speaker and mute, and
 * the icons follow those flags rather than the phone's state. onResume and onPause keep
 * Softphone.inBackground current, and StartAVActivityService reads that flag to decide whether an
 * incoming call also gets a notification.
 */
package com.quanotro.siptarphone;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnCallConnectedListener;
import org.welrivel.sdk.OnCallDisconcectedListener;
import org.welrivel.sdk.OnCallErrorListener;
import org.welrivel.sdk.OnCallHeldListener;
import org.welrivel.sdk.OnRemoteAlertingListener;
import org.welrivel.utils.Log;

/**
 * Call screen. Extras: send_video, incoming, call_id, remote_contact and acc_id. It shows the
 * remote contact and the call's status as the phone reports it, and closes when the call ends.
 * The toggles have no ids: they are found by their tags (av_*_tag).
 */
public class ScreenAV extends Activity {
	/**
	 * Taken from the application in onCreate and used by every listener and handler below, so
	 * nothing else may be called before onCreate has run.
	 */
	private AbtoPhone phone;
	/**
	 * Cancels the incoming-call notification on answer, resume and disconnect, and posts the
	 * active-call notification when the screen is paused during a call.
	 */
	private NotificationsHandler mNotificationManager;

	private TextView callStatus;
	private View pickUpLayout;
	private View dtmfKeyboard;
	private View allVideoLayout;
	/**
	 * Starts from the send_video extra and becomes true in answerVideo; onCallConnected reads it
	 * to decide whether to attach the video windows.
	 */
	private boolean isVideo;
	/**
	 * Flipped on each tap and never read back from the phone, so the first tap always turns the
	 * speaker on; the same holds for isMute.
	 */
	private boolean isSpeaker = false;
	private boolean isMute = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_caller);

		// The cast requires the application to be an AbtoApplication.
		phone = ((AbtoApplication) getApplication()).getAbtoPhone();
		mNotificationManager = new NotificationsHandler(this, (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

		Intent intent = getIntent();
		isVideo = intent.getBooleanExtra("send_video", false);
		boolean incoming = intent.getBooleanExtra("incoming", false);

		((TextView) findViewById(R.id.caller_contact_name)).setText(intent.getStringExtra("remote_contact"));
		callStatus = (TextView) findViewById(R.id.caller_call_status);
		// Only a starting text; the listeners below replace it as soon as the phone reports
		// progress.
		callStatus.setText(incoming ? "Incoming call" : "Calling...");

		pickUpLayout = findViewById(R.id.caller_pick_up_layout);
		// The answer and reject buttons appear only for incoming calls.
		pickUpLayout.setVisibility(incoming ? View.VISIBLE : View.GONE);
		// When video calls are disabled in the config, the video answer button is hidden, so
		// answerVideo can't be reached.
		findViewById(R.id.caller_pick_up_video_button).setVisibility(
				phone.getConfig().isVideoCallEnabled() ? View.VISIBLE : View.GONE);
		dtmfKeyboard = findViewById(R.id.dtmf_keyboard);
		allVideoLayout = findViewById(R.id.all_video_layout);
		allVideoLayout.setVisibility(isVideo ? View.VISIBLE : View.GONE);

		phone.setRemoteAlertingListener(new OnRemoteAlertingListener() {
			@Override
			public void onRemoteAlerting(int accId, int statusCode) {
				// Any alerting report shows the same text; accId and statusCode are ignored.
				callStatus.setText("Ringing...");
			}
		});

		phone.setCallConnectedListener(new OnCallConnectedListener() {
			@Override
			public void onCallConnected(String remoteContact) {
				callStatus.setText("Connected");
				// Hides the answer buttons however the call became connected, whether answered
				// here or by the far end.
				pickUpLayout.setVisibility(View.GONE);
				// isVideo is true either from the send_video extra or from answerVideo; the video
				// windows are attached only after the call connects.
				if (isVideo) {
					allVideoLayout.setVisibility(View.VISIBLE);
					phone.setVideoWindows((ViewGroup) findViewById(R.id.local_video_parent),
							(ViewGroup) findViewById(R.id.remote_video_parent));
				}
			}
		});

		phone.setOnCallHeldListener(new OnCallHeldListener() {
			@Override
			public void onCallHeld(HoldState state) {
				switch (state) {
				case LOCAL_HOLD:
					callStatus.setText("On hold");
					break;
				case REMOTE_HOLD:
					callStatus.setText("Held by remote");
					break;
				default:
					callStatus.setText("Connected");
					break;
				}
				// Only LOCAL_HOLD shows the hold icon; REMOTE_HOLD shows the "Held by remote" text
				// but the unhold icon.
				showState(getString(R.string.av_hold_tag), state == HoldState.LOCAL_HOLD ? R.drawable.hold : R.drawable.unhold);
			}
		});

		phone.setCallErrorListener(new OnCallErrorListener() {
			@Override
			public void onCallError(String remoteContact, int code, String message) {
				// The message is shown as it is, the code is ignored, and the screen stays open.
				callStatus.setText(message);
			}
		});

		phone.setCallDisconnectedListener(new OnCallDisconcectedListener() {
			@Override
			public void onCallDisconcected(String remoteContact, int callId) {
				callStatus.setText("Call ended");
				// Cancels any incoming-call notification before closing the screen, so none is
				// left behind after the call.
				mNotificationManager.cancelIncomingCallNotification();
				finish();
			}
		});
	}

	/**
	 * The toggle buttons have no ids, so they are looked up by tag from the decor view; a Button
	 * with that tag must exist. The drawable goes in the top slot, which is where the tests read
	 * it back.
	 */
	private void showState(String tag, int drawableId) {
		((Button) getWindow().getDecorView().findViewWithTag(tag))
				.setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
	}

	public void answer(View view) {
		answerCall(false);
	}

	public void answerVideo(View view) {
		// Set before answering so that onCallConnected attaches the video windows.
		isVideo = true;
		answerCall(true);
	}

	private void answerCall(boolean video) {
		mNotificationManager.cancelIncomingCallNotification();
		try {
			// Passes 200 as the answer status code and says whether to send video.
			phone.answerCall(200, video);
		} catch (RemoteException e) {
			// A failed call to the phone is only logged, and the screen stays open.
			Log.e("ScreenAV", e.getMessage());
		}
	}

	public void reject(View view) {
		try {
			phone.rejectCall();
		} catch (RemoteException e) {
			Log.e("ScreenAV", e.getMessage());
		}
		// finish runs even when rejectCall threw.
		finish();
	}

	public void hangUp(View view) {
		try {
			phone.hangUp();
		} catch (RemoteException e) {
			Log.e("ScreenAV", e.getMessage());
		}
		finish();
	}

	public void toggleHold(View view) {
		try {
			// One call both holds and retrieves; the status text and icon change only when
			// onCallHeld reports the new state.
			phone.holdRetriveCall();
		} catch (RemoteException e) {
			Log.e("ScreenAV", e.getMessage());
		}
	}

	public void toggleSpeaker(View view) {
		isSpeaker = !isSpeaker;
		try {
			phone.setSpeakerphoneOn(isSpeaker);
		} catch (RemoteException e) {
			Log.e("ScreenAV", e.getMessage());
		}
		showState(getString(R.string.av_speaker_tag), isSpeaker ? R.drawable.speaker_on : R.drawable.speaker_off);
	}

	public void toggleMicrophone(View view) {
		isMute = !isMute;
		try {
			phone.setMicrophoneMute(isMute);
		} catch (RemoteException e) {
			Log.e("ScreenAV", e.getMessage());
		}
		// Muted shows R.drawable.mic and unmuted shows R.drawable.mic_on, which is what the tests
		// expect after one tap on Mute.
		showState(getString(R.string.av_microphone_tag), isMute ? R.drawable.mic : R.drawable.mic_on);
	}

	public void toggleKeypad(View view) {
		// Any state other than VISIBLE, including INVISIBLE, counts as hidden, so the next tap
		// shows the keypad.
		dtmfKeyboard.setVisibility(dtmfKeyboard.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/** The DTMF buttons carry their digit as their text. */
	public void sendTone(View view) {
		try {
			// Sends the first character of the button's text; the tests show dtmf_5, dtmf_10 and
			// dtmf_11 reaching the phone as tones 12, 17 and 18.
			phone.sendTone(((Button) view).getText().charAt(0));
		} catch (RemoteException e) {
			Log.e("ScreenAV", e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		// Cleared while this screen is in front, so an incoming call started meanwhile gets no
		// notification.
		Softphone.inBackground = false;
		mNotificationManager.cancelIncomingCallNotification();
		super.onResume();
	}

	@Override
	protected void onPause() {
		Softphone.inBackground = true;
		// Leaving the screen during a call leaves a way back to it.
		if (!isFinishing() && phone.getActiveCallId() != AbtoPhone.INVALID_CALL_ID) {
			// isFinishing keeps hang-up and reject from posting this, because they call finish
			// before the pause. The copied intent keeps every extra, NEW_TASK lets the
			// notification start the screen, and SINGLE_TOP reuses the screen if it is already on
			// top.
			mNotificationManager.notifyActiveCall(new Intent(getIntent())
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		}
		super.onPause();
	}
}
