// Stand-in for the SIP SDK (stubs/sdk): the listener that AbtoPhone calls.
package org.welrivel.sdk;

public interface OnTextMessageListener {
	void onTextMessageReceived(String message, String sender, String receiver);
}
