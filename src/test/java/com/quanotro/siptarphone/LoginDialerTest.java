/*
 * Drives the login screen and the dialer as a user would, through PhoneHost's helpers. Signing in
 * must store the credentials, register the account and start ScreenDialer with the account id.
 * Empty, refused or failing sign-ins must start nothing and leave the button usable. On the dial
 * pad, keys insert at the cursor. Logout, confirmed back and loss of the network must each close
 * the dialer.
 */
package com.quanotro.siptarphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.DeadObjectException;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.welrivel.api.ISipService;
import org.welrivel.sdk.AbtoPhone;

public class LoginDialerTest extends PhoneHost {
	@Test
	public void signInStoresRegistersAndOpensTheDialer() {
		// signInOnHome always types the password "secret", which is why the reopened screen must
		// show it.
		ScreenHome home = signInOnHome("alice", "example.org");
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ScreenDialer.class.getName(), next.getComponent().getClassName());
		// The phone gives the id as a long; the dialer receives it as an int extra, and the -1
		// default fails the comparison whenever the extra is missing, unless the id is itself -1.
		int accId = (int) phone.getCurrentAccountId();
		assertEquals(accId, next.getIntExtra("acc_id", -1));
		assertTrue(phone.getConfig().isAccountRegistered(accId));

		// A fresh ScreenHome must read back what the sign-in stored, so its fields are filled
		// without typing.
		ScreenHome again = Robolectric.buildActivity(ScreenHome.class).setup().get();
		assertEquals("alice", shown(again, R.id.login_user));
		assertEquals("secret", shown(again, R.id.login_pass));
		assertEquals("example.org", shown(again, R.id.login_domain));
		// Back on the home screen is consumed (true) but must not finish the activity.
		assertTrue(back(again));
		assertFalse(again.isFinishing());
		withText(again, "Options").performClick();
		assertEquals(ScreenSettings.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyFieldDoesNothingAndARefusedRegistrationReenablesTheButton() throws Exception {
		// With an empty domain nothing starts and no account is created, so the current id stays
		// -1.
		ScreenHome home = signInOnHome("alice", "");
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(-1, phone.getCurrentAccountId());

		// A domain the phone refuses must leave the button enabled again so the user can retry.
		home = signInOnHome("alice", "bad domain");
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(home.findViewById(R.id.main_sing_in_button).isEnabled());

		// Replaces the SDK's bound service, through reflection, with a proxy whose every call
		// throws DeadObjectException, as a dead service process would; the sign-in must then
		// re-enable the button and leave no dialog showing.
		Field bound = AbtoPhone.class.getDeclaredField("mService");
		bound.setAccessible(true);
		bound.set(phone, Proxy.newProxyInstance(ISipService.class.getClassLoader(), new Class<?>[] { ISipService.class },
				(proxy, method, args) -> { throw new DeadObjectException(); }));
		type(home, R.id.login_domain, "example.org");
		home.findViewById(R.id.main_sing_in_button).performClick();
		assertTrue(home.findViewById(R.id.main_sing_in_button).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void dialPadInsertsAtTheCursorDeletesAndClears() {
		ScreenDialer dialer = signIn("alice", "example.org").get();
		EditText field = (EditText) dialer.findViewById(R.id.dial_sip_number);
		// Cleared first so the checks do not depend on what the field holds when the dialer opens.
		field.setText("");
		for (int id : new int[] { R.id.number1, R.id.number2, R.id.numberStar }) dialer.findViewById(id).performClick();
		assertEquals("12*", field.getText().toString());
		// With the cursor after the 1, the # goes in there and the cursor moves past it to 2;
		// backspace then removes the character before the cursor and brings it back to 1.
		field.setSelection(1);
		dialer.findViewById(R.id.numberSharp).performClick();
		assertEquals("1#2*", field.getText().toString());
		assertEquals(2, field.getSelectionStart());
		dialer.findViewById(R.id.backSpace).performClick();
		assertEquals("12*", field.getText().toString());
		assertEquals(1, field.getSelectionStart());
		withText(dialer, "Clear").performClick();
		assertEquals("", field.getText().toString());
		// Focus moves off the field to the key, and keys must still append to the field.
		assertTrue(dialer.findViewById(R.id.number1).requestFocus());
		dialer.findViewById(R.id.number1).performClick();
		dialer.findViewById(R.id.number2).performClick();
		assertEquals("12", field.getText().toString());
	}

	@Test
	public void logoutBackYesAndNetworkLossCloseTheDialer() {
		ScreenDialer dialer = signIn("alice", "example.org").get();
		withText(dialer, "Logout").performClick();
		// Lets the work queued on the main looper run before the checks.
		idle();
		assertTrue(dialer.isFinishing());
		assertFalse(phone.getConfig().isAccountRegistered((int) phone.getCurrentAccountId()));

		dialer = signIn("alice", "example.org").get();
		// back() returns false here and a confirm dialog appears; its positive button must log out
		// just as Logout does.
		assertFalse(back(dialer));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dialer.isFinishing());
		assertFalse(phone.getConfig().isAccountRegistered((int) phone.getCurrentAccountId()));

		dialer = signIn("alice", "example.org").get();
		// Clearing the active network and broadcasting CONNECTIVITY_ACTION imitates losing the
		// network; the dialer must finish and start ScreenHome.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(dialer.isFinishing());
		assertEquals(ScreenHome.class.getName(), shadowOf(dialer).getNextStartedActivity().getComponent().getClassName());
	}
}
