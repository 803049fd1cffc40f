// Stand-in for the SIP SDK (stubs/sdk): the listener that AbtoPhone calls.
package org.welrivel.sdk;

public interface OnRegistrationListener {
	void onRegistered(int accId);

	void onRegistrationFailed(int accId, int statusCode, String statusText);

	void onUnRegistered(int accId);
}
