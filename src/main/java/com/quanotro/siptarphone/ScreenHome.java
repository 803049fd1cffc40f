/*
 * Login screen for a SIP account. It fills user, password and domain from the first stored
 * SipProfile, starts the shared AbtoPhone and, when the button is pressed, adds an account and
 * asks the phone to register. Results come back through two listeners: initializeListener drives
 * the loading and error dialogs, and regListener opens ScreenDialer with accId once registration
 * succeeds. A disabled registerButton marks a login in flight, and the callbacks re-enable it and
 * dismiss the progress dialog. onCreate installs both listeners before calling phone.initialize(),
 * and regListener is set again on every resume.
 */
package com.quanotro.siptarphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import org.welrivel.api.SipProfile;
import org.welrivel.db.DBProvider;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.utils.Log;

public class ScreenHome extends Activity {
	public static final String REGISTRATION_NOT_OK = "registration failed";
	public static final String REGISTRATION_IN_PROGRESS = "registration in progress";
	public static final String UNREGISTRATION_IN_PROGRESS = "unregistration is inprogress";
	public static final String UNREGISTRATION_NOT_OK = "unregistration failed";
	public static final String UNREGISTRATION_OK = "unregistration success";
	public static final String RE_REGISTER = "re_register";
	public static final String REGISTRATION_OK = "success";
	/**
	 * First stored profile, or null when the query returns no rows or building the profile throws;
	 * it is only used to fill the text fields.
	 */
	private SipProfile account = null;
	/**
	 * Holds 0 until login() stores the id from addAccount; it is sent to the dialer as "acc_id"
	 * and checked in the SUCCESS branch.
	 */
	private int accId;

	private AbtoPhone phone;
	private OnRegistrationListener regListener = new OnRegistrationListener() {

		@Override
		public void onRegistered(int accountId) {
			// Each successful registration installs a new handler on the main thread, replacing
			// the previous one. From then on, an uncaught exception there is logged, the phone is
			// unregistered and destroyed, the activity finishes, and the process exits with status
			// -1.
			ScreenHome.this.getMainLooper().getThread().setUncaughtExceptionHandler(
					new Thread.UncaughtExceptionHandler() {

						@Override
						public void uncaughtException(Thread thread,
								Throwable ex) {
							org.welrivel.utils.Log.e("ScreenHome", ex.getMessage(),
									ex);
							try {
								ScreenHome.this.phone.unregister();
								ScreenHome.this.phone.destroy();
							} catch (RemoteException e1) {
								org.welrivel.utils.Log.e("ScreenHome",
										e1.getMessage(), e1);
							}
							ScreenHome.this.finish();
							System.exit(-1);
						}
					});
			
			// The dialer opens on every onRegistered callback, including registrations that
			// login() did not start.
			startScreenDial();
			
			// A disabled button means login() is waiting, so the progress dialog is dismissed and
			// the button re-enabled only in that case.
			if (!registerButton.isEnabled()) {
				dialog.dismiss();
				registerButton.setEnabled(true);
			}
		}

		@Override
		public void onRegistrationFailed(int accountId, int errorCode,
				String description) {
			// errorCode and description are not shown; only the button and dialog are restored so
			// the user can retry.
			registerButton.setEnabled(true);
			dialog.dismiss();
		}

		@Override
		public void onUnRegistered(int accountId) {

		}
	};

	private ProgressDialog dialog;
	private EditText password;
	private EditText username;
	private EditText domain;
	private ImageButton registerButton;
	private AlertDialog errorDialog;

