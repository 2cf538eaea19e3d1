/*
 * References a group chat by its integer group id, resolving the group through Backend on each
 * call. It writes itself to a Parcel as the base class's group flag followed by the id. Equality
 * and hashing depend only on the group id.
 */
package com.valtenia.ssms.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.utils.Utils;

public class ChatContactRef extends ContactRef
{
    public static final Parcelable.Creator<ChatContactRef> CREATOR = new Parcelable.Creator<ChatContactRef>() {
        public ChatContactRef createFromParcel(Parcel in)
        {
            // Consumes the leading flag written by ContactRef.writeToParcel; the protected
            // constructor reads only the id, which lets ContactRef.CREATOR call it after reading
            // the flag itself.
            boolean group = Utils.readBoolean(in);
            assert group;
            return new ChatContactRef(in);
        }

        public ChatContactRef[] newArray(int size)
        {
            return new ChatContactRef[size];
        }
    };

    private int groupId;

    public ChatContactRef(int groupId)
    {
        this.groupId = groupId;
    }

    protected ChatContactRef(Parcel in)
    {
        readFromParcel(in);
    }

    public IContact getIContact() { return getContactGroup(); }
    public ChatContactGroup getContactGroup() { return Backend.getContactGroup(this); }

    public boolean isGroup()
    {
        return true;
    }

    public int getGroupId() { return groupId; }

    @Override
    public String toString()
    {
        return "ChatContactRef: " + groupId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof ChatContactRef)
        {
            ChatContactRef other = (ChatContactRef)obj;
            return groupId == other.groupId;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Equal ids give equal hashes, as equals requires; group id 0 hashes to 0.
        return ChatContactRef.class.hashCode() * groupId;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeInt(groupId);
    }

    public void readFromParcel(Parcel in)
    {
        groupId = in.readInt();
    }
}
