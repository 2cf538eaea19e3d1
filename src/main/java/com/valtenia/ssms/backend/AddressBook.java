/*
 * Looks up the device address book through the Android contacts provider and turns its rows into
 * Contact data. Single numbers go through the phone-lookup filter URI. Bulk work uses two small
 * abstract query classes. AndroidContactsQuery walks the contacts and phone tables side by side by
 * contact id and hands each matching pair to process. ExternalIdQuery scans the phone table alone
 * until process returns true. Callers subclass these anonymously and collect results into maps or
 * lists captured from the enclosing method. A SecurityException from the provider is logged rather
 * than thrown, leaving a null or partial result.
 */
package com.valtenia.ssms.backend;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.InvalidPhoneNumberException;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Utils;
import com.valtenia.ssms.utils.VersionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Access to the android address book */
class AddressBook {
  private static final String TAG = AddressBook.class.getName();
  /**
   * True on API level 11 and above. PHOTO_THUMBNAIL_URI is only requested and read when this is
   * set, so every read of column index 2 below depends on it.
   */
  private static final boolean honeyCombOrAbove = VersionUtils.atLeast(11);

  /**
   * Column order matters: index 0 is the id, 1 the display name and 2 the thumbnail URI, which are
   * the indexes queryByPhoneNumber reads.
   */
  private static String[] fieldsForHONEYCOMBAndAbove = new String[] {
    PhoneLookup._ID,
    PhoneLookup.DISPLAY_NAME,
    PhoneLookup.PHOTO_THUMBNAIL_URI
  };

  private static String[] fieldsForHONEYCOMBAndBelow = new String[] {
    PhoneLookup._ID,
    PhoneLookup.DISPLAY_NAME
  };

  /** Returns contact with updated info */
  public static Contact loadContactInformation(Context ctx, Contact contact) {
    // A null contact or an empty number returns the argument unchanged. Otherwise the same object
    // is enriched in place with the first lookup match and then returned.
    if (contact != null) {
      String phoneNumber = contact.getPhoneNumber();
      if (!Utils.isEmpty(phoneNumber)) {
        QueryResult result = queryByPhoneNumber(ctx, phoneNumber);
        if (result != null) {
          String name = result.name;
          String photoUri = result.photoUri;
          contact.enrich(name, photoUri);
        }
      }
    }
    return contact;
  }

  /** Returns a QueryResult from phone number */
  public static QueryResult queryByPhoneNumber(Context ctx, String phoneNumber) {
    // Uri.encode escapes the leading '+' as %2B, so the whole number stays one path segment of the
    // filter URI.
    Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+" + phoneNumber));
    Cursor mProfileCursor = null;
    try {
      if (honeyCombOrAbove)
        mProfileCursor = ctx.getContentResolver().query(lookupUri, fieldsForHONEYCOMBAndAbove, null, null, null);
      else
        mProfileCursor = ctx.getContentResolver().query(lookupUri, fieldsForHONEYCOMBAndBelow, null, null, null);

      // A null cursor and a missing permission both give null, the same result as no match.
      if (mProfileCursor == null) return null;
    } catch(SecurityException e) {
      Log.e(TAG, "queryByPhoneNumber", e);
      return null;
    }

    QueryResult result = null;
    // Only the first matching row is used. On an empty cursor isAfterLast is true, and null is
    // returned.
    mProfileCursor.moveToFirst();
    if (!mProfileCursor.isAfterLast()) {
      result = new QueryResult();
      result.name = mProfileCursor.getString(1);
      if (honeyCombOrAbove)
        result.photoUri = mProfileCursor.getString(2);
      else
        result.photoUri = null;
    }
    mProfileCursor.close();
    return result;
  }


  /**
   * Rows arrive sorted by contact id, and the first id seen for a number is kept, so a number
   * shared by contacts 4 and 9 maps to 4. Returning false makes the scan read every row.
   */
  public static Map<PhoneNumber, Long> queryExternalIds(Context ctx) {
    final Map<PhoneNumber, Long> map = new HashMap<PhoneNumber, Long>();
    new ExternalIdQuery() {
      @Override
      protected boolean process(PhoneNumber phoneNumber, long contactId) {
        if (!map.containsKey(phoneNumber))
          map.put(phoneNumber, contactId);
        return false;
      }
    }.query(ctx);
    return map;
  }

