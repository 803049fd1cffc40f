/*
 * Maps rows of the Android contacts Data table to a Parcelable object holding a raw contact id, a
 * display name and a SIP address. Static helpers query the provider and pass each row to
 * parseFromDB, and extractContacts merges the name rows and SIP rows of one raw contact into a
 * single object keyed by that id. Only contacts with a non-empty SIP address come back from
 * extractContacts, which also closes the cursor it is given. addContact inserts a raw contact with
 * its name and SIP rows in one batch, while editContact and deleteContact select Data rows by raw
 * contact id.
 */
package com.quanotro.siptarphone.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class Contact implements Parcelable {

	private static final String THIS_FILE = "Contact";

	/**
	 * Default projection for contacts data
	 */
	public static final String[] CONTACT_FULL_PROJECTION = new String[] { ContactsContract.Data.RAW_CONTACT_ID, // 0
			ContactsContract.Data.DATA2, // 1
			ContactsContract.Data.DATA1, // 2
	};

	/**
	 * Constants for the SIP address data kind; parseContentValues and getDbContentValues compare a
	 * row's MIME type with CONTENT_ITEM_TYPE to choose the SIP column over the display name.
	 */
	public static final class SipAddress {
		/**
		 * This utility class cannot be instantiated
		 */
		private SipAddress() {
		}

		/**
		 * MIME type used when storing this in data table.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/sip_address";

		public static final String SIP_ADDRESS = CommonDataKinds.SipAddress.SIP_ADDRESS;

		public static final int TYPE_HOME = CommonDataKinds.SipAddress.TYPE_HOME;

		public static final int TYPE_WORK = CommonDataKinds.SipAddress.TYPE_WORK;

		public static final int TYPE_OTHER = CommonDataKinds.SipAddress.TYPE_OTHER;

	};

	/**
	 * Raw contact id; -1 marks a contact that has no stored row, and getDbContentValues then
	 * leaves the id column out.
	 */
	private long id;
	private String displayName;
	private String sipNumber;

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	public Contact(Parcel in) {
		// Fields are read in the same order and with the same types that writeToParcel writes
		// them, so the two methods must change together.
		id = in.readInt();
		displayName = in.readString();
		sipNumber = in.readString();

	}

	public Contact(Cursor c) {
		parseFromDB(c);
	}

	/**
	 * Used by extractContacts to create the object for a raw contact before its rows are merged
	 * in.
	 */
	public Contact(Long id) {
		this.id = id;
	}

	public Contact() {
		id = -1;
	}

	public Contact(String displayName, String sipNumber) {
		id = -1;
		this.displayName = displayName;
		this.sipNumber = sipNumber;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flag) {
		dest.writeInt((int) id);
		dest.writeString(displayName);
		dest.writeString(sipNumber);
	}

	/**
	 * Copies the cursor's current row into ContentValues; if the copy throws before any column is
	 * copied, the object is left unchanged, and otherwise whatever was copied is parsed.
	 */
	private void parseFromDB(Cursor c) {
		ContentValues args = new ContentValues();
		try {
			DatabaseUtils.cursorRowToContentValues(c, args);
		} catch (Exception e) {
			if (args.size() == 0) {
				return;
			}
		}
		parseContentValues(args);
	}

	/**
	 * Each call handles one row, and the row's MIMETYPE decides which field it may set, so calling
	 * it for every row of a raw contact builds up both fields. For example, rows (5, name type,
	 * "Ann") and (5, SIP type, "ann@host") give id 5, name "Ann" and SIP "ann@host".
	 */
	private void parseContentValues(ContentValues args) {
		// Retrieve raw contact id
		Long tmp_i = args.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
		// Null or negative ids are skipped, so the id set by the constructor stays.
		if (tmp_i != null && tmp_i > -1) {
			id = tmp_i;
		}

		// Retrieve name of display name
		String tmp_s = args.getAsString(ContactsContract.Data.MIMETYPE);
		if (tmp_s != null && !tmp_s.equals("")) {
			if (tmp_s.equals(StructuredName.CONTENT_ITEM_TYPE)) {
				tmp_s = args.getAsString(StructuredName.DISPLAY_NAME);
				if (tmp_s != null && !tmp_s.equals("")) {
					displayName = tmp_s;
				}
			}
		}

		tmp_s = args.getAsString(ContactsContract.Data.MIMETYPE);
		if (tmp_s != null && !tmp_s.equals("")) {
			if (tmp_s.equals(SipAddress.CONTENT_ITEM_TYPE)) {
				tmp_s = args.getAsString(SipAddress.SIP_ADDRESS);
				// Unlike the display name, an empty SIP address is stored here; extractContacts
				// later drops such contacts.
				if (tmp_s != null) {
					sipNumber = tmp_s;
				}
			}
		}

	}

	/**
	 * Builds values for a single Data row: the SIP MIME type writes the SIP column, and any other
	 * MIME type writes the display name column.
	 */
	public ContentValues getDbContentValues(String mime) {
		ContentValues args = new ContentValues();
		if (id != -1) {
			args.put(ContactsContract.Data.RAW_CONTACT_ID, id);
		}
		args.put(ContactsContract.Data.MIMETYPE, mime);
		if (mime.equals(SipAddress.CONTENT_ITEM_TYPE))
			args.put(SipAddress.SIP_ADDRESS, sipNumber);
		else
			args.put(StructuredName.DISPLAY_NAME, displayName);
		return args;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getSipNumber() {
		return sipNumber;
	}

	public void setSipNumber(String sipNumber) {
		this.sipNumber = sipNumber;
	}

	public long getId() {
		return id;
	}

	public static List<Contact> getAllContacts(Context ctxt) {
		ContentResolver cr = ctxt.getContentResolver();
		// With no projection and no selection this reads every Data row of every contact; the list
		// follows HashMap order and holds only contacts with a SIP address.
		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, null, null, null);
		return new ArrayList<Contact>(extractContacts(c).values());
	}

	public static Contact getContactFromDbId(Context ctxt, long contactId) {
		ContentResolver cr = ctxt.getContentResolver();
		String where = ContactsContract.Data.RAW_CONTACT_ID + "=?";
		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, where,
				new String[] { String.valueOf(contactId) }, null);

		Contact contact = null;

		if (c != null) {
			// moveToFirst returns false on an empty result, and the method then returns null, as it
			// does for a contact without a SIP address. extractContacts closes the cursor.
			if (c.moveToFirst()) {
				// Calling moveToFirst here skips no row, because extractContacts moves to the
				// first row itself and walks from there.
				List<Contact> found = new ArrayList<Contact>(extractContacts(c).values());
				if (!found.isEmpty()) contact = found.get(0);
			} else {
				c.close();
			}
		}

		return contact;
	}

	/**
	 * Removes every "sip:" and "sips:" from the input, then matches the rest as a substring of
	 * stored SIP addresses with LIKE. Matching rows carry only SIP data, so each id is queried
	 * again to get the merged contact with its name; an entry is null when that second query finds
	 * nothing.
	 */
	public static List<Contact> getContactFromDbSip(Context context, String sipNumber) {
		sipNumber = sipNumber.replace("sip:", "");
		sipNumber = sipNumber.replace("sips:", "");
		ContentResolver cr = context.getContentResolver();
		String where = ContactsContract.Data.MIMETYPE + " = ? AND "
				+ CommonDataKinds.SipAddress.SIP_ADDRESS + " LIKE ?";

		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, where,
				new String[] { CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, "%" + sipNumber + "%" }, null);

		ArrayList<Contact> contacts = new ArrayList<Contact>(extractContacts(c).values());
		ArrayList<Contact> res = new ArrayList<Contact>();
		for (Contact contact : contacts){
			res.add(getContactFromDbId(context, contact.getId()));
		}
		return res;
	}

	public static long addContact(Context context, Contact contact) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// First create empty raw contact without an account
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI);
		// Null account type and name create a raw contact that belongs to no account.
		builder.withValue(RawContacts.ACCOUNT_TYPE, null);
		builder.withValue(RawContacts.ACCOUNT_NAME, null);

		ops.add(builder.build());

		// Set name for new contact
		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		// The back reference takes the raw contact id from the result of operation 0, so both data
		// inserts must come after the raw contact insert.
		builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
		builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		builder.withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName());
		ops.add(builder.build());

		// Set the sip address
		builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
		builder.withValue(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE);
		builder.withValue(SipAddress.SIP_ADDRESS, contact.getSipNumber());
		ops.add(builder.build());

		Uri res = null;
		try {
			ContentProviderResult[] cpr = context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);

			// Result 0 belongs to the raw contact insert; the id is parsed from the end of its
			// URI, and an exception during the batch makes the method return -1.
			if (cpr != null && cpr[0] != null) {
				res = cpr[0].uri;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ((res != null) ? ContentUris.parseId(res) : -1);
	}
	/**
	 * Deletes every Data row of the raw contact and leaves the RawContacts row in place.
	 */
	public static void deleteContact(Context context, Contact contact) {
		context.getContentResolver()
		.delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + "=?",
			new String[] { String.valueOf(contact.id) });
}
	

	/**
	 * Two updates, each limited to one MIME type for this raw contact, so the SIP value reaches
	 * only the SIP row and the name reaches only the name row; a row that does not exist is not
	 * created.
	 */
	public static void editContact(Context context, Contact contact) {
		context.getContentResolver().update(ContactsContract.Data.CONTENT_URI,
				contact.getDbContentValues(SipAddress.CONTENT_ITEM_TYPE),
				ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.RAW_CONTACT_ID
						+ "=?",
				new String[] { SipAddress.CONTENT_ITEM_TYPE, String.valueOf(contact.id) });

		context.getContentResolver().update(ContactsContract.Data.CONTENT_URI,
				contact.getDbContentValues(StructuredName.CONTENT_ITEM_TYPE),
				ContactsContract.Data.MIMETYPE + "=? and " + ContactsContract.Data.RAW_CONTACT_ID
						+ "=?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, String.valueOf(contact.id) });
	}

	// Utils functions
	private static Map<Long, Contact> extractContacts(Cursor c) {
		Map<Long, Contact> allContacts = new HashMap<Long, Contact>();
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						// If RAW_CONTACT_ID is missing, getColumnIndex gives -1 and getLong
						// throws; the catch below logs it and keeps the contacts already read.
						long id = c.getLong(c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

						Contact x = allContacts.get(id);
						if (x == null) {
							x = new Contact(id);
						}

						// The same object is reused for every row with this id, so later rows add
						// to the fields set by earlier ones.
						x.parseFromDB(c);

						allContacts.put(id, x);
					} while (c.moveToNext());
				}

			} catch (Exception e) {
				Log.e(THIS_FILE, "Error on looping over sip profiles", e);
			} finally {
				// The cursor is always closed here, so callers must not use it after this call.
				c.close();
			}

		}
		// Now posprocess
		// We cannot retrieve in one row both the phone number and the sip
		// profile
		// So for now we should not return contact without a sip profile
		// Contact without a phone number but with a sip profile are editable
		Map<Long, Contact> result = new HashMap<Long, Contact>();
		for (Long id : allContacts.keySet()) {
			Contact contact = allContacts.get(id);
			// Add to result only if there is a sip profile for the contact
			if (contact.getSipNumber() != null && !contact.getSipNumber().equals("")) {
				result.put(id, contact);
			}
		}
		return result;

	}

}
