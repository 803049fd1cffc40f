/*
 * Robolectric tests that drive AbtoPhone through the phone, service, app, idle and idleFor members
 * of PhoneHost. Before each test, one account is added without registration and a single Recorder
 * is set as every listener of the phone. Each callback appends a short string to events, and
 * take() runs the main looper and then returns and clears that list, so every assertion sees only
 * what was reported since the last take. The far end of each call, message or tone is played by
 * calls on service, such as remoteAnswer, receiveCall and remoteHangUp.
 */
package com.quanotro.siptarphone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.pjsip.pjsua.pjsua;
import org.robolectric.shadows.ShadowProcess;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnCallConnectedListener;
import org.welrivel.sdk.OnCallDisconcectedListener;
import org.welrivel.sdk.OnCallErrorListener;
import org.welrivel.sdk.OnCallHeldListener;
import org.welrivel.sdk.OnCallLogAddedListener;
import org.welrivel.sdk.OnIncomingCallListener;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.sdk.OnNetworkEventListener;
import org.welrivel.sdk.OnPlayFinishedListener;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.sdk.OnRemoteAlertingListener;
import org.welrivel.sdk.OnTextMessageListener;
import org.welrivel.sdk.OnToneReceiveListener;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.codec.Codec;

public class AbtoPhoneTest extends PhoneHost {
	/**
	 * The display-name-plus-URI form; incoming calls and messages report the contact in exactly
	 * this form.
	 */
	private static final String BOB = "\"Bob\" <sip:bob@example.org>";
	/**
	 * Written only by Recorder's callbacks and read only through take().
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * The int id returned by addAccount; tests place calls on it and expect it back in the
	 * registration and incoming-call events.
	 */
	private int accId;

	/** Every listener of the phone, each writing what it is told. */
	private class Recorder implements OnInitializeListener, OnRegistrationListener, OnIncomingCallListener,
			OnCallConnectedListener, OnCallDisconcectedListener, OnCallHeldListener, OnTextMessageListener,
			OnNetworkEventListener, OnPlayFinishedListener, OnRemoteAlertingListener, OnCallErrorListener,
			OnToneReceiveListener, OnCallLogAddedListener {
		/**
		 * Each callback writes the event's kind and at most a few of its arguments, so a test
		 * compares one whole list; registration failures keep only the code, and logs keep no id.
		 */
		public void onInitializeState(InitializeState state, String message) { events.add("init " + state); }
		public void onRegistered(int id) { events.add("registered " + id); }
		public void onRegistrationFailed(int id, int code, String text) { events.add("failed " + code); }
		public void onUnRegistered(int id) { events.add("unregistered " + id); }
		public void OnIncomingCall(String contact, int id) { events.add("incoming " + contact + " " + id); }
		public void onCallConnected(String contact) { events.add("connected " + contact); }
		public void onCallDisconcected(String contact, int callId) { events.add("disconnected " + contact); }
		public void onCallHeld(HoldState state) { events.add("held " + state); }
		public void onTextMessageReceived(String text, String from, String to) { events.add(text + " " + from + " " + to); }
		public void onNetworkStateChanged(boolean on, String type) { events.add("network " + on); }
		public void onPlayFinished() { events.add("played"); }
		public void onRemoteAlerting(int id, int code) { events.add("alerting " + code); }
		public void onCallError(String contact, int code, String text) { events.add("error " + code); }
		public void onToneReceived(char tone) { events.add("tone " + tone); }
		public void onCallLogAdded(long id) { events.add("log"); }
	}

	@Before
	public void listen() {
		// The final false leaves the account unregistered; the first test adds it again with true
		// and calls initialize to get a registration event.
		accId = (int) phone.getConfig().addAccount("example.org", "alice", "secret", null, "alice", 300, false);
		Recorder r = new Recorder();
		phone.setInitializeListener(r);
		phone.setRegistrationStateListener(r);
		phone.setIncomingCallListener(r);
		phone.setCallConnectedListener(r);
		phone.setCallDisconnectedListener(r);
		phone.setOnCallHeldListener(r);
		phone.setInMessageListener(r);
		phone.setNetworkEventListener(r);
		phone.setPlayFinishedListener(r);
		phone.setRemoteAlertingListener(r);
		phone.setCallErrorListener(r);
		phone.setToneReceiveListener(r);
		phone.setCallLogAddedListener(r);
	}

	private List<String> take() {
		// The looper runs before copying, so callbacks still queued on the main thread are
		// recorded.
		idle();
		List<String> told = new ArrayList<String>(events);
		// Cleared so that the next take() starts from an empty list.
		events.clear();
		return told;
	}

