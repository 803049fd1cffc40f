// Stand-in for the SIP SDK's call state (stubs/sdk), kept by ABTOSipService.
package org.welrivel.api;

public class SipCallSession {
	public static final int CALLING = 1;
	public static final int INCOMING = 2;
	public static final int CONFIRMED = 3;
	public static final int DISCONNECTED = 4;

	private final int callId;
	private int state;
	private boolean video;

	public SipCallSession(int callId, int state, boolean video) {
		this.callId = callId;
		this.state = state;
		this.video = video;
	}

	public int getCallId() {
		return callId;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setMediaHasVideo(boolean video) {
		this.video = video;
	}

	public boolean isBeforeConfirmed() {
		return state < CONFIRMED;
	}

	public boolean isOngoing() {
		return state == CONFIRMED;
	}

	public boolean isAfterEnded() {
		return state == DISCONNECTED;
	}

	public boolean mediaHasVideo() {
		return video;
	}
}
