// Stand-in for the SIP SDK's media state (stubs/sdk): what ABTOSipService reads from the AudioManager.
package org.welrivel.api;

public class MediaState {
	public boolean isMicrophoneMute;
	public boolean isSpeakerphoneOn;
	public boolean isBluetoothScoOn;
}