	private int call(String number) throws Exception {
		phone.startCall(number, accId);
		// Every outgoing call in these tests is expected to report alerting with 180 and nothing
		// else before its id is returned.
		assertEquals(asList("alerting 180"), take());
		return phone.getActiveCallId();
	}

	@Test
	public void startReportsInitializationAndRegistersAnActiveAccount() {
		assertTrue(phone.isActive());
		phone.getConfig().addAccount("example.org", "alice", "secret", null, "alice", 300, true);
		phone.initialize();
		// Order matters: initialization is reported before the account's registration.
		assertEquals(asList("init SUCCESS", "registered " + accId), take());
	}

	@Test
	public void registerAndUnregisterMarkTheAccountAndPublishPresence() throws Exception {
		phone.register();
		assertEquals(asList("registered " + accId), take());
		assertTrue(phone.getConfig().isAccountRegistered(accId));
		// getPresence returns a number, so it is compared with the enum's ordinal after the cast.
		assertEquals(SipManager.PresenceStatus.ONLINE.ordinal(), (int) service.getPresence(accId));
		phone.unregister();
		assertEquals(asList("unregistered " + accId), take());
		assertFalse(phone.getConfig().isAccountRegistered(accId));
		assertEquals(SipManager.PresenceStatus.OFFLINE.ordinal(), (int) service.getPresence(accId));

		phone.getConfig().addAccount("bad domain", "alice", "secret", null, "alice", 300, true);
		phone.register();
		// With the bad-domain account added, the expected list is exactly one failure with code
		// 400.
		assertEquals(asList("failed 400"), take());
	}

	@Test
	public void callsConnectHangUpAndAreLogged() throws Exception {
		int call = call("100");
		// Before the far end answers, the call is the before-confirmed one; after remoteAnswer it
		// is the active call in progress.
		assertEquals(call, phone.getBeforeConfirmedCallId());
		service.remoteAnswer(call);
		assertEquals(asList("connected sip:100@example.org"), take());
		assertEquals(call, phone.getActiveCallIdInProgress());
		phone.hangUp();
		// The disconnect event comes before the log event, and afterwards the active id is back to
		// INVALID_CALL_ID.
		assertEquals(asList("disconnected sip:100@example.org", "log"), take());
		assertEquals(AbtoPhone.INVALID_CALL_ID, phone.getActiveCallId());
		// getCallLog(0) lists the newest row first, so get(0) is the call that just ended.
		assertTrue(phone.getCallLog(0).get(0).isLocalHangup());

		int incoming = service.receiveCall(BOB, true);
		// The incoming event carries the contact string and the account id, not the call id.
		assertEquals(asList("incoming " + BOB + " " + accId), take());
		assertEquals(incoming, phone.getActiveCallId());
		phone.answerCall(200, false);
		assertEquals(asList("connected " + BOB), take());
		assertFalse(phone.isVideoCall());
		service.remoteHangUp(incoming, 0);
		assertEquals(asList("disconnected " + BOB, "log"), take());

		service.receiveCall(BOB, false);
		// Drops the incoming event so that the next take holds only the reject's events.
		take();
		phone.rejectCall();
		assertEquals(asList("disconnected " + BOB, "log"), take());
		CallLog rejected = phone.getCallLog(0).get(0);
		// A locally rejected call is logged with status 486, as a missed call, and not as a local
		// hang-up.
		assertEquals(486, rejected.getStatusCode());
		assertEquals(android.provider.CallLog.Calls.MISSED_TYPE, rejected.getType());
		assertFalse(rejected.isLocalHangup());

		phone.startCall("not a number", accId);
		// A number that can't form a URI gives only an error event with 400, with no alerting
		// first.
		assertEquals(asList("error 400"), take());
	}

	@Test
	public void videoCallsOnlyWhileVideoIsEnabled() throws Exception {
		phone.startVideoCall("100", accId);
		// Drops the alerting event of the video call.
		take();
		int call = phone.getActiveCallId();
		assertTrue(phone.isVideoCall());
		FrameLayout local = new FrameLayout(app);
		FrameLayout remote = new FrameLayout(app);
		phone.setVideoWindows(local, remote);
		// The local preview window is looked up with INVALID_CALL_ID and true, and the remote one
		// with the call id and false; setVideoWindows puts each as the first child of its parent.
		assertSame(local.getChildAt(0), ABTOSipService.getVideoWindow(AbtoPhone.INVALID_CALL_ID, true));
		assertSame(remote.getChildAt(0), ABTOSipService.getVideoWindow(call, false));
		phone.refreshVideoView();
		// After refreshVideoView, the same remote window is still the first child.
		assertSame(remote.getChildAt(0), ABTOSipService.getVideoWindow(call, false));
		phone.rotatePreview(AbtoPhone.Rotation.ROTATION_270);
		phone.rotateCapturer(AbtoPhone.Rotation.ROTATION_90);
		// ROTATION_270 reads back as -90 for the preview, and ROTATION_90 as 90 for the capturer.
		assertEquals(-90, (int) pjsua.vid_get_preview_rotation(call));
		assertEquals(90, (int) pjsua.vid_get_capturer_rotation(call));
		phone.setSendingVideo(false);
		assertFalse(phone.isVideoCall());
		phone.hangUp();
		take();

		// With both video codecs at priority 0, a video call reports nothing at all, not even
		// alerting.
		phone.getConfig().setCodecPriority(Codec.H263, (short) 0);
		phone.getConfig().setCodecPriority(Codec.H264, (short) 0);
		phone.startVideoCall("100", accId);
		assertEquals(asList(), take());
	}

