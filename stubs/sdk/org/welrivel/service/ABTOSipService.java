// Stand-in for the SIP SDK's service (stubs/sdk). The real one drives a native SIP and media engine
// over the network; this one keeps registration, calls, messages, levels and the call log from what
// it is asked, and sends AbtoPhone's events to each messenger handed over. The far end and the
// network are driven by the host through the methods under "The far end".
package org.welrivel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.welrivel.api.ISipService;
import org.welrivel.api.MediaState;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnCallHeldListener.HoldState;
import org.welrivel.sdk.OnInitializeListener.InitializeState;
import org.welrivel.utils.Log;

public class ABTOSipService extends Service {
	private static final String THIS_FILE = "ABTOSipService";
	private static final Pattern SIP_URI = Pattern.compile("sips?:[^\\s<>@:]+@[A-Za-z0-9.-]+(:\\d+)?");
	/** Recordings and the files played: 16-bit mono PCM WAV at 8 kHz. */
	private static final int BYTE_RATE = 16000;
	private static final Map<String, SurfaceView> videoWindows = new HashMap<String, SurfaceView>();

	private final List<Messenger> messengers = new ArrayList<Messenger>();
	private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
	private final Map<Long, Integer> presence = new HashMap<Long, Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final SipBinder binder = new SipBinder();
	private boolean created;
	private int nextCallId;
	private float txLevel = 1;
	private float rxLevel = 1;
	private String recordingPath;
	private long recordingStart;

