/*
 * Lets the user create or edit a contact, filling the form from a Contact passed as a parcelable
 * extra under CONTACT. onCreate decides between add and edit and holds the shared contact object.
 * saveContact later writes the form back into that same object and calls Contact.addContact or
 * Contact.editContact, so onCreate must have run first.
 */
package com.quanotro.siptarphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanotro.siptarphone.model.Contact;

public class ScreenCreateEditContact extends Activity {
	public static final String CONTACT = "contact";
	
	private TextView displayName;
	private TextView sipNumber;
	/**
	 * Stays true unless the incoming contact carries a real id; saveContact uses it to choose add
	 * or edit.
	 */
	private boolean isNewContact = true;
	private Contact contact = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_new_contact);
        
        displayName = (TextView)findViewById(R.id.new_contact_display_name);
        sipNumber = (TextView)findViewById(R.id.new_contact_sip_number);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(CONTACT)) {
        	contact = intent.getParcelableExtra(CONTACT);
        	// An id of -1 marks a contact that is not yet stored, so such an extra is still
        	// treated as new.
        	if (contact != null && contact.getId() != -1) isNewContact = false;
        }

        if (isNewContact && contact == null) {
            contact = new Contact();
        } else {
        	// A new contact passed in with id -1 gets an empty name but a pre-filled sip number.
        	displayName.setText((isNewContact)? "" : contact.getDisplayName());
        	sipNumber.setText(contact.getSipNumber());
        }
        
        Softphone.inBackground = true;
    }
    
    public void saveContact(View view){
    	String displName = displayName.getText().toString();
    	String sipNumb = sipNumber.getText().toString();
    	
    	// Both fields must be non-empty. Text is not trimmed, so whitespace-only input passes.
    	if (!displName.equals("") && !sipNumb.equals("")){
	    	contact.setDisplayName(displName);
	    	contact.setSipNumber(sipNumb);
	        if(isNewContact){
	        	Contact.addContact(this, contact);
	        }else{
	        	Contact.editContact(this, contact);
	        }
	    	// The screen closes only after a successful save; on error it stays open behind the
	    	// dialog.
	    	this.finish();
    	}else{
    		showError("'Display Name' and 'Sip Number' can't be empty");
    	}
    }
    
	public void canselContact(View view){
		this.finish();
	}
	
	private void showError(String message){
		new AlertDialog.Builder(this)
		.setTitle("Error!!!")
		.setMessage(message)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
}