  public static Long queryExternalId(Context ctx, final PhoneNumber phoneno) {
    // A one-element array lets the anonymous subclass write the result. It stays null when no row
    // matches.
    final Long[] externalId = new Long[] { null };
    new ExternalIdQuery() {
      @Override
      protected boolean process(PhoneNumber phoneNumber, long contactId) {
        boolean found = phoneNumber.equals(phoneno);
        if (found)
          externalId[0] = contactId;
        // Returning true on the first equal number stops the scan early.
        return found;
      }
    }.query(ctx);
    return externalId[0];
  }

  /**
   * Merges address-book entries into contacts and contactPhones, which must agree with each other
   * on entry. An unknown number gets a new Contact added to both; a known one has its existing
   * Contact enriched. Rows whose number PhoneNumber rejects are skipped.
   */
  public static void addAndroidContacts(
          Context ctx,
          final Map<PhoneNumber, Contact> contactPhones,
          final List<Contact> contacts) {
    long t = System.currentTimeMillis();
    new AndroidContactsQuery() {
      @Override
      protected void process(Cursor contactsCursor, Cursor phoneCursor) {
        try {
          PhoneNumber phoneNumber = new PhoneNumber(phoneCursor.getString(1));
          String displayName = contactsCursor.getString(0);
          // Column 2 exists only when buildContactsFields appended the thumbnail column.
          String photo = honeyCombOrAbove
                  ? contactsCursor.getString(2)
                  : null;

          Uri photoUri = photo != null
                  ? Uri.parse(photo)
                  : null;
          // A new contact gets the parsed Uri, while an existing one is enriched with the raw
          // photo string.
          Contact existing = contactPhones.get(phoneNumber);
          if (existing == null) {
            Contact c = new Contact(displayName, phoneNumber, photoUri);
            contacts.add(c);
            contactPhones.put(phoneNumber, c);
          } else
            existing.enrich(displayName, photo);
        } catch (InvalidPhoneNumberException e) {
        }
      }
    }.query(ctx.getContentResolver());
    Log.d(TAG, "time: " + (System.currentTimeMillis() - t));
  }

  /**
   * Plain holder filled by queryByPhoneNumber. photoUri stays null below API level 11.
   */
  public static class QueryResult {
    String name, photoUri;
  }

  /**
   * Joins the contacts table, limited to rows with a phone number, to the phone table. Both
   * queries sort by contact id, which the merge walk in query relies on.
   */
  private static abstract class AndroidContactsQuery {
    private static String contactsSelection =
            ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0";

    private static String[] contactsFields = buildContactsFields();

    private static String[] phoneFields = new String[] {
            Phone.CONTACT_ID,
            Phone.NUMBER
    };

    private static String[] keyContacts = new String[] { ContactsContract.Contacts._ID };
    private static String[] keyPhones = new String[] { Phone.CONTACT_ID };

    /**
     * If either cursor is null, nothing is processed. A SecurityException is logged, and the
     * finally block closes both cursors in every case.
     */
    public void query(ContentResolver cr) {
      Cursor contactsCursor = null;
      Cursor phonesCursor = null;
      try {
        contactsCursor = cr.query(
                ContactsContract.Contacts.CONTENT_URI,
                contactsFields,
                contactsSelection, null, ContactsContract.Contacts._ID);

        phonesCursor = cr.query(
                Phone.CONTENT_URI,
                phoneFields,
                null, null, Phone.CONTACT_ID);

        if (contactsCursor == null || phonesCursor == null)
          return;

        contactsCursor.moveToFirst();
        phonesCursor.moveToFirst();

        // both cursors are sorted by contact id, so walk them in parallel
        while (!phonesCursor.isAfterLast() && !contactsCursor.isAfterLast()) {
          // The contacts cursor only moves forward. Several phone rows of one contact are all
          // matched against the same contacts row; a phone row of a contact that is not listed
          // is passed over.
          long contactId = contactsCursor.getLong(1);
          long phoneContactId = phonesCursor.getLong(0);
          // Example: contact ids 1, 3, 5 and phone rows 3, 3, 4, 5. Phone 3 moves contacts from 1
          // to 3 and matches; the second 3 matches the same row; phone 4 moves contacts to 5 and
          // is skipped; phone 5 matches. Once contacts run out, contactId keeps the last id, which
          // is below phoneContactId, so nothing false matches.
          while (contactId < phoneContactId && !contactsCursor.isAfterLast()) {
            contactsCursor.moveToNext();
            if (!contactsCursor.isAfterLast())
              contactId = contactsCursor.getLong(1);
          }
          if (contactId == phoneContactId)
            process(contactsCursor, phonesCursor);
          phonesCursor.moveToNext();
        }
      } catch(SecurityException e) {
        Log.e(TAG, "AndroidContactsQuery", e);
      } finally {
        if (contactsCursor != null)
          contactsCursor.close();
        if (phonesCursor != null)
          phonesCursor.close();
      }
    }

