/*
 * Represents a group chat as an IContact, holding its group id in a ChatContactRef along with its
 * name, an active flag, three permission flags and a mutable list of member ids. Member Contact
 * objects are looked up lazily through Backend and cached until add or remove changes the id list.
 * Equality and hashing follow the ChatContactRef, so two instances with the same group id are
 * equal whatever their members. Nested helpers sort groups by name and match them against a search
 * text.
 */
package com.valtenia.ssms.domain;

import android.net.Uri;
import android.text.TextUtils;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.utils.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ChatContactGroup implements IContact
{
    public ChatContactRef contactRef = null;

    private String name;
    private Uri avatar;
    private boolean active;
    private boolean canEdit;
    private List<Integer> contactIds;
    private List<Contact> contacts = null;
    private boolean canAddMembers;
    private boolean canRemoveMembers;

    public ChatContactGroup(int id,
                            String name,
                            boolean active,
                            boolean canEdit,
                            boolean canAddMembers,
                            boolean canRemoveMembers,
                            Integer[] contacts)
    {
        this.contactRef = new ChatContactRef(id);
        this.name = name;
        this.active = active;
        this.canEdit = canEdit;
        this.contactIds = Utils.toMutableList(contacts);
        this.canAddMembers = canAddMembers;
        this.canRemoveMembers = canRemoveMembers;
    }

    /**
     * Only a contact that carries a contact id can match; one without an id returns false without
     * scanning.
     */
    public boolean contains(Contact c)
    {
        if (c.hasContactId())
            for (Integer id : contactIds)
                if (id != null && id == c.getContactId())
                    return true;
        return false;
    }

    public boolean hasEditPermission() { return canEdit; }

    public boolean hasAddPermission() { return canAddMembers; }

    public boolean hasRemovePermission() { return canRemoveMembers; }

    public void add(int contactId)
    {
        contactIds.add(contactId);
        // Clearing the cache makes the next getContacts rebuild the members from the updated ids.
        contacts = null;
    }

    public void remove(int contactId)
    {
        // Boxing the id makes List.remove drop the first element equal to that value instead of
        // removing by index; an id not in the list leaves it unchanged.
        contactIds.remove(new Integer(contactId));
        contacts = null;
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     * Returns the live list, so changes made through it do not clear the cached contacts the way
     * add and remove do.
     */
    public List<Integer> getContactIds()
    {
        return contactIds;
    }

    public List<Contact> getContacts()
    {
        // Built on first call with one Backend lookup per id, in contactIds order, which
        // get(position) relies on.
        if (contacts == null)
        {
            contacts = new ArrayList<Contact>(contactIds.size());
            for (Integer id : contactIds)
                contacts.add(Backend.getContactById(id));
        }
        return contacts;
    }

    public String getName(Contact.Sort sort) { return this.getName(); }
    public String getName() { return this.name; }

    public Uri getAvatar()
    {
        if (this.avatar == null)
        {
            this.avatar = Uri.parse("android.resource://de.simyo.app.sayhey/drawable/default_pic_gruppenchat");
        }
        return this.avatar;
    }

    public int size() { return this.contactIds.size(); }
    /**
     * Adds one to the member count when the group is active, e.g. three ids give 4 if active and 3
     * if not.
     */
    public int groupSize() { return this.size() + (active ? 1 : 0); }
    public Contact get(int position) { return this.getContacts().get(position); }

    public int getId() { return this.contactRef.getGroupId(); }

    public String getMembersDisplay()
    {
        // Joins each member's toString, which for Contact is its name or phone number, into one
        // comma-separated line.
        return TextUtils.join(", ", this.getContacts());
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ChatContactGroup && this.contactRef.equals(((ChatContactGroup)obj).contactRef);
    }
    @Override
    public int hashCode()
    {
        return this.contactRef.hashCode();
    }


    public static class GroupComparator implements Comparator<ChatContactGroup>
    {
        public int compare(ChatContactGroup c1, ChatContactGroup c2)
        {
            Collator myCollator = Collator.getInstance();
            // Names are lowercased and then compared with the default-locale Collator.
            return myCollator.compare(getName(c1), getName(c2));
        }

        private String getName(ChatContactGroup c)
        {
            return c.getName().toLowerCase();
        }
    }

    public static class Matcher
    {
        private Pattern namePattern;

        public Matcher(String searchStr)
        {
            // Pattern.quote makes regex characters in the search text literal, and the wildcards
            // let it appear anywhere in the name, ignoring case; a null search string becomes the
            // literal text "null" through String.valueOf.
            this.namePattern = Pattern.compile(".*" + Pattern.quote(String.valueOf(searchStr)) + ".*",
                    Pattern.CASE_INSENSITIVE);
        }

        public boolean match(ChatContactGroup group)
        {
            String name = group.getName();
            // Groups with a null or empty name never match.
            return !Utils.isEmpty(name) && Utils.matches(this.namePattern, name);
        }

    }
}
