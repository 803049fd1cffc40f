// Stand-in for the SIP SDK (stubs/sdk): the listener that AbtoPhone calls.
package org.welrivel.sdk;

public interface OnCallErrorListener {
	void onCallError(String remoteContact, int code, String message);
}
