// Stand-in for the native SIP and media engine's video calls (stubs/sdk): it keeps the rotation
// asked for each call.
package org.pjsip.pjsua;

import java.util.HashMap;
import java.util.Map;

public final class pjsua {
	private static final Map<Integer, Integer> previewRotation = new HashMap<Integer, Integer>();
	private static final Map<Integer, Integer> capturerRotation = new HashMap<Integer, Integer>();

	private pjsua() {
	}

	public static synchronized int vid_set_preview_rotation(int callId, int degrees) {
		previewRotation.put(callId, degrees);
		return 0;
	}

	public static synchronized int vid_set_capturer_rotation(int callId, int degrees) {
		capturerRotation.put(callId, degrees);
		return 0;
	}

	public static synchronized Integer vid_get_preview_rotation(int callId) {
		return previewRotation.get(callId);
	}

	public static synchronized Integer vid_get_capturer_rotation(int callId) {
		return capturerRotation.get(callId);
	}
}
