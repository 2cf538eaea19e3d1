/*
 * References one contact either by contact id or by normalized phone number, and the id takes
 * precedence whenever it is set. Lookup, equality and hashing all check the id first and use the
 * phone number only when there is no id. Phone numbers are stored in their normalized form taken
 * from PhoneNumber. For parcels, CREATOR reads a boolean group flag first, then the phone number
 * and id in the order writeToParcel writes them after the superclass data, with -1 standing for a
 * missing id.
 */
package com.valtenia.ssms.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.utils.Utils;

import java.util.regex.Pattern;

public class SingleContactRef extends ContactRef {

    private String phoneNumber = null;
    private Integer contactId = null;

    /**
     * An optional leading plus followed by digits, hyphens or spaces.
     */
    private static final Pattern phonePattern = Pattern.compile("\\+?([0-9]|-| )+");

    public SingleContactRef(int contactId) {
        this.contactId = contactId;
    }

    public SingleContactRef(int contactId, PhoneNumber phoneNumber) {
        this.contactId = contactId;
        this.phoneNumber = phoneNumber == null ? null : phoneNumber.normalizedPhoneNumber;
    }

    public SingleContactRef(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber == null ? null : phoneNumber.normalizedPhoneNumber;
    }

    public IContact getIContact() {
        return getContact();
    }

    /**
     * With an id the contact is looked up by id; otherwise the stored normalized number is wrapped
     * again and looked up by phone.
     */
    public Contact getContact() {
        return contactId != null ? searchById(contactId) : searchByPhone(phoneNumber);
    }

    public boolean isGroup() {
        return false;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Unboxes contactId, so callers check hasContactId first.
     */
    public int getContactId() {
        return contactId;
    }

    public boolean hasContactId() {
        return this.contactId != null;
    }

    public boolean hasPhoneNumber() {
        return this.phoneNumber != null && Utils.matches(SingleContactRef.phonePattern, phoneNumber);
    }

    @Override
    public String toString() {
        return "SingleContactRef: " + phoneNumber + " " + contactId;
    }

    /**
     * When this ref has an id, only the ids are compared and the phone numbers are ignored;
     * without an id the phone numbers are compared; with neither, the result is false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof SingleContactRef)) {
            return false;
        }
        SingleContactRef ref = (SingleContactRef) obj;
        if (contactId != null) {
            return contactId.equals(ref.contactId);
        } else if (phoneNumber != null) {
            return phoneNumber.equals(ref.phoneNumber);
        } else {
            return false;
        }
    }

    /**
     * Mirrors equals: the id hash when an id is set, otherwise the phone hash, or 0 if both are
     * missing.
     */
    @Override
    public int hashCode() {
        if (contactId != null) {
            return SingleContactRef.class.hashCode() * contactId.hashCode();
        } else {
            return SingleContactRef.class.hashCode() * (phoneNumber == null ? 0 : phoneNumber.hashCode());
        }
    }

    /**
     * Any missing number gives false. fromNormalized keeps the string unchanged, so this compares
     * the stored normalized strings; an empty stored number would make fromNormalized throw
     * RuntimeException.
     */
    public boolean equalPhoneNumber(SingleContactRef ref) {
        return phoneNumber == null || ref == null || ref.phoneNumber == null
                ? false
                : PhoneNumber.fromNormalized(phoneNumber)
                        .equals(PhoneNumber.fromNormalized(ref.phoneNumber));
    }

    // PARCELABLE ---------------------------------------------

    protected SingleContactRef(Parcel in) {
        // The group flag has already been consumed by CREATOR, so reading starts at the phone
        // number.
        readFromParcel(in);
    }

    public static final Parcelable.Creator<SingleContactRef> CREATOR
            = new Parcelable.Creator<SingleContactRef>() {
        @Override
        public SingleContactRef createFromParcel(Parcel in) {
            boolean isGroup = Utils.readBoolean(in);
            assert !isGroup;
            return new SingleContactRef(in);
        }

        @Override
        public SingleContactRef[] newArray(int size) {
            return new SingleContactRef[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(phoneNumber);
        out.writeInt(contactId == null ? -1 : contactId);
    }

    /**
     * -1 maps back to null, so a real contact id of -1 would not survive a parcel round trip.
     */
    public void readFromParcel(Parcel in) {
        phoneNumber = in.readString();
        int id = in.readInt();
        contactId = id == -1 ? null : id;
    }

    private Contact searchByPhone(String phoneNumber) {
        return Backend.getContactByPhone(PhoneNumber.fromNormalized(phoneNumber));
    }

    private Contact searchById(int contactId) {
        return hook(Backend.getContactById(contactId));
    }

    /**
     * Returns the contact unchanged.
     */
    @SuppressWarnings("checkstyle:DesignForExtension")
    private Contact hook(Contact c) {
        return c;
    }

}
