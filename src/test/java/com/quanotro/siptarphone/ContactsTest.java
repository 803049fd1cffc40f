/*
 * Tests the contact store, the contact editor and details screens, the dialer's credit display,
 * picking a system contact into the dial field, and the recent-call rows. The static Contact
 * methods are checked directly against the database, while each screen is built with Robolectric
 * and driven through clicks, menu items and started intents. Credit is read from a local
 * CreditServer, and the dialer shows it once a loop has waited for it to arrive.
 */
package com.quanotro.siptarphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanotro.siptarphone.host.CreditServer;
import com.quanotro.siptarphone.model.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContactsTest extends PhoneHost {
	/**
	 * With null, the editor opens empty for a new contact; otherwise the contact is passed under
	 * the CONTACT extra for editing.
	 */
	private ScreenCreateEditContact editor(Contact contact) {
		Intent intent = new Intent(app, ScreenCreateEditContact.class);
		if (contact != null) intent.putExtra(ScreenCreateEditContact.CONTACT, contact);
		return Robolectric.buildActivity(ScreenCreateEditContact.class, intent).setup().get();
	}

	@Test
	public void newContactIsSavedAndEditedAndAnEmptyFieldShowsTheError() {
		ScreenCreateEditContact screen = editor(null);
		type(screen, R.id.new_contact_display_name, "Bob");
		type(screen, R.id.new_contact_sip_number, "sip:bob@example.org");
		withText(screen, "Save").performClick();
		assertTrue(screen.isFinishing());
		Contact bob = Contact.getAllContacts(app).get(0);
		assertEquals("Bob", bob.getDisplayName());

		screen = editor(bob);
		assertEquals("Bob", shown(screen, R.id.new_contact_display_name));
		type(screen, R.id.new_contact_display_name, "Robert");
		withText(screen, "Save").performClick();
		// Saving an edited contact updates the same row by id, so the count stays at 1.
		assertEquals("Robert", Contact.getContactFromDbId(app, bob.getId()).getDisplayName());
		assertEquals(1, Contact.getAllContacts(app).size());

		screen = editor(null);
		type(screen, R.id.new_contact_display_name, "Carol");
		// Saving without a SIP number shows the "Error!!!" dialog and keeps the editor open;
		// Cancel closes it.
		withText(screen, "Save").performClick();
		assertEquals("Error!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(screen.isFinishing());
		withText(screen, "Cancel").performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void lookUpsFindByIdAndSipNumberAndLeaveOutContactsWithoutSip() {
		long id = Contact.addContact(app, new Contact("Bob", "sip:bob@example.org"));
		// A contact with an empty SIP number is stored but left out of getAllContacts, and
		// getContactFromDbId returns null for it, as for an unknown id.
		long carol = Contact.addContact(app, new Contact("Carol", ""));
		assertEquals(1, Contact.getAllContacts(app).size());
		assertEquals("Bob", Contact.getContactFromDbId(app, id).getDisplayName());
		assertEquals(id, Contact.getContactFromDbSip(app, "sip:bob@example.org").get(0).getId());
		assertEquals(0, Contact.getContactFromDbSip(app, "sip:carol@example.org").size());
		assertNull(Contact.getContactFromDbId(app, id + 5));
		assertNull(Contact.getContactFromDbId(app, carol));
	}

	@Test
	public void contactDetailsCallOtherActionsEditAndDelete() {
		// An account must exist before the details screen's call action can place the call.
		phone.getConfig().addAccount("example.org", "alice", "secret", null, "alice", 300, false);
		Contact bob = new Contact("Bob", "sip:bob@example.org");
		bob = Contact.getContactFromDbId(app, Contact.addContact(app, bob));
		ActivityController<ScreenContactDetails> details = Robolectric.buildActivity(ScreenContactDetails.class,
				new Intent().putExtra("contact", bob)).setup();
		ScreenContactDetails screen = details.get();
		assertEquals("Bob", shown(screen, R.id.contact_display_name));
		ListView actions = (ListView) screen.findViewById(R.id.contact_action);
		// Two actions are listed: position 1 shows a not-implemented toast, and position 0
		// disables the keyguard and starts ScreenAV.
		assertEquals(2, actions.getAdapter().getCount());

		actions.performItemClick(null, 1, 1);
		assertEquals("Not Implemented Yet", ShadowToast.getTextOfLatestToast());
		actions.performItemClick(null, 0, 0);
		KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
		assertFalse(shadowOf(keyguard).isEnabled());
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(ScreenAV.class.getName(), call.getComponent().getClassName());
		ScreenAV av = Robolectric.buildActivity(ScreenAV.class, call).setup().get();
		// The idle lets the call's alerting report reach the call screen before its status is
		// checked.
		idleFor(200);
		assertEquals("sip:bob@example.org", shown(av, R.id.caller_contact_name));
		assertEquals("Ringing...", shown(av, R.id.caller_call_status));
		details.pause().resume();
		// Pausing and resuming the details screen enables the keyguard again.
		assertTrue(shadowOf(keyguard).isEnabled());

		shadowOf(screen).clickMenuItem(R.id.contact_edit);
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(ScreenCreateEditContact.class.getName(), edit.getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.contact_delete);
		// Confirming the delete removes the contact and finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		assertEquals(0, Contact.getAllContacts(app).size());

		screen = Robolectric.buildActivity(ScreenContactDetails.class).setup().get();
		// Without a contact extra, the screen shows "Error!" as the name.
		assertEquals("Error!", shown(screen, R.id.contact_display_name));
	}

	private static String credit(ScreenDialer dialer) throws InterruptedException {
		TextView credit = (TextView) dialer.findViewById(R.id.dialer_credit);
		// Polls for up to 10 seconds, sleeping 10 ms between looper passes, while the text is
		// still "..."; after that it returns whatever is shown.
		for (long end = System.currentTimeMillis() + 10000; credit.getText().toString().equals("...")
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
		}
		return credit.getText().toString();
	}

	@Test
	public void creditIsShownForAKnownUserAndHiddenWhileShowCreditIsOff() throws Exception {
		CreditServer server = new CreditServer(Collections.singletonMap("alice", "12.50|EUR"));
		try {
			// The server's value "12.50|EUR" is shown as "12.50EUR", an unknown user gets "-", and
			// with showCredit off the view is INVISIBLE.
			assertEquals("12.50EUR", credit(signIn("alice", server.address()).get()));
			assertEquals("-", credit(signIn("bob", server.address()).get()));
			app.setShowCredit(false);
			ScreenDialer dialer = signIn("alice", server.address()).get();
			assertEquals(View.INVISIBLE, dialer.findViewById(R.id.dialer_credit).getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void pickedContactsNumberFillsTheDialField() {
		ScreenDialer dialer = signIn("alice", "example.org").get();
		ContentValues values = new ContentValues();
		// Inserts a raw contact, then a phone-number data row under its id.
		long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));
		values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, "5551234");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

		withText(dialer, "Contacts").performClick();
		Intent pick = shadowOf(dialer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked contact's URI is returned, and the dialer fills the field with that contact's
		// number.
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
		assertEquals("5551234", ((EditText) dialer.findViewById(R.id.dial_sip_number)).getText().toString());
	}

	@Test
	public void recentCallRowsShowNameDestinationAndTheOutcomeIcon() {
		List<ResentCallsListAdapter.ResentCallsView> calls = new ArrayList<ResentCallsListAdapter.ResentCallsView>();
		ResentCallsListAdapter adapter = new ResentCallsListAdapter(calls, app);
		// The i-th type in ResentCallType's declared order is expected to show the i-th icon.
		int[] icons = { R.drawable.incomming_accepted, R.drawable.incomming_canceled, R.drawable.incomming_missed,
				R.drawable.outgoing_answered, R.drawable.outgoing_canceled, R.drawable.outgoing_no_answer };
		for (ResentCallsListAdapter.ResentCallType type : ResentCallsListAdapter.ResentCallType.values()) {
			// The last argument is the row's index in the list.
			calls.add(adapter.new ResentCallsView(type, "sip:bob@example.org", "Bob", calls.size()));
		}
		for (int i = 0; i < icons.length; i++) {
			// No convertView or parent is passed, so every row view is newly built.
			View row = adapter.getView(i, null, null);
			assertEquals("Bob", ((TextView) row.findViewById(R.id.contact_action_name)).getText().toString());
			assertEquals("sip:bob@example.org", ((TextView) row.findViewById(R.id.contact_action_destination)).getText().toString());
			ImageView icon = (ImageView) row.findViewById(R.id.contact_action_icon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}
