/*
 * Abstract reference to either a single contact or a group chat. It is parcelled with a leading
 * group flag, which the shared CREATOR reads to pick the concrete subclass; that subclass's
 * constructor then reads the rest.
 */
package com.valtenia.ssms.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtenia.ssms.utils.Utils;

public abstract class ContactRef implements Parcelable
{
    public abstract IContact getIContact();

    public abstract boolean isGroup();

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        Utils.writeBoolean(out, this.isGroup());
    }


    public static final Parcelable.Creator<ContactRef> CREATOR = new Parcelable.Creator<ContactRef>() {
        public ContactRef createFromParcel(Parcel in)
        {
            boolean group = Utils.readBoolean(in);
            return group ? new ChatContactRef(in) : new SingleContactRef(in);
        }

        public ContactRef[] newArray(int size)
        {
            return new ContactRef[size];
        }
    };

    /**
     * A group id takes precedence over a contact id: both set yields a ChatContactRef, only a
     * contact id a SingleContactRef with id and phone, and neither a phone-only reference.
     */
    public static ContactRef create(Integer contactId, Integer groupId, PhoneNumber phoneNumber)
    {
        ContactRef r;
        if (groupId != null)
            r = new ChatContactRef(groupId);
        else if (contactId != null)
            r = new SingleContactRef(contactId, phoneNumber);
        else
            r = new SingleContactRef(phoneNumber);
        return r;
    }
}
