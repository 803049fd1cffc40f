/*
 * Provides the dial screen for the current account. Digits come from the keypad or a picked phone
 * contact into callNumberField, and dialAudio or dialVideo start StartAVActivityService through
 * startAV, then post startCall 200 ms later to place the call. Incoming calls go through the same
 * startAV with incoming set to true. onCreate wires the registration, network and incoming-call
 * listeners, and onDestroy clears the network and incoming ones. onResume relaunches the AV
 * service if a call is active and refreshes the credit label with GetCreditTask. callUri is
 * static, so the last number outlives the activity and pre-fills the field.
 */
package com.quanotro.siptarphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quanotro.siptarphone.services.StartAVActivityService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnIncomingCallListener;
import org.welrivel.sdk.OnNetworkEventListener;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.utils.Log;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ScreenDialer extends Activity{
	private static final String CREDIT_URL_PART = "siptarweb/softphone.php";
	private static final String ID_PARAM_NAME = "id";
	private static final int ID_PARAM = 6;
	private static final String INFO_PARAM_NAME = "info";

	private AbtoPhone abtoPhone;
	private NotificationsHandler mNotificationManager;
	private static String callUri = "";
	private final static int PICK_CONTACT = 123;
	
	
	private EditText callNumberField;
	private TextView dialerCredit;
	private ImageButton dial;
	private ImageButton dialVideo;
	private int accId;

	private Handler handler = new Handler();
	private int callId;
	private boolean isVideoCall;
	
	/**
	 * Runs on the main thread through handler and reads callUri, isVideoCall and accId as set just
	 * before posting. The call id it stores is sent by later prepareIntent calls, for example from
	 * onResume.
	 */
	private Runnable startCall = new Runnable() {
		@Override
		public void run() {
			try {
				if(isVideoCall){
					abtoPhone.startVideoCall(callUri, accId);
				}else{
					abtoPhone.startCall(callUri, accId);
				}
				callId = abtoPhone.getActiveCallId();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_dial);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	    abtoPhone = ((AbtoApplication)getApplication()).getAbtoPhone();
	    
	    // If a call is already active when the screen opens, the AV service is launched at once.
	    if(abtoPhone.getActiveCallId() != AbtoPhone.INVALID_CALL_ID) startAV(false);
	    
		mNotificationManager = new NotificationsHandler(this, (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));	
		mNotificationManager.cancelMessageNotifications();

		// finish only schedules the close, so the rest of onCreate still runs and sets up views
		// and listeners.
		if(!abtoPhone.isActive()){
			finish();
		}
		
		accId = (int) abtoPhone.getCurrentAccountId();
		if (accId == -1) {
			finish();
		}

		dial = (ImageButton) findViewById(R.id.dialAudio);
		dialVideo = (ImageButton) findViewById(R.id.dialVideo);
		dialVideo.setVisibility(abtoPhone.getConfig().isVideoCallEnabled()?View.VISIBLE:View.INVISIBLE);
		
		callNumberField = (EditText) findViewById(R.id.dial_sip_number);
		// Strips a SIP URI down to the user part, for example "sip:1001@host" becomes "1001".
		callNumberField.setText(setValidNumber(callUri));
		
		abtoPhone.setIncomingCallListener(new OnIncomingCallListener() {
			public void OnIncomingCall(String remoteContact, int accountId) {
				// The caller's contact is stored in the static callUri so prepareIntent passes it
				// to the service as remote_contact.
				callUri = remoteContact;
				isVideoCall = abtoPhone.isVideoCall();
				startAV(true);
			}
		});
		
		Softphone.inBackground = false;
		
		abtoPhone.setRegistrationStateListener(new OnRegistrationListener(){
			@Override
			public void onUnRegistered(int accId) {
				try {
					ScreenDialer.this.finalize();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				finish();
			}
			
			@Override
			public void onRegistrationFailed(int accId, int statusCode, String statusText) {
				Log.e("ScreenDialer", statusCode+"");
			}

			@Override
			public void onRegistered(int accId) {
				
			}
		});
		
		abtoPhone.setNetworkEventListener(new OnNetworkEventListener() {
			
			@Override
			public void onNetworkStateChanged(boolean networkIsActive, String networkAddr) {
				if(!networkIsActive){
					// When the network drops, returns to ScreenHome, reusing an existing instance
					// through CLEAR_TOP and SINGLE_TOP, and closes this screen.
					startActivity(new Intent(ScreenDialer.this, ScreenHome.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					finish();
				}
			}
		});
		
		dialerCredit = (TextView) findViewById(R.id.dialer_credit);
       if(!((Softphone)getApplication()).isShowCredit()){
    	   dialerCredit.setVisibility(TextView.INVISIBLE);
       }
	}
	
	public void dialAudio(View view){
		if (callNumberField.getText().toString().length() == 0) {
			return;
		}
		
		callUri = callNumberField.getText().toString();
		// Disabling the button blocks a second tap while the call is starting; onResume enables
		// both dial buttons again.
		view.setEnabled(false);
		isVideoCall = false;
		startAV(false);
    	// Dropping any pending startCall first ensures at most one call attempt is queued.
    	handler.removeCallbacks(startCall);
    	handler.postDelayed(startCall, 200);
	}
	
	public void dialVideo(View view){
		if (callNumberField.getText().toString().length() == 0) {
			return;
		}
		
		callUri = callNumberField.getText().toString();
		view.setEnabled(false);
		isVideoCall = true;
		startAV(false);
		handler.removeCallbacks(startCall);
		handler.postDelayed(startCall, 200);
	}
	
	/**
	 * Returns the text between the first ':' and the first '@'. If either is missing, as in
	 * "1001@host", it returns the trimmed input unchanged.
	 */
	private String setValidNumber(String sip) {
		String result = sip.trim();
		int start = result.indexOf(":");
		int end = result.indexOf("@");
		if (start != -1 && end != -1) {
			result = result.substring(start + 1, end);
		}
		return result;
	}
	
	private synchronized Intent prepareIntent(boolean incoming){
		Intent videoService = new Intent(this, StartAVActivityService.class);
		// Video is requested if either this screen chose video or the phone reports the current
		// call as video.
		videoService.putExtra("send_video", isVideoCall || abtoPhone.isVideoCall());
		videoService.putExtra("incoming", incoming);
		videoService.putExtra("call_id", callId);
		videoService.putExtra("remote_contact", callUri);
		videoService.putExtra("acc_id", accId);
		return videoService;
	}
	
	private synchronized void startAV(boolean incoming){
		Intent i = prepareIntent(incoming);
		startService(i);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back asks whether to log out instead of leaving. Returning false without calling super
		// skips the default handling here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(ScreenDialer.this);
			logoutBuilder.setTitle("Logout?");
			logoutBuilder.setMessage("Are you whant logout?");

			logoutBuilder.setNegativeButton(android.R.string.no, null);

			logoutBuilder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								abtoPhone.unregister();
								ScreenDialer.this.finish();
							} catch (RemoteException e) {
								Log.e("ScreenDialer", e.getMessage());
							}
						}
					});

			logoutBuilder.create().show();
			return false;
		}
		
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			moveTaskToBack(true);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		mNotificationManager.cancelMessageNotifications();
		// Relaunches the AV service for a call that is still active when the user comes back.
		if(abtoPhone.getActiveCallId() != AbtoPhone.INVALID_CALL_ID) startAV(false);
		Softphone.inBackground = false;
		super.onResume();
		
		if(dial != null) dial.setEnabled(true);
		if(dialVideo != null) dialVideo.setEnabled(true);
		
		if(((Softphone)getApplication()).isShowCredit()){
		  AbtoPhoneCfg abtoConfig = abtoPhone.getConfig();
		  GetCreditTask creditTask = new GetCreditTask();
		  // The arguments are passed in the order doInBackground reads them: domain, id, then user
		  // name.
		  creditTask.execute(abtoConfig.getAccountDomain(accId), String.valueOf(ID_PARAM), abtoConfig.getAccountUserName(accId));
		}
	}
	
	@Override
	protected void onPause() {
		Softphone.inBackground = true;
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		abtoPhone.setNetworkEventListener(null);
		abtoPhone.setIncomingCallListener(null);
	}
	
	// Fetches the account credit from the account's domain: params are domain, id and user name
	private class GetCreditTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			// Stays empty on fewer than three params, on any exception or on a non-200 status;
			// onPostExecute then shows "-".
			String res = "";
			HttpClient client = new DefaultHttpClient();
			if (params.length > 2) {
				try {
					String url = String.format("http://%1$s/%2$s", params[0], CREDIT_URL_PART);
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair(ID_PARAM_NAME, params[1]));
					param.add(new BasicNameValuePair(INFO_PARAM_NAME, params[2]));
					URI uri = new URI(url+"?"+URLEncodedUtils.format(param, "utf-8"));
					HttpUriRequest req = new HttpGet(uri);
					HttpResponse response = client.execute(req);
					BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					// The body is read only for status 200.
					if (response.getStatusLine().getStatusCode() == 200) {
						String line;
						while ((line = r.readLine()) != null) {
							res += line;
						}
					}
				} catch (Exception e) {}
				finally {
					client.getConnectionManager().shutdown();
				}
			}
			// All '|' characters are removed from the response before it is shown.
			return res.replace("|", "");
		}
		
		@Override
		protected void onPreExecute() {
			// Shows a placeholder while the request runs.
			if(dialerCredit != null) dialerCredit.setText("...");
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(dialerCredit != null){
				if(!result.isEmpty()){
					dialerCredit.setText(result);
				}else{
					dialerCredit.setText("-");
				}
			}
			super.onPostExecute(result);
		}
	}

	public void logOut(View view) {
		try {
			abtoPhone.unregister();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void numPadClick(View view){
		// An unfocused field gets its caret moved to the end, so a digit is appended.
		if (!callNumberField.isFocused()){
			callNumberField.setSelected(true);
			callNumberField.setSelection(callNumberField.getText().length());
		}
		String number = "";
		switch (view.getId()){
		case R.id.number1:
			number = "1";
			break;
		case R.id.number2:
			number = "2";
			break;
		case R.id.number3:
			number = "3";
			break;
		case R.id.number4:
			number = "4";
			break;
		case R.id.number5:
			number = "5";
			break;
		case R.id.number6:
			number = "6";
			break;
		case R.id.number7:
			number = "7";
			break;
		case R.id.number8:
			number = "8";
			break;
		case R.id.number9:
			number = "9";
			break;
		case R.id.numberStar:
			number = "*";
			break;
		case R.id.number0:
			number = "0";
			break;
		case R.id.numberSharp:
			number = "#";
			break;
		}
		
		// An unmatched view id leaves number empty, so nothing is inserted, but typeNumber still
		// advances the caret by one if it can.
		typeNumber(number);	
	}
	
	/**
	 * Inserts at the caret or replaces the selection, then puts the caret one past the start,
	 * clamped to the text length. For example, "123" with the caret at 2 and "5" gives "1253" with
	 * the caret at 3. Selecting "23" in "1234" (positions 1 to 3) gives "154" with the caret at 2.
	 */
	private synchronized void typeNumber(String number){
		int cursorPositionStart = callNumberField.getSelectionStart();
		int cursorPositionEnd = callNumberField.getSelectionEnd();
		String callNumberStr;
		
		if (cursorPositionStart == cursorPositionEnd){
			callNumberStr = callNumberField.getText().insert(cursorPositionStart, number).toString();
		}else{
			callNumberStr = callNumberField.getText().replace(cursorPositionStart, cursorPositionEnd, number).toString();
		}
		
		// setText resets the selection, so the caret is placed again just after.
		callNumberField.setText(callNumberStr);
		if(cursorPositionStart + 1 > callNumberField.getText().length()){
			callNumberField.setSelection(callNumberField.getText().length());
		}else{
			callNumberField.setSelection(cursorPositionStart + 1);
		}
	}
	
	public void backSpace(View view){
		String callNumberStr = callNumberField.getText().toString();
		int cursorPositionStart = callNumberField.getSelectionStart();
		int cursorPositionEnd = callNumberField.getSelectionEnd();
		
		// Without a selection, the character left of the caret is removed: "123" with the caret at
		// 2 becomes "13" with the caret at 1. A selection is deleted as a range. With the caret at
		// 0 the else branch deletes the empty range 0 to 0, which leaves the text unchanged.
		if (cursorPositionStart == cursorPositionEnd && cursorPositionStart != 0){
			callNumberStr = callNumberField.getText().delete(cursorPositionStart-1, cursorPositionStart).toString();
			callNumberField.setText(callNumberStr);
			callNumberField.setSelection(cursorPositionStart-1);
        }else{
			callNumberStr = callNumberField.getText().delete(cursorPositionStart, cursorPositionEnd).toString();
			callNumberField.setText(callNumberStr);
			callNumberField.setSelection(cursorPositionStart);
        }
	}
	
	public void clearPhone(View view){
		callNumberField.setText("");
	}
	
	public void addNumberToContacts(View view){
		// Opens the phone's contact picker; the chosen contact arrives in onActivityResult under
		// PICK_CONTACT.
		Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivityForResult(intent, PICK_CONTACT);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		switch (requestCode){
		case PICK_CONTACT:
			if (resultCode==RESULT_OK){
				Uri contactData = data.getData();
				Cursor c =  managedQuery(contactData, null, null, null, null);

				// Only the first row of the picked contact is read.
				if (c.moveToFirst()){								
					String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));					
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));								

					// HAS_PHONE_NUMBER is "1" when the contact has at least one number, and only
					// then are that contact's phone rows queried by CONTACT_ID.
					if (hasPhone.equalsIgnoreCase("1")){		 
						Cursor phones = getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
								null, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
								new String[]{id}, 
								null);							
						phones.moveToFirst();		
						// The field is filled from the first phone row only, using its "data1"
						// column.
						callNumberField.setText(phones.getString(phones.getColumnIndex("data1")));		
						phones.close();
					}
				}
			}
			break;
		}
	}

}