	private OnInitializeListener initializeListener = new OnInitializeListener() {

		@Override
		public void onInitializeState(InitializeState state, String message) {
			switch (state) {
			case FAIL:
				dialog.dismiss();
				// The open error dialog is dismissed before its message is replaced, so only the
				// latest failure text is shown.
				if (errorDialog.isShowing())
					errorDialog.dismiss();
				errorDialog.setMessage(message);
				errorDialog.show();
				break;
			case SUCCESS:
				dialog.dismiss();
				// Before any login, accId is still 0, so this asks whether account 0 is
				// registered. If it is, the dialer opens without a new registration.
				if (phone.getConfig().isAccountRegistered(accId)) {
					// already registered
					startScreenDial();
				} else {
					// add handler
					phone.setRegistrationStateListener(regListener);
					Log.d("ScreenHome", "Initialization success");
					dialog.dismiss();
				}

				break;
			case START:
				// START may arrive while onCreate's loading dialog is already up; the guard keeps
				// it from being shown twice.
				if (!dialog.isShowing()) {
					dialog.setMessage("Loading...");
					dialog.show();
				}
				break;
			case WARNING:
			// WARNING and INFO share the toast branch, so the message is shown briefly without
			// blocking.
			case INFO:
				Toast.makeText(ScreenHome.this, message, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	private void startScreenDial() {
		// start ScreenDialer
		Intent dialerIntent = new Intent(ScreenHome.this, ScreenDialer.class);
		// ScreenDialer reads the account id from the "acc_id" extra.
		dialerIntent.putExtra("acc_id", accId);
		startActivity(dialerIntent);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_home);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		phone = ((AbtoApplication) getApplication()).getAbtoPhone();

		// handlers
		username = (EditText) findViewById(R.id.login_user);
		password = (EditText) findViewById(R.id.login_pass);
		domain = (EditText) findViewById(R.id.login_domain);

		// retreive account
		Cursor c = ((AbtoApplication) getApplicationContext())
				.getContentProvider().query(SipProfile.ACCOUNT_URI,
						DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
		// Only the first stored profile is used. The cursor is closed even if building the
		// SipProfile throws, or when it holds no profile.
		if (c != null && c.getCount() > 0) {
			try {
				c.moveToFirst();
				account = new SipProfile(c);
			} catch (Exception e) {
				org.welrivel.utils.Log.e("Login Screen",
						"Error on looping over sip profiles", e);
			} finally {
				c.close();
			}
		} else if (c != null) {
			c.close();
		}

		if (account != null) {
			if (username != null)
				username.setText(account.username);
			if (password != null)
				password.setText(account.data);
			if (domain != null) {
				// Takes the text between the first "@" and the first ">", so "<sip:user@host>"
				// gives "host".
				domain.setText(account.acc_id.substring(
						account.acc_id.indexOf("@") + 1,
						account.acc_id.indexOf(">")));
			}
		}

		registerButton = (ImageButton) this
				.findViewById(R.id.main_sing_in_button);

		// The registration listener is attached before initialize(), so no registration callback
		// is missed.
		phone.setRegistrationStateListener(regListener);

		dialog = new ProgressDialog(this);
		// A non-cancelable dialog stays up until code dismisses it, which blocks input while
		// loading or registering.
		dialog.setCancelable(false);
		errorDialog = new AlertDialog.Builder(this).setTitle("Error")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		phone.setInitializeListener(initializeListener);
		phone.initialize();

		// Shows loading only if the phone is not yet active; the START callback checks isShowing,
		// so both paths can run without a second show.
		if (!phone.isActive()) {
			dialog.setMessage("Loading...");
			dialog.show();
		}

		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

	}

	private void login() {
		// Returns without any message if a field is missing from the layout or any field is empty.
		if (username == null || password == null || domain == null)
			return;

		if (username.getText().length() == 0
				|| password.getText().length() == 0
				|| domain.getText().length() == 0)
			return;

		// A new dialog is created only when none is showing. Its message is set after show() and
		// updates the visible dialog.
		if (!dialog.isShowing()) {
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.show();
			dialog.setMessage("Registration...");
		}

		// The returned id is narrowed to int and later passed to the dialer. The button stays
		// disabled until a registration callback, or a request that fails here, re-enables it.
		accId = (int) phone.getConfig().addAccount(
				domain.getText().toString(), username.getText().toString(),
				password.getText().toString(), null,
				username.getText().toString(), 300, true);// reg_timeout
		// The button stays disabled until onRegistered, onRegistrationFailed or the catch below
		// re-enables it.
		registerButton.setEnabled(false);

		try {
			phone.register();
		} catch (RemoteException e) {
			e.printStackTrace();
			// A register() failure is only printed, and the UI goes back to its idle state.
			registerButton.setEnabled(true);
			dialog.dismiss();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves the whole task to the background instead of finishing this activity, and
			// the key is consumed.
			moveTaskToBack(true);
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	/**
	 * Opens ScreenSettings; the View argument is not used.
	 */
	public void openOptions(View v) {
		Intent intent = new Intent(ScreenHome.this, ScreenSettings.class);

		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reinstalls regListener on each return to the foreground, so registration callbacks reach
		// this screen again.
		phone.setRegistrationStateListener(regListener);
	}

}
