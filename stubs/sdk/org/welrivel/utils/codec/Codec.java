// Stand-in for the SIP SDK's codec list (stubs/sdk).
package org.welrivel.utils.codec;

public enum Codec {
	GSM("GSM/8000/1"), PCMA("PCMA/8000/1"), PCMU("PCMU/8000/1"), G729("G729/8000/1"),
	H263("H263-1998/96000"), H264("H264/97000");

	private final String name;

	Codec(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
