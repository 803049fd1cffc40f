// Stand-in for the SIP SDK's URI helper (stubs/sdk).
package org.welrivel.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SipUri {
	private static final Pattern BRACKETED = Pattern.compile("<(sips?:[^<>@]+@[^<>]+)>");

	private SipUri() {
	}

	/** The sip:user@host inside a contact such as "Bob" &lt;sip:user@host&gt;; anything else as it is. */
	public static String getCanonicalSipContact(String contact) {
		Matcher m = BRACKETED.matcher(contact);
		return m.find() ? m.group(1) : contact;
	}
}
