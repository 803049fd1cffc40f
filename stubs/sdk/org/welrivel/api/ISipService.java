// Stand-in for the SIP SDK's service interface (stubs/sdk): each call AbtoPhone makes on the bound
// ABTOSipService.
package org.welrivel.api;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {
	boolean isCreated() throws RemoteException;

	void sipStart() throws RemoteException;

	void sipStop() throws RemoteException;

	void forceStopService() throws RemoteException;

	void addMessenger(Intent intent) throws RemoteException;

	void addAllAccounts() throws RemoteException;

	void removeAllAccounts() throws RemoteException;

	void setPresence(int presence, String statusText, long accountId) throws RemoteException;

	void makeCall(String callee, int accountId) throws RemoteException;

	void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

	void answer(int callId, int status, boolean video) throws RemoteException;

	void hangup(int callId, int status) throws RemoteException;

	void hold(int callId) throws RemoteException;

	void reinvite(int callId, boolean unhold) throws RemoteException;

	void sendDtmf(int callId, int keyCode) throws RemoteException;

	void updateCallOptions(int callId, Bundle options) throws RemoteException;

	SipCallSession[] getCalls() throws RemoteException;

	void sendMessage(String message, String callee, long accountId) throws RemoteException;

	void setSpeakerphoneOn(boolean on) throws RemoteException;

	void setMicrophoneMute(boolean on) throws RemoteException;

	void setBluetoothOn(boolean on) throws RemoteException;

	MediaState getCurrentMediaState() throws RemoteException;

	void confAdjustTxLevel(int port, float value) throws RemoteException;

	void confAdjustRxLevel(int port, float value) throws RemoteException;

	long confGetRxTxLevel(int port) throws RemoteException;

	void playWaveFile(String filePath, int callId, int way) throws RemoteException;

	void stopWaveFile(int callId) throws RemoteException;

	void startRecording(int callId, String filePath) throws RemoteException;

	void stopRecording(int callId) throws RemoteException;

	/** The binder that the service hands out; in this process it is the service's own object. */
	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "org.welrivel.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder binder) {
			// A binder from another process gives null from queryLocalInterface, so this returns
			// null for it. An AIDL-generated Stub instead wraps such a binder in a proxy that
			// forwards each call across processes.
			return binder == null ? null : (ISipService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
