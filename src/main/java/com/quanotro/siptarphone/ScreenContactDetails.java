/*
 * Shows one contact, passed in the "contact" extra, as a display name over a list of actions.
 * Choosing CALL_SIP turns the keyguard off, opens ScreenAV, and starts the call on the current
 * account 200 ms later through a handler; any other action only shows a toast. onResume turns the
 * keyguard back on. The options menu opens the edit screen, or deletes the contact after a
 * confirmation dialog. The lifecycle methods keep Softphone.inBackground false while this screen
 * is in the foreground.
 */
package com.quanotro.siptarphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanotro.siptarphone.model.Contact;

import org.welrivel.api.SipUri;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;

public class ScreenContactDetails extends Activity {

    private Contact contact = null;

    private TextView displayName;

    private ListView actions;
    private ContactDetailsListAdapter adapter;

    /**
     * Set from the contact's SIP number just before makeCall, which reads it along with the
     * delayed call runnable.
     */
    private String callUri;
    private AbtoPhone phone;
    /**
     * Read only once in onCreate, so later calls use the account that was current when the screen
     * was created.
     */
    private int accId;
    /**
     * Stays null until the first call; each makeCall replaces it with a new lock.
     */
    private KeyguardManager.KeyguardLock mLock;

    Handler handler = new Handler();
    /**
     * Posted by makeCall so the call starts only after ScreenAV has been asked to open; a
     * RemoteException is only printed, and the user gets no message.
     */
    Runnable call = new Runnable(){

        @Override
        public void run() {
            try {
                phone.startCall(callUri, accId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_contact_details);

        phone = ((AbtoApplication) getApplication()).getAbtoPhone();
        accId = (int) phone.getCurrentAccountId();

        displayName = (TextView) findViewById(R.id.contact_display_name);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing intent or extra leaves contact null, which the branch below shows as
            // "Error!" with no adapter.
            contact = intent.getParcelableExtra("contact");
        }

        if (contact != null) {
            this.displayName.setText(contact.getDisplayName());
            adapter = new ContactDetailsListAdapter(contact, this);
        } else {
            this.displayName.setText("Error!");
            adapter = null;
        }

        actions = (ListView) findViewById(R.id.contact_action);
       
    // Without a contact the list has no adapter, so the click listener must check adapter before
    // using it.
    if(adapter != null) {
            actions.setAdapter(adapter);
        }

        actions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (adapter != null) {
                    // Each adapter item must be a ContactActionView, or this cast throws.
                    ContactDetailsListAdapter.ContactAction action = ((ContactDetailsListAdapter.ContactActionView) adapter.getItem(position)).getAction();

                    switch (action) {
                        case CALL_SIP:
                            // Assigned before makeCall because both makeCall and the delayed
                            // runnable read this field.
                            callUri = contact.getSipNumber();
                            makeCall();
                            break;
                        default:
                            Toast.makeText(ScreenContactDetails.this,
                                    "Not Implemented Yet", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        });
        Softphone.inBackground = false;
    }

    @Override
    protected void onPause() {
        Softphone.inBackground = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        Softphone.inBackground = false;
        // Back from the call screen: the keyguard that makeCall turned off is on again.
        if(mLock != null) mLock.reenableKeyguard();
        // Rebuilds the name and adapter from the same contact object on every resume, with the
        // same null handling as onCreate.
        if(contact != null) {
            this.displayName.setText(contact.getDisplayName());
            adapter = new ContactDetailsListAdapter(contact, this);
        }
        else
        {
            this.displayName.setText("Error!");
            adapter = null;
        }

        if(adapter != null)
            actions.setAdapter(adapter);
        super.onResume();
    }

    private synchronized void makeCall() {
        Intent intent = new Intent(this, ScreenAV.class);
        intent.putExtra("send_video", false);
        intent.putExtra("incoming", false);
        // Opens an outgoing, audio-only call screen whose remote contact is the canonical SIP form
        // of callUri.
        intent.putExtra("remote_contact", SipUri.getCanonicalSipContact(callUri));
        intent.putExtra("acc_id", accId);

        // Turns the keyguard off so the call screen can be used while the device is locked, until
        // this screen resumes.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        mLock = keyguardManager.newKeyguardLock(ScreenAV.class.getName());
        mLock.disableKeyguard();

        // Open the call screen, then start the call shortly afterwards
        startActivity(intent);
        // Removing a pending call first means repeated taps within 200 ms leave only one startCall
        // queued.
        handler.removeCallbacks(call);
        handler.postDelayed(call, 200);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.contact_edit:
                Intent intent = new Intent(this, ScreenCreateEditContact.class);
                // The edit screen receives the same parcelable contact under the same key this
                // screen reads.
                intent.putExtra("contact", contact);

                startActivity(intent);

                break;
            case R.id.contact_delete:
                // Build the dialog
                new AlertDialog.Builder(this).setTitle("Delete this contact?")
                        // Set the action buttons
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Deletes the contact and then finishes, so this screen is not
                                // left showing a deleted contact.
                                Contact.deleteContact(ScreenContactDetails.this, contact);
                                dialog.dismiss();
                                finish();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                }).show();
                break;
        }
        // Both handled items fall through to the superclass result rather than returning true.
        return super.onOptionsItemSelected(item);
    }
}
