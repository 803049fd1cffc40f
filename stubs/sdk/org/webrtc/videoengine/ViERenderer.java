// Stand-in for the native video engine's renderers (stubs/sdk): plain SurfaceViews.
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public final class ViERenderer {
	private ViERenderer() {
	}

	public static SurfaceView CreateLocalRenderer(Context context) {
		return new SurfaceView(context);
	}

	/**
	 * Ignores useOpenGLES2; WebRTC's returns an OpenGL ES 2 view when asked and supported.
	 */
	public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
		return new SurfaceView(context);
	}
}
