/*
 * UI tests that follow a call from ScreenDialer into ScreenAV, using helpers from PhoneHost. Each
 * test signs in first; dial types a number, clicks the audio or video button and opens the
 * resulting call screen. service plays the far end, and idle runs queued callbacks so the screen's
 * listeners have updated before each assertion. notifications() counts the shadow
 * NotificationManager's notifications, and stateOf reads which drawable resource a toggle button
 * shows.
 */
package com.quanotro.siptarphone;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.codec.Codec;

public class CallScreenTest extends PhoneHost {
	private static final String BOB = "\"Bob\" <sip:bob@example.org>";
	/**
	 * The dialer returned by signIn; dial types into it and clicks its buttons.
	 */
	private ActivityController<ScreenDialer> dialer;

	@Before
	public void signedIn() {
		dialer = signIn("alice", "example.org");
	}

	private ActivityController<ScreenAV> dial(int button, String number) {
		type(dialer.get(), R.id.dial_sip_number, number);
		dialer.get().findViewById(button).performClick();
		return openCallScreen();
	}

	private int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	private static int stateOf(ScreenAV screen, String label) {
		// Index 1 of the compound drawables is the top slot, which ScreenAV.showState sets.
		return shadowOf(((TextView) withText(screen, label)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	@Test
	public void callButtonOpensTheCallScreenAndPlacesTheCall() {
		ScreenAV screen = dial(R.id.dialAudio, "100").get();
		assertEquals("100", shown(screen, R.id.caller_contact_name));
		// The status already reads "Ringing..." rather than "Calling...", because alerting is
		// reported before the assertion.
		assertEquals("Ringing...", shown(screen, R.id.caller_call_status));
		assertEquals(View.GONE, screen.findViewById(R.id.caller_pick_up_layout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.all_video_layout).getVisibility());
		assertTrue(phone.getActiveCallId() != AbtoPhone.INVALID_CALL_ID);
	}

	@Test
	public void emptyNumberDoesNothing() {
		type(dialer.get(), R.id.dial_sip_number, "");
		dialer.get().findViewById(R.id.dialAudio).performClick();
		// An empty number starts no call, and the dial button stays enabled.
		idleFor(200);
		assertTrue(dialer.get().findViewById(R.id.dialAudio).isEnabled());
		assertEquals(AbtoPhone.INVALID_CALL_ID, phone.getActiveCallId());
	}

	@Test
	public void videoCallWhileVideoIsEnabledShowsBothWindows() {
		ScreenAV screen = dial(R.id.dialVideo, "100").get();
		assertTrue(phone.isVideoCall());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.all_video_layout).getVisibility());
		service.remoteAnswer(phone.getActiveCallId());
		idle();
		ViewGroup local = (ViewGroup) screen.findViewById(R.id.local_video_parent);
		ViewGroup remote = (ViewGroup) screen.findViewById(R.id.remote_video_parent);
		// Once connected, the video windows sit in the screen's local and remote parents, looked
		// up as in AbtoPhoneTest.
		assertSame(local.getChildAt(0), ABTOSipService.getVideoWindow(AbtoPhone.INVALID_CALL_ID, true));
		assertSame(remote.getChildAt(0), ABTOSipService.getVideoWindow(phone.getActiveCallId(), false));

		// With both video codecs at priority 0, a freshly built dialer shows its video button as
		// INVISIBLE.
		phone.getConfig().setCodecPriority(Codec.H263, (short) 0);
		phone.getConfig().setCodecPriority(Codec.H264, (short) 0);
		ScreenDialer again = Robolectric.buildActivity(ScreenDialer.class, dialer.get().getIntent()).setup().get();
		assertEquals(View.INVISIBLE, again.findViewById(R.id.dialVideo).getVisibility());
	}

	@Test
	public void incomingCallOpensTheCallScreenAndNotifiesInTheBackground() {
		dialer.pause();
		service.receiveCall(BOB, false);
		idle();
		// The intent comes from runCallService; notifications() stays 0 after setup because
		// ScreenAV.onResume cancels the incoming-call notification.
		ScreenAV screen = Robolectric.buildActivity(ScreenAV.class, runCallService()).setup().get();
		assertEquals(0, notifications());
		assertEquals(BOB, shown(screen, R.id.caller_contact_name));
		assertEquals("Incoming call", shown(screen, R.id.caller_call_status));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.caller_pick_up_layout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.caller_pick_up_video_button).getVisibility());
		// Answer connects the call, which sets the status and hides the pick-up layout.
		withText(screen, "Answer").performClick();
		idle();
		assertEquals("Connected", shown(screen, R.id.caller_call_status));
		assertEquals(View.GONE, screen.findViewById(R.id.caller_pick_up_layout).getVisibility());
	}

	@Test
	public void incomingCallInTheBackgroundIsNotifiedAndRejectCloses() {
		dialer.pause();
		service.receiveCall(BOB, false);
		idle();
		ActivityController<ScreenAV> opened = Robolectric.buildActivity(ScreenAV.class, runCallService());
		// The notification exists before setup and is gone once the screen resumes.
		assertEquals(1, notifications());
		ScreenAV screen = opened.setup().get();
		assertEquals(0, notifications());
		withText(screen, "Reject").performClick();
		idle();
		assertTrue(screen.isFinishing());
		// A rejected call is logged with status 486.
		assertEquals(486, phone.getCallLog(0).get(0).getStatusCode());

		// After the dialer is stopped and destroyed, an incoming call starts no service.
		dialer.stop().destroy();
		shadowOf(app).clearStartedServices();
		service.receiveCall(BOB, false);
		idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void callScreenFollowsTheCallAndItsControls() {
		ActivityController<ScreenAV> controller = dial(R.id.dialAudio, "100");
		ScreenAV screen = controller.get();
		int call = phone.getActiveCallId();
		service.remoteAnswer(call);
		idle();
		assertEquals("Connected", shown(screen, R.id.caller_call_status));
		// The hold text and icon change only after onCallHeld runs, hence the idle after each
		// click.
		withText(screen, "Hold").performClick();
		idle();
		assertEquals("On hold", shown(screen, R.id.caller_call_status));
		assertEquals(R.drawable.hold, stateOf(screen, "Hold"));
		withText(screen, "Hold").performClick();
		idle();
		assertEquals("Connected", shown(screen, R.id.caller_call_status));
		assertEquals(R.drawable.unhold, stateOf(screen, "Hold"));
		service.remoteHold(call, true);
		idle();
		assertEquals("Held by remote", shown(screen, R.id.caller_call_status));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Both toggles start off, so one tap each turns the speaker on and mutes the microphone.
		withText(screen, "Speaker").performClick();
		withText(screen, "Mute").performClick();
		assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
		assertEquals(R.drawable.speaker_on, stateOf(screen, "Speaker"));
		assertEquals(R.drawable.mic, stateOf(screen, "Mute"));

		withText(screen, "Keypad").performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dtmf_keyboard).getVisibility());
		screen.findViewById(R.id.dtmf_5).performClick();
		screen.findViewById(R.id.dtmf_10).performClick();
		screen.findViewById(R.id.dtmf_11).performClick();
		// These tones match AbtoPhoneTest's mapping: '5' gives 12, and 17 and 18 are the tones for
		// '*' and '#'.
		assertEquals(asList(12, 17, 18), service.getSentTones(call));

		// Pausing during a live call posts one notification, and resuming cancels it.
		controller.pause();
		assertEquals(1, notifications());
		controller.resume();
		assertEquals(0, notifications());

		withText(screen, "Hang up").performClick();
		idle();
		assertTrue(screen.isFinishing());
		// Hang up finishes the screen and logs a local hang-up.
		assertTrue(phone.getCallLog(0).get(0).isLocalHangup());
	}

	@Test
	public void callScreenShowsACallErrorAndClosesWhenTheFarEndHangsUp() {
		ScreenAV failed = dial(R.id.dialAudio, "1 2").get();
		// A number with a space fails, and the error message becomes the status text.
		assertEquals("Invalid URI sip:1 2@example.org", shown(failed, R.id.caller_call_status));

		ScreenAV screen = dial(R.id.dialAudio, "100").get();
		// After the far end hangs up with 603, the screen shows "Call ended" and is finishing.
		service.remoteHangUp(phone.getActiveCallId(), 603);
		idle();
		assertEquals("Call ended", shown(screen, R.id.caller_call_status));
		assertTrue(screen.isFinishing());
	}
}