    /**
     * Name comes first (index 0) and id second (index 1), the indexes read in query and process.
     * The thumbnail column is appended at index 2 only on API level 11 and above.
     */
    private static String[] buildContactsFields() {
      ArrayList<String> fields = new ArrayList<String>();
      fields.add(ContactsContract.Contacts.DISPLAY_NAME);
      fields.add(ContactsContract.Contacts._ID);
      if (honeyCombOrAbove)
        fields.add(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
      return fields.toArray(new String[ fields.size() ]);
    }

    protected abstract void process(Cursor contactsCursor, Cursor phoneCursor);
  }

  /**
   * Renames known contacts from the address book. Subclasses implement update, which gets each
   * tracked contact at most once, with a non-empty display name.
   */
  public static abstract class UpdateContactsQuery extends AndroidContactsQuery {
    private static class UpdateContact {
      private Contact contact;
      private boolean updated;

      public UpdateContact(Contact c) {
        contact = c;
        updated = false;
      }
    }

    /**
     * Keyed by normalized phone number. Filled by query and kept on the instance, so entries from
     * one call remain for the next.
     */
    private HashMap<PhoneNumber, UpdateContact> contactsByPhone =
            new HashMap<PhoneNumber, UpdateContact>();

    public UpdateContactsQuery() {
    }

    public void query(Context ctx, List<Contact> contacts) {
      // Only contacts with a contact id, not hidden and with a phone number are tracked. A later
      // contact with the same normalized number replaces an earlier one.
      for (Contact c : contacts)
        if (c.hasContactId() && !c.isHidden() && c.hasPhoneNumber())
          contactsByPhone.put(PhoneNumber.fromNormalized(c.contactRef.getPhoneNumber()),
                  new UpdateContact(c));
      super.query(ctx.getContentResolver());
    }

    @Override
    protected void process(Cursor contactsCursor, Cursor phoneCursor) {
      try {
        String displayName = contactsCursor.getString(0);

        UpdateContact uc =
                contactsByPhone.get(new PhoneNumber(phoneCursor.getString(1)));
        // The updated flag makes the first address-book row with a non-empty name win, even when
        // several phone rows share the number.
        if (uc != null && !uc.updated) {
          if (!Utils.isEmpty(displayName)) {
            update(uc.contact, displayName);
            uc.updated = true;
          }
        }
      } catch (InvalidPhoneNumberException e) {}
    }

    protected abstract void update(Contact contact, String displayName);
  }

  /**
   * Scans the phone table alone, sorted by contact id. Each parsable number goes to process until
   * it returns true or the rows run out.
   */
  private static abstract class ExternalIdQuery {
    public void query(Context ctx) {
      String[] fields = new String[] {
              Phone.CONTACT_ID,
              Phone.NUMBER
      };

      Cursor cursor = null;
      try {
        cursor = ctx.getContentResolver().query(
                Phone.CONTENT_URI,
                fields,
                null, null, Phone.CONTACT_ID);

        if (cursor != null && cursor.getCount() > 0) {
          boolean end = false;
          cursor.moveToFirst();
          // The cursor advances even when a number fails to parse, so an invalid row never stalls
          // the loop.
          while (!cursor.isAfterLast() && !end) {
            try {
              PhoneNumber phoneNumber = new PhoneNumber(cursor.getString(1));
              long contactId = cursor.getLong(0);
              end = process(phoneNumber, contactId);
            } catch(InvalidPhoneNumberException e) {
            }
            cursor.moveToNext();
          }
        }
      } catch(SecurityException e) {
        Log.e(TAG, "query ExternalId", e);
      } finally {
        if (cursor != null)
          cursor.close();
      }
    }

    protected abstract boolean process(PhoneNumber phoneNumber, long contactId);
  }
}
