/*
 * Connects an Android app to a background SIP service and turns the service's events into listener
 * callbacks. Construction restarts and binds the service, registering a Messenger backed by
 * mHandler. The service answers by sending Message objects whose what is one of the event codes
 * here. mHandler reads each event's Bundle, updates the shared call and hold flags and the account
 * rows, then calls whichever listener is set. Public call, media, video and messaging methods
 * forward to the bound ISipService and usually do nothing while it is null; message and call-log
 * queries go straight to the app's content provider.
 */
package org.welrivel.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.db.DBProvider;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;
import org.pjsip.pjsua.pjsua;
import org.webrtc.videoengine.ViERenderer;

/**
 * Phone is main class in ABTOPhone SDK. It's used to call methods on the sip service
 * and receive notifications from it.
 */
public class AbtoPhone {
	private static final String THIS_FILE = "AbtoPhone";

	private static Context mContext;
	private static HandlerThread executorThread;

	private ISipService mService = null;
	private OnInitializeListener mInitializeListener = null;
	private OnIncomingCallListener mIncomingCallListener = null;
	private OnCallConnectedListener mCallConnectedListener = null;
	private OnCallDisconcectedListener mCallDisconcectedListener = null;
	private OnCallHeldListener mOnCallHeldListener = null;
	private OnRegistrationListener mRegistrationListener = null;
	private OnTextMessageListener mInMessageListener = null;
	private OnNetworkEventListener mNetworkEventListener = null;
	private OnPlayFinishedListener mPlayFinishedListener = null;
	private OnRemoteAlertingListener mRemoteAlertingListener = null;
	private OnCallErrorListener mCallErrorListener = null;
	private OnToneReceiveListener mToneReceiveListener = null;
	private OnCallLogAddedListener mCallLogAddedListener = null;

	private AbtoPhoneCfg mCfg = null;

	// INTERNAL FLAGS
	private boolean isLocalHold = false;
	/**
	 * True from a LOCAL_HOLD or REMOTE_HOLD media event until a later non-hold event. It lets
	 * ON_MEDIA_STATE report an unhold only once, on the change from held.
	 */
	private boolean isHold = false;
	private boolean isRecording = false;
	private boolean isLocalHangUp = false;
	/**
	 * Id of the call this phone tracks. SET_CALL_ID sets it and a DISCONNECTED event for the same
	 * id resets it, so every per-call method acts on this call.
	 */
	private int callId = INVALID_CALL_ID;
	private boolean registrationSent = false;
	/**
	 * Kept after setVideoWindows so refreshVideoView can attach the same local preview and remote
	 * views to the service again.
	 */
	private SurfaceView capturer;
	private SurfaceView renderer;
	private ViewGroup capturerParent;
	private ViewGroup rendererParent;
	/**
	 * Registered by init, unregistered by destroy.
	 */
	private CallLogReceiver callLogReceiver;
	/**
	 * Registered by init for device shutdown broadcasts and unregistered by destroy.
	 */
	private ShutdownReceiver shutdownReceiver;

	// Event codes
	public static final int ON_INITIALIZE = 8;
	/**
	 * The integer event codes that follow are the msg.what values mHandler switches on; the
	 * service must send the same numbers.
	 */
	public static final int ON_SIP_RESTARTED = 9;
	public static final int ON_NETWORK_EVENT = 10;
	public static final int ON_PAGER = 7;
	public static final int ON_REGISTRATION_FAILED = 6;
	public static final int ON_UNREGISTERED = 5;
	public static final int ON_REGISTERED = 4;
	public static final int ON_MEDIA_STATE = 3;
	public static final int DISCONNECTED = 2;
	public static final int CONFIRMED = 1;
	public static final int INCOMING = 0;

	public static final int ON_PLAY_FINISHED = 11;
	public static final int ON_REMOTE_ALLERTING = 12;
	public static final int ON_CALL_ERROR = 13;
	public static final int ON_DTMF_RECEIVED = 14;
	public static final int SET_CALL_ID = 15;

	public static final String NETWORK_CONNECTED = "is_connected";
	public static final String NETWORK_TYPE = "network_type";

	public static final String ACCOUNT_ID = "acc_id";
	public static final String CALL_ID = "call_id";
	public static final String CALL_LOG_ID = "call_log_id";
	public static final String REMOTE_CONTACT = "remote_contact";
	public static final String HOLD_STATUS = "is_held";
	public static final String MESSAGE = "message";
	public static final String CODE = "code";
	public static final String STATUS_CODE = "status_code";
	public static final String STATUS_TEXT = "status_text";

	/**
	 * Same key as STATUS_TEXT, so an expiry value and a status text written to one Bundle
	 * overwrite each other.
	 */
	public static final String EXPIRES = STATUS_TEXT;

	public static final String DTMF_TONE = "tone_digit";

	/**
	 * Group 1 is an optional quoted display name, group 2 the scheme (sip, sips or tel), group 3
	 * the user and group 4 the host. For "Bob" <sip:100@host> the groups are Bob, sip, 100 and
	 * host; angle brackets and quotes are optional.
	 */
	public static final String DESTINATION_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$";

	public static final String ACTION_REFRESH_CAPTURE = "org.welrivel.action.ACTION_REFRESH_CAPTURE";
	public static final String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";
	public static final String ACTION_SHUT_DOWN = "org.welrivel.action.ACTION_SHUT_DOWN";

	public static final int INVALID_CALL_ID = -1;