	@Test
	public void holdAndRetrieveFollowLocalAndRemoteHold() throws Exception {
		int call = call("100");
		service.remoteAnswer(call);
		take();
		// The same call toggles between states: the first call reports LOCAL_HOLD and the second
		// reports ACTIVE.
		phone.holdRetriveCall();
		assertEquals(asList("held LOCAL_HOLD"), take());
		phone.holdRetriveCall();
		assertEquals(asList("held ACTIVE"), take());
		service.remoteHold(call, true);
		assertEquals(asList("held REMOTE_HOLD"), take());
		service.remoteHold(call, false);
		// Two remote unholds in a row give a single ACTIVE event, so a repeated state is reported
		// only once.
		service.remoteHold(call, false);
		assertEquals(asList("held ACTIVE"), take());
		service.remoteHold(call, true);
		take();
		// Holding locally while the far end holds still reports LOCAL_HOLD.
		phone.holdRetriveCall();
		assertEquals(asList("held LOCAL_HOLD"), take());
	}

	@Test
	public void aLocalHangUpIsRecordedOnlyForTheTrackedCall() throws Exception {
		int first = call("100");
		service.receiveCall(BOB, false);
		take();
		// The outgoing call ends from the far end, then hangUp ends the incoming one; with the
		// newest row first, only the incoming row is marked as a local hang-up.
		service.remoteHangUp(first, 0);
		phone.hangUp();
		take();
		List<CallLog> logs = phone.getCallLog(0);
		assertEquals(BOB, logs.get(0).getNumber());
		assertTrue(logs.get(0).isLocalHangup());
		assertEquals("sip:100@example.org", logs.get(1).getNumber());
		assertFalse(logs.get(1).isLocalHangup());
	}

	@Test
	public void inCallMediaTonesLevelsPlaybackAndOneRecordingAtATime() throws Exception {
		int call = call("100");
		// The 12 valid characters map in order to 7 through 18 ('0' to 7, '9' to 16, '*' to 17,
		// '#' to 18), and 'x' sends nothing.
		for (char tone : "0123456789*#x".toCharArray()) phone.sendTone(tone);
		assertEquals(asList(7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18), service.getSentTones(call));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		phone.setSpeakerphoneOn(true);
		phone.setMicrophoneMute(true);
		// The phone's speaker and mute calls reach Android's AudioManager.
		assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
		assertFalse(phone.isBluetoothConnected());
		phone.setBluetoothOn(true);
		assertTrue(phone.isBluetoothConnected());
		phone.setSpeakerLevel(0.5f);
		phone.setMicrophoneLevel(0.8f);
		// Levels are set as fractions and read back as whole numbers: 0.5 gives 50 and 0.8 gives
		// 80.
		assertEquals(50, phone.getSpeakerLevel());
		assertEquals(80, phone.getMicrophoneLevel());
		// A speaker level set while Bluetooth is on is read back as 0.5 from the
		// snd_bt_speaker_level preference.
		assertEquals(0.5f, phone.getConfig().getConfigService().getPreferences().getFloat("snd_bt_speaker_level", 0), 0);

		File first = new File(app.getFilesDir(), "first.wav");
		File second = new File(app.getFilesDir(), "second.wav");
		phone.startRecording(first.getPath());
		// A second start while one recording is running is ignored: the second file is never
		// created, and the first holds 44 + 16000 bytes after 1000 ms.
		phone.startRecording(second.getPath());
		idleFor(1000);
		phone.stopRecording();
		assertEquals(44 + 16000, first.length());
		assertFalse(second.exists());

		phone.playFile(first.getPath(), AbtoPhone.PlayFileWay.LOCAL);
		// Local playback of the one-second file reports played only after the full 1000 ms:
		// nothing at 999 ms, and the event arrives at the next millisecond.
		idleFor(999);
		assertEquals(asList(), take());
		idleFor(1);
		assertEquals(asList("played"), take());
		phone.playFile(first.getPath(), AbtoPhone.PlayFileWay.BOTH);
		// Stopping playback before it ends suppresses the played event, even after 2000 ms.
		phone.stopPlayback();
		idleFor(2000);
		assertEquals(asList(), take());
	}

