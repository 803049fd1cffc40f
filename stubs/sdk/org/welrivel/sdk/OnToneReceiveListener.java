// Stand-in for the SIP SDK (stubs/sdk): the listener that AbtoPhone calls.
package org.welrivel.sdk;

public interface OnToneReceiveListener {
	void onToneReceived(char tone);
}