	private final Runnable playFinished = new Runnable() {
		@Override
		public void run() {
			send(AbtoPhone.ON_PLAY_FINISHED, new Bundle());
		}
	};

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			Bundle data = new Bundle();
			data.putBoolean(AbtoPhone.NETWORK_CONNECTED, info != null && info.isConnected());
			data.putString(AbtoPhone.NETWORK_TYPE, info != null ? info.getTypeName() : null);
			send(AbtoPhone.ON_NETWORK_EVENT, data);
		}
	};

	/** One call: its session, the far end, the account's acc_id, its direction and times. */
	private static class Call {
		final SipCallSession session;
		final String remoteContact;
		final String account;
		final boolean incoming;
		final long start = System.currentTimeMillis();
		long connected;
		final List<Integer> tones = new ArrayList<Integer>();

		Call(int callId, String remoteContact, String account, boolean incoming, boolean video) {
			session = new SipCallSession(callId, incoming ? SipCallSession.INCOMING : SipCallSession.CALLING, video);
			this.remoteContact = remoteContact;
			this.account = account;
			this.incoming = incoming;
		}
	}

	/** The binder handed out on bind; in this process it is the service's own object. */
	public class SipBinder extends ISipService.Stub {
		public ABTOSipService getService() {
			return ABTOSipService.this;
		}

		@Override
		public boolean isCreated() {
			return created;
		}

		@Override
		public void sipStart() {
			created = true;
			Bundle data = new Bundle();
			data.putInt("init_state", InitializeState.SUCCESS.getValue());
			data.putString(AbtoPhone.MESSAGE, "Initialization success");
			send(AbtoPhone.ON_INITIALIZE, data);
		}

		@Override
		public void sipStop() {
			created = false;
		}

		@Override
		public void forceStopService() {
			created = false;
			stopSelf();
		}

		@Override
		public void addMessenger(Intent intent) {
			Messenger messenger = intent.getParcelableExtra("EXTRA_MESSENGER");
			if (messenger != null && !messengers.contains(messenger)) messengers.add(messenger);
		}

		/** Registers each stored account; one whose acc_id is no SIP URI is refused. */
		@Override
		public void addAllAccounts() {
			for (SipProfile account : accounts()) {
				Bundle data = new Bundle();
				data.putInt(AbtoPhone.ACCOUNT_ID, (int) account.id);
				if (SIP_URI.matcher(SipUri.getCanonicalSipContact(account.acc_id)).matches()) {
					send(AbtoPhone.ON_REGISTERED, data);
				} else {
					data.putInt(AbtoPhone.STATUS_CODE, 400);
					data.putString(AbtoPhone.STATUS_TEXT, "Invalid URI " + account.acc_id);
					send(AbtoPhone.ON_REGISTRATION_FAILED, data);
				}
			}
		}

		@Override
		public void removeAllAccounts() {
			for (SipProfile account : accounts()) {
				Bundle data = new Bundle();
				data.putInt(AbtoPhone.ACCOUNT_ID, (int) account.id);
				send(AbtoPhone.ON_UNREGISTERED, data);
			}
		}

		@Override
		public void setPresence(int status, String statusText, long accountId) {
			presence.put(accountId, status);
		}

		@Override
		public void makeCall(String callee, int accountId) {
			makeCallWithOptions(callee, accountId, null);
		}

		/** A number becomes sip:number@domain of the account; a callee that makes no SIP URI fails. */
		@Override
		public void makeCallWithOptions(String callee, int accountId, Bundle options) {
			SipProfile account = SipProfile.getProfileFromDbId(ABTOSipService.this, accountId,
					DBProvider.ACCOUNT_FULL_PROJECTION);
			String uri = SipUri.getCanonicalSipContact(callee);
			if (!uri.contains("@")) uri = uri + "@" + account.getDomain();
			if (!uri.startsWith("sip")) uri = "sip:" + uri;
			Bundle data = new Bundle();
			if (!SIP_URI.matcher(uri).matches()) {
				data.putString(AbtoPhone.REMOTE_CONTACT, callee);
				data.putInt(AbtoPhone.CODE, 400);
				data.putString(AbtoPhone.MESSAGE, "Invalid URI " + uri);
				send(AbtoPhone.ON_CALL_ERROR, data);
				return;
			}
			boolean video = options != null && options.getBoolean("opt_call_video");
			newCall(uri, account.acc_id, false, video);
			data.putInt(AbtoPhone.ACCOUNT_ID, accountId);
			data.putInt(AbtoPhone.STATUS_CODE, 180);
			send(AbtoPhone.ON_REMOTE_ALLERTING, data);
		}

		@Override
		public void answer(int callId, int status, boolean video) {
			Call call = calls.get(callId);
			if (call != null && call.incoming && call.session.isBeforeConfirmed()) {
				call.session.setMediaHasVideo(video && call.session.mediaHasVideo());
				confirm(call);
			}
		}

		@Override
		public void hangup(int callId, int status) {
			end(calls.get(callId), status);
		}

		@Override
		public void hold(int callId) {
			mediaState(callId, HoldState.LOCAL_HOLD);
		}

		@Override
		public void reinvite(int callId, boolean unhold) {
			if (unhold) mediaState(callId, HoldState.ACTIVE);
		}

		@Override
		public void sendDtmf(int callId, int keyCode) {
			Call call = calls.get(callId);
			// The key code is only kept for getSentTones, and no tone reaches a far end, unlike
			// the SDK's service, which sends the DTMF on the call.
			if (call != null) call.tones.add(keyCode);
		}

		@Override
		public void updateCallOptions(int callId, Bundle options) {
			Call call = calls.get(callId);
			if (call != null) call.session.setMediaHasVideo(options.getBoolean("opt_call_video"));
		}

		@Override
		public SipCallSession[] getCalls() {
			SipCallSession[] sessions = new SipCallSession[calls.size()];
			int i = 0;
			for (Call call : calls.values()) sessions[i++] = call.session;
			return sessions;
		}

		@Override
		public void sendMessage(String message, String callee, long accountId) {
			SipProfile account = SipProfile.getProfileFromDbId(ABTOSipService.this, accountId,
					DBProvider.ACCOUNT_FULL_PROJECTION);
			storeMessage(account.acc_id, account.acc_id, callee, message, 1);
		}

		@Override
		public void setSpeakerphoneOn(boolean on) {
			audio().setSpeakerphoneOn(on);
		}

		@Override
		public void setMicrophoneMute(boolean on) {
			audio().setMicrophoneMute(on);
		}

		@Override
		public void setBluetoothOn(boolean on) {
			audio().setBluetoothScoOn(on);
		}

		@Override
		public MediaState getCurrentMediaState() {
			MediaState state = new MediaState();
			state.isMicrophoneMute = audio().isMicrophoneMute();
			state.isSpeakerphoneOn = audio().isSpeakerphoneOn();
			state.isBluetoothScoOn = audio().isBluetoothScoOn();
			return state;
		}

		@Override
		public void confAdjustTxLevel(int port, float value) {
			// The port is ignored here, so one transmit level and one receive level serve every
			// port. The SDK's service adjusts the level of the conference port it is given.
			txLevel = value;
		}

		@Override
		public void confAdjustRxLevel(int port, float value) {
			rxLevel = value;
		}

		/** Both levels in percent: the receive level in the low byte, the transmit level above it. */
		@Override
		public long confGetRxTxLevel(int port) {
			return (percent(txLevel) << 8) | percent(rxLevel);
		}

		/** ON_PLAY_FINISHED follows once the file's length of sound has played. */
		@Override
		public void playWaveFile(String filePath, int callId, int way) {
			try {
				RandomAccessFile file = new RandomAccessFile(filePath, "r");
				file.seek(28);
				// No sound is played here, and callId and way are ignored, unlike the SDK's
				// service, which plays the file into the call. Only ON_PLAY_FINISHED is timed: the
				// data after the 44-byte header is divided by the byte rate, which sits
				// little-endian at offset 28. For example, a 160044-byte file at 16000 bytes a
				// second gives (160044 - 44) * 1000 / 16000 = 10000 ms.
				long millis = (file.length() - 44) * 1000 / Integer.reverseBytes(file.readInt());
				file.close();
				handler.removeCallbacks(playFinished);
				handler.postDelayed(playFinished, millis);
			} catch (IOException e) {
				Log.e(THIS_FILE, "Can't play " + filePath, e);
			}
		}

		@Override
		public void stopWaveFile(int callId) {
			handler.removeCallbacks(playFinished);
		}

		@Override
		public void startRecording(int callId, String filePath) {
			recordingPath = filePath;
			recordingStart = SystemClock.elapsedRealtime();
		}

		/** Writes what was recorded since startRecording: the engine hears silence here. */
		@Override
		public void stopRecording(int callId) {
			if (recordingPath == null) return;
			int bytes = (int) ((SystemClock.elapsedRealtime() - recordingStart) * BYTE_RATE / 1000);
			ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
			wav.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
					.putShort((short) 1).putShort((short) 1).putInt(BYTE_RATE / 2).putInt(BYTE_RATE)
					.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
			try {
				FileOutputStream out = new FileOutputStream(recordingPath);
				out.write(wav.array());
				out.close();
			} catch (IOException e) {
				Log.e(THIS_FILE, "Can't write " + recordingPath, e);
			}
			recordingPath = null;
		}
	}

	public static void setVideoWindow(int callId, SurfaceView window, boolean isLocal) {
		synchronized (videoWindows) {
			videoWindows.put(callId + (isLocal ? "/local" : "/remote"), window);
		}
	}

	public static SurfaceView getVideoWindow(int callId, boolean isLocal) {
		synchronized (videoWindows) {
			return videoWindows.get(callId + (isLocal ? "/local" : "/remote"));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		created = true;
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) binder.addMessenger(intent);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		created = false;
		unregisterReceiver(networkReceiver);
		handler.removeCallbacks(playFinished);
		super.onDestroy();
	}

	public Integer getPresence(long accountId) {
		return presence.get(accountId);
	}

	public List<Integer> getSentTones(int callId) {
		return calls.get(callId).tones;
	}

	// The far end

	/** A call comes in for the first account; returns its call id. */
	public int receiveCall(String remoteContact, boolean video) {
		SipProfile account = accounts().get(0);
		int callId = newCall(remoteContact, account.acc_id, true, video);
		Bundle data = new Bundle();
		data.putString(AbtoPhone.REMOTE_CONTACT, remoteContact);
		data.putLong(AbtoPhone.ACCOUNT_ID, account.id);
		send(AbtoPhone.INCOMING, data);
		return callId;
	}

	public void remoteAnswer(int callId) {
		Call call = calls.get(callId);
		if (call != null && call.session.isBeforeConfirmed()) confirm(call);
	}

	public void remoteHangUp(int callId, int status) {
		end(calls.get(callId), status);
	}

	public void remoteHold(int callId, boolean held) {
		mediaState(callId, held ? HoldState.REMOTE_HOLD : HoldState.ACTIVE);
	}

	public void receiveTone(char digit) {
		Bundle data = new Bundle();
		data.putInt(AbtoPhone.DTMF_TONE, digit);
		send(AbtoPhone.ON_DTMF_RECEIVED, data);
	}

	/** A text message from the far end to the first account: stored unread, then ON_PAGER. */
	public void receiveMessage(String from, String message) {
		SipProfile account = accounts().get(0);
		storeMessage("<" + SipUri.getCanonicalSipContact(from) + ">", from, account.acc_id, message, 0);
		Bundle data = new Bundle();
		data.putString(AbtoPhone.MESSAGE, message);
		data.putString(AbtoPhone.REMOTE_CONTACT, from);
		data.putString(AbtoPhone.ACCOUNT_ID, account.acc_id);
		send(AbtoPhone.ON_PAGER, data);
	}

	// Inner workings

	private void send(int what, Bundle data) {
		for (Messenger messenger : new ArrayList<Messenger>(messengers)) {
			Message msg = Message.obtain(null, what);
			msg.setData(new Bundle(data));
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				messengers.remove(messenger);
			}
		}
	}

	private List<SipProfile> accounts() {
		List<SipProfile> accounts = new ArrayList<SipProfile>();
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
		while (c.moveToNext()) accounts.add(new SipProfile(c));
		c.close();
		return accounts;
	}

	private int newCall(String remoteContact, String account, boolean incoming, boolean video) {
		int callId = nextCallId++;
		calls.put(callId, new Call(callId, remoteContact, account, incoming, video));
		Bundle data = new Bundle();
		data.putInt(AbtoPhone.CALL_ID, callId);
		send(AbtoPhone.SET_CALL_ID, data);
		return callId;
	}

	private void confirm(Call call) {
		call.session.setState(SipCallSession.CONFIRMED);
		call.connected = System.currentTimeMillis();
		Bundle data = new Bundle();
		data.putString(AbtoPhone.REMOTE_CONTACT, call.remoteContact);
		send(AbtoPhone.CONFIRMED, data);
	}

	private void mediaState(int callId, HoldState state) {
		if (!calls.containsKey(callId)) return;
		Bundle data = new Bundle();
		data.putInt(AbtoPhone.CALL_ID, callId);
		data.putInt(AbtoPhone.HOLD_STATUS, state.getValue());
		send(AbtoPhone.ON_MEDIA_STATE, data);
	}

	/** Ends the call: a call-log row, DISCONNECTED, then ACTION_CALL_LOG_ADDED. */
	private void end(Call call, int status) {
		if (call == null || call.session.isAfterEnded()) return;
		boolean answered = call.session.isOngoing();
		call.session.setState(SipCallSession.DISCONNECTED);
		ContentValues values = new ContentValues();
		values.put("account_id", call.account);
		values.put("number", call.remoteContact);
		values.put("type", !call.incoming ? android.provider.CallLog.Calls.OUTGOING_TYPE
				: answered ? android.provider.CallLog.Calls.INCOMING_TYPE : android.provider.CallLog.Calls.MISSED_TYPE);
		values.put("status_code", answered ? 200 : status);
		values.put("date", call.start);
		values.put("duration", answered ? (System.currentTimeMillis() - call.connected) / 1000 : 0);
		long logId = ContentUris.parseId(getContentResolver().insert(SipManager.CALLLOG_URI, values));
		Bundle data = new Bundle();
		data.putInt(AbtoPhone.CALL_ID, call.session.getCallId());
		data.putString(AbtoPhone.REMOTE_CONTACT, call.remoteContact);
		data.putInt(AbtoPhone.CALL_LOG_ID, (int) logId);
		send(AbtoPhone.DISCONNECTED, data);
		sendBroadcast(new Intent(AbtoPhone.ACTION_CALL_LOG_ADDED).putExtra(AbtoPhone.CALL_LOG_ID, logId));
	}

	private void storeMessage(String sender, String fullSender, String receiver, String body, int read) {
		ContentValues values = new ContentValues();
		values.put("sender", sender);
		values.put("full_sender", fullSender);
		values.put("receiver", receiver);
		values.put("contact", SipUri.getCanonicalSipContact(receiver));
		values.put("body", body);
		values.put("date", System.currentTimeMillis());
		values.put("read", read);
		getContentResolver().insert(SipMessage.MESSAGE_URI, values);
	}

	private AudioManager audio() {
		return (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	private static long percent(float level) {
		return Math.min(255, Math.round(level * 100));
	}
}