	// This is a handler that will manage events call backs
	private Handler mHandler = new Handler() {
		// The Handler is built with no Looper, so it uses the thread that constructed AbtoPhone,
		// normally the main thread. Every service event and listener call runs there one at a
		// time, and the constructor's service restart is posted to the same queue.
		@Override
		public void handleMessage(Message msg) {
			int event = msg.what;
			switch (event) {
			case ON_INITIALIZE: {
				OnInitializeListener.InitializeState state = OnInitializeListener.InitializeState.valueOf(msg.getData()
						.getInt("init_state"));
				if (mInitializeListener != null && state != null) {
					String init_message = msg.getData().getString(MESSAGE);
					mInitializeListener.onInitializeState(state, init_message);
				}

				// register if account is active and network is online
				int acId = (int) getCurrentAccountId();
				SipProfile currentAccount = getConfig().getAccount(acId);
				// Auto-registration happens only after a successful start, and only if the first
				// stored account is marked active and mobile or Wi-Fi is connected. register
				// itself skips the call while an earlier request is still unanswered.
				if (state == OnInitializeListener.InitializeState.SUCCESS) {
					if (currentAccount != null && currentAccount.active && isNetworkOnline()) {
						try {
							register();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			case ON_NETWORK_EVENT:
				if (mNetworkEventListener != null) {
					String networkType = msg.getData().getString(NETWORK_TYPE);
					boolean isConnected = msg.getData().getBoolean(NETWORK_CONNECTED);
					mNetworkEventListener.onNetworkStateChanged(isConnected, networkType);
				}
				break;
			case INCOMING:
				Log.d(THIS_FILE, "Incoming Call");
				if (mIncomingCallListener != null) {
					String remoteContact = msg.getData().getString(REMOTE_CONTACT);
					int accId = (int) msg.getData().getLong(ACCOUNT_ID);
					Log.d(THIS_FILE, "Incoming Call notify sent");
					mIncomingCallListener.OnIncomingCall(remoteContact, accId);
				}
				break;
			case CONFIRMED:
				Log.d(THIS_FILE, "Call connected");
				if (mCallConnectedListener != null) {
					String remoteContact = msg.getData().getString(REMOTE_CONTACT);
					mCallConnectedListener.onCallConnected(remoteContact);
					Log.d(THIS_FILE, "Call connected listener sent");
				}
				break;
			case DISCONNECTED: {
				// The call log id and call id are read before the listener check because the flag
				// reset below needs them even when no listener is set.
				int callLogid = msg.getData().getInt(CALL_LOG_ID);
				int disconnectCallId = msg.getData().getInt(CALL_ID);
				if (mCallDisconcectedListener != null) {
					String remoteContact = msg.getData().getString(REMOTE_CONTACT);
					mCallDisconcectedListener.onCallDisconcected(remoteContact, disconnectCallId);
				}
				// Passing nulls detaches both video views from the service once the call has
				// ended.
				setVideoWindows(null, null);
				Log.d(THIS_FILE, "callId = " + callId);
				Log.d(THIS_FILE, "disconnectCallId = " + disconnectCallId);
				// Only the tracked call clears the state. A second call ending must not reset the
				// flags or callId of the call still in use.
				if (callId == disconnectCallId) {
					// isLocalHangUp is set by hangUp, so a hang-up from this side stores
					// is_local_hangup=1 in the matching call log row; a remote hang-up leaves that
					// row unchanged.
					if (isLocalHangUp) {
						// save local hang up state
						ContentValues cv = new ContentValues();
						cv.put("is_local_hangup", isLocalHangUp ? 1 : 0);
						((AbtoApplication) mContext.getApplicationContext()).getContentProvider()
								.update(SipManager.CALLLOG_URI, cv, "_id=?",
										new String[] { callLogid + "" });
						isLocalHangUp = false;
					}
					Log.d(THIS_FILE, "hold receted");
					isLocalHold = false;
					isHold = false;
					callId = INVALID_CALL_ID;
				}
				break;
			}
			case ON_MEDIA_STATE: {
				int held = msg.getData().getInt(HOLD_STATUS);
				// isLocalHold records whether this side held the call, and holdRetriveCall uses it
				// to choose between hold and re-invite.
				isLocalHold = (held == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue());
				Log.d(THIS_FILE, "Media State: " + OnCallHeldListener.HoldState.getByValue(held).toString());
				// Video views are re-attached when media becomes active again, but only if a
				// preview was set up through setVideoWindows.
				if (held == OnCallHeldListener.HoldState.ACTIVE.getValue() && capturer != null
						&& capturerParent != null) {
					refreshVideoView();
				}

				// Each hold event calls the listener, even repeated ones. An active event calls it
				// only when isHold was true, so one unhold is reported per hold.
				if (held == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue()
						|| held == OnCallHeldListener.HoldState.REMOTE_HOLD.getValue()) {
					isHold = true;
					if (mOnCallHeldListener != null) {
						mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(held));
					}
				} else {
					if (isHold) {
						Log.d(THIS_FILE, "unhold");
						isHold = false;
						if (mOnCallHeldListener != null) {
							mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(held));
						}
					}
				}

				break;
			}
			case ON_REGISTERED: {
				// Any registration result clears registrationSent, so register and unregister can
				// send again.
				registrationSent = false;
				int accId = msg.getData().getInt(ACCOUNT_ID);
				SipProfile acc = getConfig().getAccount(accId);
				if (acc != null) {
					acc.active = true;
					getConfig().updateAccount(acc);
				}
				// The account is marked online in presence after its active flag is saved. A
				// remote failure is printed and does not stop the listener call.
				try {
					mService.setPresence(SipManager.PresenceStatus.ONLINE.ordinal(), "I am Online",
							accId);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				if (mRegistrationListener != null) {
					mRegistrationListener.onRegistered(accId);
				}
				break;
			}
			case ON_UNREGISTERED: {
				// The account row is marked inactive so the next successful start does not
				// register it automatically.
				registrationSent = false;
				int accountId = msg.getData().getInt(ACCOUNT_ID);
				SipProfile account = getConfig().getAccount(accountId);
				if (account != null) {
					account.active = false;
					getConfig().updateAccount(account);
				}
				try {
					mService.setPresence(SipManager.PresenceStatus.OFFLINE.ordinal(), "I am offline",
							accountId);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}

				if (mRegistrationListener != null) {
					mRegistrationListener.onUnRegistered(accountId);
				}
				break;
			}
			case ON_REGISTRATION_FAILED: {
				// A failed registration only clears the pending flag; the account's active flag
				// stays as it was.
				registrationSent = false;
				if (mRegistrationListener != null) {
					int accID = msg.getData().getInt(ACCOUNT_ID);
					int statusCode = msg.getData().getInt(STATUS_CODE);
					String statusText = msg.getData().getString(STATUS_TEXT);
					mRegistrationListener.onRegistrationFailed(accID, statusCode, statusText);
				}
				break;
			}
			case ON_PAGER:
				if (mInMessageListener != null) {
					String message = msg.getData().getString(MESSAGE);
					String sender = msg.getData().getString(REMOTE_CONTACT);
					String receiver = msg.getData().getString(ACCOUNT_ID);
					mInMessageListener.onTextMessageReceived(message, sender, receiver);
				}
				break;
			case ON_PLAY_FINISHED:
				if (mPlayFinishedListener != null) {
					mPlayFinishedListener.onPlayFinished();
				}
				break;
			case ON_REMOTE_ALLERTING:
				if (mRemoteAlertingListener != null) {
					int accid = msg.getData().getInt(ACCOUNT_ID);
					int statusCode = msg.getData().getInt(STATUS_CODE);
					// An account id of -1 falls back to the first stored account, as found by
					// getCurrentAccountId.
					if (accid == INVALID_CALL_ID) {
						accid = (int) getCurrentAccountId();
					}
					mRemoteAlertingListener.onRemoteAlerting(accid, statusCode);
				}
				break;
			case ON_CALL_ERROR:
				if (mCallErrorListener != null) {
					String remoteContact = msg.getData().getString(REMOTE_CONTACT);
					String message = msg.getData().getString(MESSAGE);
					int code = msg.getData().getInt(CODE);
					mCallErrorListener.onCallError(remoteContact, code, message);
				}
				break;
			case ON_DTMF_RECEIVED:
				if (mToneReceiveListener != null) {
					int tone = msg.getData().getInt(DTMF_TONE);
					// The tone arrives as an int and is cast to a char, so the service has to send
					// the character code of the digit.
					mToneReceiveListener.onToneReceived((char) tone);
				}
				break;
			case SET_CALL_ID:
				// A message without CALL_ID sets INVALID_CALL_ID, which leaves this phone with no
				// tracked call.
				callId = msg.getData().getInt(CALL_ID, INVALID_CALL_ID);
				Log.d(THIS_FILE, "call Id = " + callId);
				break;
			default:
				Log.w(THIS_FILE, "Unknown event type");
				break;
			}
		}
	};
	private final Messenger mMessenger = new Messenger(mHandler);
	/**
	 * Both init's bind and the constructor's bind use this connection. On connect, the phone's
	 * Messenger is registered with the service again.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// inited is true on the first connection and again after onServiceDisconnected clears
			// mService, so ON_INITIALIZE SUCCESS is re-sent after each reconnect.
			boolean inited = (mService == null);
			mService = ISipService.Stub.asInterface(service);
			setServiceMessenger();
			if (inited) {
				try {
					// If the service is not created yet nothing is sent here, and the initialize
					// state has to come from the service itself.
					if (mService.isCreated()) {
						Bundle data = new Bundle();
						data.putInt("init_state",
								OnInitializeListener.InitializeState.SUCCESS.getValue());
						data.putString(MESSAGE, "Initialization success");
						Message msg = Message.obtain();
						msg.what = ON_INITIALIZE;
						msg.getData().putAll(data);
						try {
							// The message is copied and sent to this phone's own Messenger, so the
							// SUCCESS event goes through mHandler like any service event.
							mMessenger.send(Message.obtain(msg));
						} catch (RemoteException e1) {
							Log.w(getClass().getName(), "Exception sending message", e1);
						} catch (RuntimeException e2) {
							Log.w(getClass().getName(), "Exception Message.obtain", e2);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			Log.d(THIS_FILE, "service connected");
		}

		public void onServiceDisconnected(ComponentName className) {
			// mService becomes null, and from then on most calls that check it do nothing until
			// the service reconnects.
			mService = null;
			Log.d(THIS_FILE, "service disconnected");
		}
	};
	private Handler demoTask = new Handler();
	/**
	 * Hangs up the active call when posted; a remote failure is only printed.
	 */
	private Runnable demoRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				hangUp();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Private; instances come from init, which also registers the broadcast receivers. mContext is
	 * static, so the latest instance's context is used everywhere.
	 */
	private AbtoPhone(Context context) {
		mContext = context;
		mCfg = new AbtoPhoneCfg(context);
		// restart the sip service with this phone's messenger and bind to it
		Runnable runner = new Runnable() {

			@Override
			public void run() {
				// The messenger goes in as an extra so the restarted service can reach this phone
				// from its first start, before the bind completes.
				Intent sipServiceIntent = new Intent(mContext, ABTOSipService.class);
				sipServiceIntent.putExtra("EXTRA_MESSENGER", mMessenger);
				// Stopping before starting makes the service start again with this phone's
				// messenger instead of carrying on in an older state.
				mContext.stopService(sipServiceIntent);
				mContext.startService(sipServiceIntent);
				mContext.bindService(sipServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
			}

		};
		// Posted instead of run directly, so the restart happens once control returns to the
		// constructing thread's looper.
		mHandler.post(runner);
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Called by initializator
	 * 
	 * @param ctx
	 *            - Context for dependences
	 * @return instance of AbtoPhone class
	 */
	static AbtoPhone init(Context ctx) {
		// Logging is set up before anything else, so the constructor and binding can already log.
		Log.init(ctx);
		AbtoPhone abtoPhone = new AbtoPhone(ctx);
		// Binds at once without asking for SIP to start. The posted runnable later restarts and
		// binds the service again.
		abtoPhone.bindToService(false);

		// Call-log broadcasts are forwarded to mCallLogAddedListener for as long as the receiver
		// stays registered.
		abtoPhone.callLogReceiver = new CallLogReceiver(abtoPhone);
		IntentFilter receiverFilter = new IntentFilter(ACTION_CALL_LOG_ADDED);
		mContext.registerReceiver(abtoPhone.callLogReceiver, receiverFilter);

		// Both the standard shutdown action and the quick-boot power-off action lead
		// ShutdownReceiver to unregister and tear down.
		IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		shutdownFilter.addAction(ShutdownReceiver.ACTION_QUICKBOOT_POWEROFF);
		abtoPhone.shutdownReceiver = new ShutdownReceiver(abtoPhone);
		mContext.registerReceiver(abtoPhone.shutdownReceiver, shutdownFilter);

		return abtoPhone;
	}

	/**
	 * Bind to service
	 * 
	 * @param startSip
	 *            - if sip service should be started
	 */
	private void bindToService(boolean startSip) {
		// The startSip extra tells the service whether to start the SIP stack when it is bound.
		Intent sipServiceIntent = new Intent(mContext, ABTOSipService.class);
		sipServiceIntent.putExtra("startSip", startSip);
		mContext.bindService(sipServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Registers this phone's Messenger with the bound service through an intent, so events from
	 * the service reach mHandler.
	 */
	private void setServiceMessenger() {
		if (mService != null) {
			Intent intent = new Intent("org.welrivel.action.SET_MESSENGER");
			intent.putExtra("EXTRA_MESSENGER", mMessenger);
			try {
				mService.addMessenger(intent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The same AbtoPhoneCfg is created in the constructor and used for account lookups and updates
	 * and for the video-enabled check.
	 */
	public AbtoPhoneCfg getConfig() {
		return mCfg;
	}

	/**
	 * Used for set listener, that will receive notification about initialize
	 * state
	 * 
	 * @param l
	 *            - implementation of listener
	 */
	public void setInitializeListener(OnInitializeListener l) {
		mInitializeListener = l;
	}

	/**
	 * Set listener, that will receive registration state notifications
	 * 
	 * @param l
	 *            - implementation of OnRegistrationListener
	 */
	public void setRegistrationStateListener(OnRegistrationListener l) {
		mRegistrationListener = l;
	}

	/**
	 * Sets listener that will receive notifications about incoming calls
	 * 
	 * @param l
	 *            - implementation of OnIncomingCallListener
	 */
	public void setIncomingCallListener(
			OnIncomingCallListener l) {
		mIncomingCallListener = l;
	}

	/**
	 * Sets listener that will receive notifications about call connecting
	 * 
	 * @param l
	 *            - implementation of OnCallConnectedListener
	 */
	public void setCallConnectedListener(OnCallConnectedListener l) {
		mCallConnectedListener = l;
	}

	public void setCallDisconnectedListener(OnCallDisconcectedListener l) {
		mCallDisconcectedListener = l;
	}

	/**
	 * Sets listener that will take notifications about call holding
	 * 
	 * @param l
	 *            - implementation of OnCallHeldListener
	 */
	public void setOnCallHeldListener(OnCallHeldListener l) {
		mOnCallHeldListener = l;
	}

	/**
	 * Set listener, that will received messages from remote side
	 * 
	 * @param l
	 *            - implementation of OnTextMessageListener
	 */
	public void setInMessageListener(OnTextMessageListener l) {
		mInMessageListener = l;
	}

	/**
	 * Set network connect state listener
	 * 
	 * @param l
	 *            - implementation of OnNetworkEventListener
	 */
	public void setNetworkEventListener(OnNetworkEventListener l) {
		mNetworkEventListener = l;
	}

	/**
	 * Set play finish state listener
	 * 
	 * @param l
	 *            - implementation of OnPlayFinishedListener
	 */
	public void setPlayFinishedListener(OnPlayFinishedListener l) {
		mPlayFinishedListener = l;
	}

	/**
	 * Set call error listener
	 * 
	 * @param l
	 *            - implementation of OnCallErrorListener
	 */
	public void setCallErrorListener(OnCallErrorListener l) {
		mCallErrorListener = l;
	}

	/**
	 * Set remote alerting listener
	 * 
	 * @param l
	 *            - implementation of OnRemoteAlertingListener
	 */
	public void setRemoteAlertingListener(OnRemoteAlertingListener l) {
		mRemoteAlertingListener = l;
	}

	/**
	 * Set phone's listener for receive tone event
	 * 
	 * @param l
	 *            - implementation of OnToneReceiveListener
	 */
	public void setToneReceiveListener(OnToneReceiveListener l) {
		mToneReceiveListener = l;
	}

	/**
	 * Set call log added listener
	 * 
	 * @param l
	 *            - implementation of OnCallLogAddedListener
	 */
	public void setCallLogAddedListener(OnCallLogAddedListener l) {
		mCallLogAddedListener = l;
	}

	/**
	 * Check sip service status
	 * 
	 * @return true if the service is bound and created
	 */
	public boolean isActive() {
		// True only when the service is bound and says it is created; a remote failure gives
		// false.
		return isCreated();
	}

	/**
	 * Initializes sip service
	 */

	public void initialize() {
		// Restarts the SIP stack if the service is already bound, then binds with startSip true
		// and clears the quit flag that ShutdownReceiver sets.
		Log.d(THIS_FILE, "Start init");
		if (mService != null || mConnection == null) {
			restartSip();
		}
		bindToService(true);
		PreferencesWrapper prefWr = new PreferencesWrapper(mContext);
		// The flag is set back to false so a restart after a shutdown is not treated as a quit.
		prefWr.setPreferenceBooleanValue("has_been_quit", false);
	}

	/**
	 * Does nothing while the service is unbound. The call id is not tracked here; it arrives later
	 * through SET_CALL_ID.
	 */
	public void startCall(String number, int accId) throws RemoteException {
		if (mService != null) {
			mService.makeCall(number, accId);
		}
	}

	private boolean isCreated() {
		boolean result = false;
		try {
			Log.d(THIS_FILE, "Service " + ((mService != null) ? "not" : "is") + " null");
			// Both conditions are needed; the && stops a remote call on a null service.
			result = (mService != null && mService.isCreated());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * With video calls disabled this returns without calling; it neither falls back to audio nor
	 * reports an error.
	 */
	public void startVideoCall(String destination, int accId) throws RemoteException {
		if (mService != null && getConfig().isVideoCallEnabled()) {
			Bundle options = new Bundle();
			options.putBoolean("opt_call_video", true);
			mService.makeCallWithOptions(destination, accId, options);
		}
	}

	/**
	 * Needs a bound service and a tracked call; otherwise it does nothing.
	 */
	public void hangUp() throws RemoteException {
		if (mService != null && getActiveCallId() != INVALID_CALL_ID) {
			// Recording, playback, speaker and mute are reset before the hangup so the next call
			// does not start with them.
			stopRecording();
			stopPlayback();
			setSpeakerphoneOn(false);
			setMicrophoneMute(false);
			mService.hangup(getActiveCallId(), 0);
			// The DISCONNECTED case reads this flag to mark the call log row as hung up locally,
			// then clears it.
			isLocalHangUp = true;
		}
	}

	public void setBluetoothOn(boolean on) throws RemoteException {
		if (mService != null) {
			mService.setBluetoothOn(on);
		}
	}

	public boolean isBluetoothConnected() throws RemoteException {
		// Reads Bluetooth SCO state from the service's current media state; false while the
		// service is unbound.
		return (mService != null) ? mService.getCurrentMediaState().isBluetoothScoOn : false;
	}

	public void answerCall(int code, boolean video) throws RemoteException {
		if (mService != null) {
			// Answers with video only when the caller asks for it and video calls are enabled in
			// the config.
			mService.answer(getActiveCallId(), code, video && getConfig().isVideoCallEnabled());
		}
	}

	/**
	 * Ends the tracked call with a status code instead of answering it.
	 */
	public void rejectCall() throws RemoteException {
		// 486 Busy Here
		mService.hangup(getActiveCallId(), 486);
	}

	/**
	 * Toggles hold on the tracked call. If this side did not hold it, a hold is sent; otherwise a
	 * re-invite retrieves it and the local-hold flag is cleared at once.
	 */
	public void holdRetriveCall() throws RemoteException {
		if (mService != null) {
			if (!isLocalHold) {
				mService.hold(getActiveCallId());
			} else {
				mService.reinvite(getActiveCallId(), true);
				isLocalHold = false;
			}
		}
	}

	/**
	 * Online means the mobile network is connected or, failing that, Wi-Fi is. Any exception, such
	 * as a missing connectivity service, gives false.
	 */
	private boolean isNetworkOnline() {
		boolean status = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
					status = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * way is sent as its value: 1 local, 2 remote, 3 both.
	 */
	public void playFile(String pathToFile, PlayFileWay way) throws RemoteException {
		if (mService != null) {
			mService.playWaveFile(pathToFile, getActiveCallId(), way.getValue());
		}
	}

	public void stopPlayback() throws RemoteException {
		if (mService != null) {
			mService.stopWaveFile(getActiveCallId());
		}
	}

	/**
	 * isRecording stops a second start; stopRecording clears it, and so does hangUp through
	 * stopRecording.
	 */
	public void startRecording(String pathToFile) throws RemoteException {
		if (mService != null && !isRecording) {
			mService.startRecording(getActiveCallId(), pathToFile);
			isRecording = true;
		}
	}

	public void stopRecording() throws RemoteException {
		if (mService != null && isRecording) {
			mService.stopRecording(getActiveCallId());
			isRecording = false;
		}
	}

	public void sendTextMessage(long accountId, String message, String receiver)
			throws RemoteException {
		if (mService != null) {
			mService.sendMessage(message, receiver, accountId);
		}
	}

	/**
	 * Sends the raw tone value on the tracked call; the char overload below maps keypad characters
	 * to these values.
	 */
	public void sendTone(int tone) throws RemoteException {
		if (mService != null) {
			mService.sendDtmf(getActiveCallId(), tone);
		}
	}

	/**
	 * Maps keypad characters to tone values. '0' becomes 7, each later digit is one higher up to
	 * '9' as 16, '*' is 17 and '#' is 18. Any other character sends nothing.
	 */
	public void sendTone(char tone) throws RemoteException {
		switch (tone) {
		case '0':
			sendTone(7);
			break;
		case '1':
			sendTone(8);
			break;
		case '2':
			sendTone(9);
			break;
		case '3':
			sendTone(10);
			break;
		case '4':
			sendTone(11);
			break;
		case '5':
			sendTone(12);
			break;
		case '6':
			sendTone(13);
			break;
		case '7':
			sendTone(14);
			break;
		case '8':
			sendTone(15);
			break;
		case '9':
			sendTone(16);
			break;
		case '*':
			sendTone(17);
			break;
		case '#':
			sendTone(18);
			break;

		default:
			break;
		}
	}

	/**
	 * Adds all accounts to the service. registrationSent makes repeat calls wait until mHandler
	 * gets a registration, unregistration or failure event.
	 */
	public void register() throws RemoteException {
		if (mService != null && !registrationSent) {
			mService.addAllAccounts();
			registrationSent = true;
		}
	}

	public void unregister() throws RemoteException {
		// Uses the same registrationSent flag as register, so while any request waits for its
		// result, an unregister is skipped too.
		if (mService != null && !registrationSent) {
			mService.removeAllAccounts();
			registrationSent = true;
		}
	}

	public void setSpeakerphoneOn(boolean isOn) throws RemoteException {
		if (mService != null) {
			mService.setSpeakerphoneOn(isOn);
		}
	}

	public void setMicrophoneMute(boolean on) throws RemoteException {
		if (mService != null) {
			mService.setMicrophoneMute(on);
		}
	}

	/**
	 * Stops, then starts, the SIP stack in the service; the service has to be bound, because
	 * mService is not checked here.
	 */
	public void restartSip() {
		try {
			mService.sipStop();
			mService.sipStart();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the service, unbinds and unregisters both receivers that init registered. A second
	 * call makes unregisterReceiver throw for a receiver no longer registered.
	 */
	public void destroy() throws RemoteException {
		mService.forceStopService();
		mContext.unbindService(mConnection);
		mContext.unregisterReceiver(callLogReceiver);
		mContext.unregisterReceiver(shutdownReceiver);
		mCfg.onDestroy();
	}

	/**
	 * While the service is unbound this gives -1. Once it is bound it gives the tracked callId
	 * whether or not a live session matches, so the loop only returns earlier.
	 */
	public int getActiveCallId() {
		if (mService == null) {
			return INVALID_CALL_ID;
		} else {
			try {
				SipCallSession[] calls = mService.getCalls();
				for (SipCallSession existCall : calls) {
					if (!existCall.isAfterEnded()) {
						if (existCall.getCallId() == callId) {
							return callId;
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return callId;
		}
	}

	/**
	 * Gives callId only when the service lists an ongoing session with that id, otherwise -1.
	 */
	public int getActiveCallIdInProgress() {
		int result = INVALID_CALL_ID;
		if (mService != null) {
			try {
				SipCallSession[] calls = mService.getCalls();
				for (SipCallSession existCall : calls) {
					if (existCall.isOngoing()) {
						if (existCall.getCallId() == callId) {
							return callId;
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Gives callId only while its session is not yet confirmed, for example while ringing,
	 * otherwise -1.
	 */
	public int getBeforeConfirmedCallId() {
		int result = INVALID_CALL_ID;
		if (mService != null) {
			try {
				SipCallSession[] calls = mService.getCalls();
				for (SipCallSession existCall : calls) {
					if (existCall.isBeforeConfirmed()) {
						if (existCall.getCallId() == callId) {
							return callId;
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Re-invites the tracked call; the service has to be bound.
	 */
	public void reinvite() {
		try {
			mService.reinvite(getActiveCallId(), true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives callId only when its session has already ended, otherwise -1.
	 */
	public int getAfterEndedCallId() {
		int result = INVALID_CALL_ID;
		if (mService != null) {
			try {
				SipCallSession[] calls = mService.getCalls();
				for (SipCallSession existCall : calls) {
					if (existCall.isAfterEnded()) {
						if (existCall.getCallId() == callId) {
							return callId;
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The current account is the first row the account query returns. With no rows or an error the
	 * result is -1.
	 */
	public long getCurrentAccountId() {
		Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(
				SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				SipProfile acc = new SipProfile(c);
				// The cursor is closed in finally even when this returns early.
				return acc.id;
			}
		} catch (Exception e) {
			Log.e("Login Screen", "Error on looping over sip profiles", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * The sip:user@host of a destination that DESTINATION_PATTERN accepts, with or without angle
	 * brackets and display name; any other string without its first and last character.
	 */
	private static String contactOf(String destination) {
		Matcher m = Pattern.compile(DESTINATION_PATTERN).matcher(destination);
		return m.matches() ? m.group(2) + ":" + m.group(3) + "@" + m.group(4)
				: destination.substring(1, destination.length() - 1);
	}

	public List<SipMessage> getAllMessages(String sender) {
		List<SipMessage> messages = new LinkedList<SipMessage>();
		// LIKE with arguments that contain no wildcards matches whole values, but a % or _ inside
		// sender acts as a wildcard.
		String selection = "sender LIKE ? OR full_sender LIKE ? OR contact LIKE ?";
		// The third argument is the sender's contact, so "<sip:100@host>" matches contact
		// "sip:100@host". Any other sender must be at least two characters long, or substring
		// throws.
		String[] selectionArgs = new String[] { sender, sender,
				contactOf(sender) };
		Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(
				SipMessage.MESSAGE_URI, null, selection, selectionArgs, null);
		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					SipMessage m = new SipMessage(c);
					messages.add(m);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("Login Screen", "Error on getting messages", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return messages;
	}

	/**
	 * Returns the conversation between two parties, with rows in the order the provider gives.
	 */
	public List<SipMessage> getAllMessages(String sender, String receiver) {
		List<SipMessage> messages = new LinkedList<SipMessage>();
		String selection = "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )";
		// The clause is repeated with the roles swapped, so messages in both directions are
		// returned. Argument order: sender, sender, receiver's contact, then receiver, receiver,
		// sender's contact.
		selection = selection + " OR " + selection;
		String[] args = new String[] {
				sender, sender, contactOf(receiver),
				receiver, receiver, contactOf(sender)
		};
		Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(
				SipMessage.MESSAGE_URI, null, selection, args, null);
		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					SipMessage m = new SipMessage(c);
					messages.add(m);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Log.e("Login Screen", "Error on getting messages", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return messages;
	}

	public List<SipMessage> getUnreadedMessages(String to) {
		List<SipMessage> messages = new LinkedList<SipMessage>();
		// Only destinations matching DESTINATION_PATTERN are queried. A non-matching string
		// returns an empty list. For "<sip:100@host>", "sip:100@host" or "Bob" <sip:100@host> the
		// contact searched is "sip:100@host".
		if (Pattern.matches(DESTINATION_PATTERN, to)) {
			// Only unread rows, read=0, for the contact are returned; setMessageRead is what
			// changes that flag.
			String selection = "contact LIKE ? AND read=0";
			String[] args = new String[] { contactOf(to) };
			Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider()
					.query(SipMessage.MESSAGE_URI, null, selection, args, null);
			try {
				if (c != null && c.getCount() > 0) {
					Log.d("AbtoPhone.getUnreadMessages", "found " + c.getCount()
							+ " unread messages");
					c.moveToFirst();
					do {
						SipMessage m = new SipMessage(c);
						messages.add(m);
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "Error on getting messages", e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return messages;
	}

	public void setMessageRead(SipMessage message, boolean read) {
		if (message != null) {
			ContentValues vals = new ContentValues();
			vals.put("read", (read ? 1 : 0));
			// A row is found by its full sender, receiver and date together, so any rows sharing
			// all three get the same read value.
			String where = String.format("%1$s=? AND %2$s=? AND %3$s=?", "full_sender",
					"receiver", "date");
			String[] selectionArgs = new String[] { message.getFullFrom(), message.getTo(),
					message.getDate() + "" };
			((AbtoApplication) mContext.getApplicationContext()).getContentProvider().update(
					SipMessage.MESSAGE_URI, vals, where, selectionArgs);
		}
	}

	/**
	 * Reads call logs for the current account's acc_id. A limit of 0 or less returns every row;
	 * for example, a limit of 3 over 5 rows stops after the third row.
	 */
	public List<CallLog> getCallLog(int limit) {
		List<CallLog> calls = new LinkedList<CallLog>();
		ContentValues values = new ContentValues();
		SipProfile acc = SipProfile.getProfileFromDbId(mContext, getCurrentAccountId(),
				DBProvider.ACCOUNT_FULL_PROJECTION);
		Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(
				SipManager.CALLLOG_URI, null, "account_id LIKE ?",
				new String[] { acc.acc_id }, null);

		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				int count = 0;
				// The loop condition calls moveToNext before checking the count, so the limit only
				// cuts off rows after the one just added.
				do {
					DatabaseUtils.cursorRowToContentValues(c, values);
					CallLog s = new CallLog(values);
					calls.add(s);
					count++;
				} while (c.moveToNext() && (limit <= 0 || count < limit));
			}
		} catch (Exception e) {
			Log.e("getCallLog", "Error on getting recent calls", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return calls;
	}

	/**
	 * Returns null when no row has the id or reading fails.
	 */
	public CallLog getCallLogById(long id) {
		Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(
				ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, id), null, null, null,
				null);
		ContentValues values = new ContentValues();
		CallLog log = null;
		try {
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				DatabaseUtils.cursorRowToContentValues(c, values);
				log = new CallLog(values);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "Something went wrong while retrieving the call log", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return log;
	}

	/**
	 * Deletes a single row by appending the id to the call-log base URI.
	 */
	public void removeCallLog(long id) {
		((AbtoApplication) mContext.getApplicationContext()).getContentProvider().delete(
				ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, id), null, null);
	}

	/**
	 * Deletes every call log row, for every account.
	 */
	public void removeAllCallLogs() {
		((AbtoApplication) mContext.getApplicationContext()).getContentProvider().delete(
				SipManager.CALLLOG_URI, null, null);
	}

	/**
	 * Works only when video calls are enabled. A non-null parent has all its child views replaced
	 * by a new renderer view. Null detaches that side. The preview uses INVALID_CALL_ID because it is
	 * not tied to a call.
	 */
	public void setVideoWindows(ViewGroup capturerParent, ViewGroup rendererParent) {
		if (getConfig().isVideoCallEnabled()) {
			this.capturerParent = capturerParent;
			this.rendererParent = rendererParent;
			if (capturerParent != null) {
				capturer = ViERenderer.CreateLocalRenderer(mContext);
				capturerParent.removeAllViews();
				capturerParent.addView(capturer);
				// The local preview is registered with INVALID_CALL_ID and true, which selects the
				// capture window and not a call's remote window.
				ABTOSipService.setVideoWindow(INVALID_CALL_ID, capturer, true);
			} else {
				ABTOSipService.setVideoWindow(INVALID_CALL_ID, null, true);
			}

			if (rendererParent != null) {
				renderer = ViERenderer.CreateRenderer(mContext, true);
				rendererParent.removeAllViews();
				rendererParent.addView(renderer);
				// The remote view is tied to the tracked call id, so setting it before SET_CALL_ID
				// arrives attaches it to -1.
				ABTOSipService.setVideoWindow(getActiveCallId(), renderer, false);
			} else {
				ABTOSipService.setVideoWindow(getActiveCallId(), null, false);
			}
		}
	}

	/**
	 * The rotation is applied to the tracked call; ROTATION_270 passes -90.
	 */
	public void rotatePreview(Rotation degree) {
		pjsua.vid_set_preview_rotation(getActiveCallId(), degree.getValue());
	}

	public void rotateCapturer(Rotation degree) {
		pjsua.vid_set_capturer_rotation(getActiveCallId(), degree.getValue());
	}

	/**
	 * Sets the level on conference port 0 and saves it under the Bluetooth or the speaker key,
	 * depending on whether Bluetooth SCO is on now.
	 */
	public void setSpeakerLevel(float level) throws RemoteException {
		mService.confAdjustTxLevel(0, level);
		String id = isBluetoothConnected() ? "snd_bt_speaker_level"
				: "snd_speaker_level";
		mCfg.getConfigService().setPreferenceFloatValue(id, level);
	}

	/**
	 * Works like setSpeakerLevel, but with the receive level and the microphone preference keys.
	 */
	public void setMicrophoneLevel(float level) throws RemoteException {
		mService.confAdjustRxLevel(0, level);
		String id = isBluetoothConnected() ? "snd_bt_mic_level"
				: "snd_mic_level";
		mCfg.getConfigService().setPreferenceFloatValue(id, level);
	}

	public int getMicrophoneLevel() throws RemoteException {
		long rxtxLevel = mService.confGetRxTxLevel(0);
		// Returns the low byte of the combined value. For 0x1A2B this gives 0x2B, which is 43.
		int tx_level = (int) (rxtxLevel & 0xFF);
		return tx_level;
	}

	public int getSpeakerLevel() throws RemoteException {
		long rxtxLevel = mService.confGetRxTxLevel(0);
		// Returns the second byte. For 0x1A2B, shifting right by 8 gives 0x1A, which is 26.
		int rx_level = (int) ((rxtxLevel >> 8) & 0xFF);
		return rx_level;
	}

	/**
	 * Turns video sending on or off for the tracked call; this does nothing when video calls are
	 * disabled.
	 */
	public void setSendingVideo(boolean enabled) {
		if (getConfig().isVideoCallEnabled()) {
			Bundle options = new Bundle();
			options.putBoolean("opt_call_video", enabled);
			try {
				mService.updateCallOptions(getActiveCallId(), options);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isVideoCall() {
		boolean result = false;
		try {
			if (mCfg.isVideoCallEnabled()) {
				SipCallSession[] calls = mService.getCalls();
				if (calls != null && calls.length != 0) {
					for (SipCallSession session : calls) {
						// The first session whose id equals the tracked call decides the result;
						// with no match the result stays false.
						if (session.getCallId() == getActiveCallId()) {
							result = session.mediaHasVideo();
							break;
						}
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Detaches both the remote and the preview windows, then attaches them again, so the service
	 * rebinds its video output after media resumes. It is synchronized, so two refreshes cannot
	 * run their steps interleaved.
	 */
	synchronized public void refreshVideoView() {
		if (getConfig().isVideoCallEnabled()) {
			ABTOSipService.setVideoWindow(getActiveCallId(), null, false);
			ABTOSipService.setVideoWindow(AbtoPhone.INVALID_CALL_ID, null, true);
			ABTOSipService.setVideoWindow(getActiveCallId(), renderer, false);
			ABTOSipService.setVideoWindow(AbtoPhone.INVALID_CALL_ID, capturer, true);
		}
	}

	/**
	 * Created lazily. Every executor shares one static background looper, so tasks from any phone
	 * instance run one after another on that thread.
	 */
	public AbtoPhoneExecutor getExecutor() {
		if (mExecutor == null) {
			mExecutor = new AbtoPhoneExecutor();
		}
		return mExecutor;
	}

	private AbtoPhoneExecutor mExecutor;

	/**
	 * A Handler bound to the shared executor thread; execute queues a Runnable and handleMessage
	 * runs it.
	 */
	public static class AbtoPhoneExecutor extends Handler {

		AbtoPhoneExecutor() {
			super(createLooper());
		}

		/** Executes immediate tasks in the phone service thread. */
		public void execute(Runnable task) {
			// The Runnable goes in msg.obj; handleMessage checks for it and logs any other object.
			Message.obtain(this, 0, /* don't care */task)
					.sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable) {
				executeInternal((Runnable) msg.obj);
			} else {
				Log.w(THIS_FILE, "can't handle msg: " + msg);
			}
		}

		private void executeInternal(Runnable task) {
			try {
				// Throwable is caught, so a failing task is logged and the executor thread keeps
				// running later tasks.
				task.run();
			} catch (Throwable t) {
				Log.e(THIS_FILE, "run task: " + task, t);
			}
		}
	}

	/**
	 * Starts the executor thread the first time it is used. getLooper waits until the started
	 * thread has its looper ready.
	 */
	private static Looper createLooper() {
		if (executorThread == null) {
			Log.d(THIS_FILE, "Creating new handler thread");
			executorThread = new HandlerThread("SipService.Executor");
			executorThread.start();
		}
		return executorThread.getLooper();
	}

	/**
	 * Values passed to playWaveFile to pick where the file is heard.
	 */
	public enum PlayFileWay {
		LOCAL(1), REMOTE(2), BOTH(3);

		private int value;

		PlayFileWay(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Degrees passed to the video rotation calls; a quarter turn the other way is given as -90 and
	 * not as 270.
	 */
	public enum Rotation {
		ROTATION_0(0),
		ROTATION_90(90),
		ROTATION_180(180),
		/**
		 * ROTATION_270 is sent as -90.
		 */
		ROTATION_270(-90);

		private int val;

		Rotation(int val) {
			this.val = val;
		}

		public int getValue() {
			return val;
		}
	}

	/**
	 * Saves the quit state, unregisters an active online account, tears the phone down and then
	 * ends the process when the device powers off.
	 */
	private static class ShutdownReceiver extends BroadcastReceiver {
		public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";
		private AbtoPhone phone;

		public ShutdownReceiver(AbtoPhone phone) {
			this.phone = phone;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The comparison ignores case, and both shutdown actions are handled the same way.
			if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN)
					|| action.equalsIgnoreCase(ACTION_QUICKBOOT_POWEROFF)) {
				try {
					Log.d("Shutdown", "Device Shutdown");
					// has_been_quit is set to true here and set back to false by initialize.
					PreferencesWrapper prefWr = new PreferencesWrapper(context);
					prefWr.setPreferenceBooleanValue("has_been_quit", true);
					SipProfile currentAccount = phone.getConfig().getAccount(
							(int) phone.getCurrentAccountId());
					// Unregistering only makes sense when the account is active and a network is
					// connected. The account is marked inactive so the next start does not
					// register it automatically.
					if (currentAccount != null && currentAccount.active && phone.isNetworkOnline()) {
						phone.unregister();
						currentAccount.active = false;
						phone.getConfig().updateAccount(currentAccount);
					}
					// The process is killed right after destroy, so no later callbacks run. A
					// RemoteException skips the kill.
					phone.destroy();
					android.os.Process.killProcess(android.os.Process.myPid());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Passes the id of each newly added call log row to mCallLogAddedListener.
	 */
	private static class CallLogReceiver extends BroadcastReceiver {
		private AbtoPhone phone;

		public CallLogReceiver(AbtoPhone phone) {
			this.phone = phone;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(ACTION_CALL_LOG_ADDED)) {
				if (phone.mCallLogAddedListener != null) {
					// A broadcast without the id extra passes -1 to the listener.
					long id = intent.getLongExtra(AbtoPhone.CALL_LOG_ID, -1);
					phone.mCallLogAddedListener.onCallLogAdded(id);
				}
			}
		}
	}
}