	@Test
	public void messagesAreSentReceivedSelectedAndMarkedRead() throws Exception {
		String alice = "<sip:alice@example.org>";
		phone.sendTextMessage(accId, "hi", "sip:bob@example.org");
		service.receiveMessage(BOB, "hello");
		// The received event is body, sender and recipient, and the recipient is the account's URI
		// in angle brackets.
		assertEquals(asList("hello " + BOB + " " + alice), take());
		// One sent and one received message gives 2; the two-argument form filters by both
		// parties, so another remote gives 0.
		assertEquals(2, phone.getAllMessages("<sip:bob@example.org>").size());
		assertEquals(2, phone.getAllMessages(alice, "<sip:bob@example.org>").size());
		assertEquals(0, phone.getAllMessages(alice, "<sip:carol@example.org>").size());
		List<SipMessage> unread = phone.getUnreadedMessages(alice);
		assertEquals(1, unread.size());
		assertEquals("hello", unread.get(0).getBody());
		// Unread lookups match the bare URI and the display-name form, but not the username alone.
		assertEquals(0, phone.getUnreadedMessages("alice").size());
		assertEquals(1, phone.getUnreadedMessages("sip:alice@example.org").size());
		assertEquals(1, phone.getUnreadedMessages("\"Alice\" " + alice).size());
		phone.setMessageRead(unread.get(0), true);
		assertEquals(0, phone.getUnreadedMessages(alice).size());
	}

	@Test
	public void callLogRowsAreReadAndRemoved() throws Exception {
		for (String number : new String[] { "100", "101", "102" }) {
			call(number);
			phone.hangUp();
			// Each call yields a disconnect event and a log event.
			assertEquals(asList("disconnected sip:" + number + "@example.org", "log"), take());
			idleFor(1000);
		}
		List<String> numbers = new ArrayList<>();
		for (CallLog log : phone.getCallLog(0)) numbers.add(log.getNumber());
		// Rows come newest first, so the last number dialed is listed first.
		assertEquals(asList("sip:102@example.org", "sip:101@example.org", "sip:100@example.org"), numbers);
		// An argument of 0 returns all three rows, and 1 returns only the newest.
		assertEquals(1, phone.getCallLog(1).size());
		CallLog latest = phone.getCallLog(1).get(0);
		// The account is stored in the angle-bracket URI form.
		assertEquals("<sip:alice@example.org>", latest.getAccountId());
		assertEquals("sip:102@example.org", phone.getCallLogById(latest.getId()).getNumber());
		phone.removeCallLog(latest.getId());
		assertEquals(2, phone.getCallLog(0).size());
		phone.removeAllCallLogs();
		assertEquals(0, phone.getCallLog(0).size());
	}

	@Test
	public void restartExecutorAndShutdown() throws Exception {
		phone.restartSip();
		// A restart reports successful initialization again.
		assertEquals(asList("init SUCCESS"), take());

		final CountDownLatch ran = new CountDownLatch(1);
		final Thread[] on = new Thread[1];
		phone.getExecutor().execute(new Runnable() {
			public void run() {
				// The first task throws; the second must still run, and on a thread other than the
				// main looper's.
				throw new IllegalStateException("task fails");
			}
		});
		phone.getExecutor().execute(new Runnable() {
			public void run() {
				on[0] = Thread.currentThread();
				ran.countDown();
			}
		});
		// Waits at most 5 seconds for the second task.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertNotSame(Looper.getMainLooper().getThread(), on[0]);

		phone.register();
		take();
		// The shutdown broadcast unregisters the account, deactivates the phone and kills the
		// process, which the shadow records.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		assertFalse(phone.getConfig().isAccountRegistered(accId));
		assertFalse(phone.isActive());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		take();
		// After shutdown, a call-log broadcast reaches no listener.
		app.sendBroadcast(new Intent(AbtoPhone.ACTION_CALL_LOG_ADDED));
		assertEquals(asList(), take());
	}

	@Test
	public void farEndTonesAndNetworkChangesReachTheirListeners() {
		service.receiveTone('5');
		assertEquals(asList("tone 5"), take());
		// With no active network, the connectivity broadcast is reported as network false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(asList("network false"), take());
	}
}
