// Stand-in for the SIP SDK (stubs/sdk): the listener that AbtoPhone calls.
package org.welrivel.sdk;

public interface OnInitializeListener {
	void onInitializeState(InitializeState state, String message);

	enum InitializeState {
		START(0), SUCCESS(1), FAIL(2), WARNING(3), INFO(4);

		private final int value;

		InitializeState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The state of a code, or null for an unknown one. */
		public static InitializeState valueOf(int value) {
			for (InitializeState s : values()) {
				if (s.value == value) return s;
			}
			return null;
		}
	}
}
