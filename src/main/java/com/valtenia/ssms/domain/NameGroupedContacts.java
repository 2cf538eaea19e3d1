/*
 * Bundles several contacts that share a name behind one representative contact. Name, avatar and
 * phone number come from the representative, while status and phone number collection look at
 * every contact in the list. Equality and hash use only the representative, so two groups with
 * different member lists but the same representative are equal. Matcher compiles a search string
 * once and tests groups by name or by any member's phone number.
 */
package com.valtenia.ssms.domain;

import android.net.Uri;

import com.valtenia.ssms.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Groups several contacts with the same name. Mostly used in ContactList
 * Views.
 */
public class NameGroupedContacts {

    private Contact representativeContact;

    private List<Contact> contacts;

    /**
     * The list is stored as given, so later changes to it show up in this group.
     */
    public NameGroupedContacts(List<Contact> contacts, Contact representativeContact) {
        this.contacts = contacts;
        this.representativeContact = representativeContact;
    }

    public List<Contact> getContacts() {
        return contacts;
    };

    public Contact getRepresentativeContact() {
        return representativeContact;
    }

    public String getName() {
        return representativeContact.getName();
    }

    public String getName(Contact.Sort sort) {
        return representativeContact.getName(sort);
    }

    public Uri getAvatar() {
        return representativeContact.getAvatar();
    }

    /**
     * Returns the status with the highest ordinal among all contacts, e.g. ordinals 0 and 2 give
     * values()[2]; an empty list gives null. The result depends on the declaration order of
     * ContactStatus.
     */
    public Contact.ContactStatus getStatus() {
        Contact.ContactStatus status = null;
        for (Contact c : getContacts()) {
            if (status == null) {
                status = c.getStatus();
            } else {
                int maxOrdinal = Math.max(c.getStatus().ordinal(), status.ordinal());
                status = Contact.ContactStatus.values()[maxOrdinal];
            }
        }
        return status;
    }

    public String getPhoneNumber() {
        return representativeContact.getPhoneNumber();
    }

    /**
     * Contacts without a phone number are skipped, so the result can be shorter than size().
     */
    public List<String> collectPhoneNumbers() {
        List<String> result = new ArrayList<String>(size());

        for (Contact c : getContacts()) {
            if (c.hasPhoneNumber()) {
                result.add(c.getPhoneNumber());
            }
        }

        return result;
    }

    /**
     * Counts contacts, not distinct numbers, so two contacts with the same number still count as
     * multiple.
     */
    public boolean hasMultiplePhoneNumbers() {
        return size() > 1;
    }

    public int size() {
        return getContacts().size();
    }

    public Contact get(int position) {
        return getContacts().get(position);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NameGroupedContacts) {
            NameGroupedContacts g = (NameGroupedContacts) obj;
            return representativeContact.equals(g.representativeContact);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return NameGroupedContacts.class.hashCode() * representativeContact.hashCode();
    }

    /**
     * POJO for name search.
     */
    public static class Matcher {

        private Pattern namePattern;

        private Pattern phonePattern;

        /**
         * String.valueOf turns a null search string into the literal text "null". The .* on both
         * sides lets the text appear anywhere in the value; names ignore case and phone numbers do
         * not.
         */
        public Matcher(String searchStr) {
            // the search text is matched literally, not as a regular expression
            String quoted = Pattern.quote(String.valueOf(searchStr));
            namePattern = Pattern.compile(".*" + quoted + ".*", Pattern.CASE_INSENSITIVE);
            phonePattern = Pattern.compile(".*" + quoted + ".*");
        }

        /**
         * True if the representative's non-empty name matches or any contact's non-empty phone
         * number matches; empty values never match.
         */
        public boolean match(NameGroupedContacts contacts) {
            String name = contacts.getName();
            boolean matches = !Utils.isEmpty(name) && Utils.matches(namePattern, name);
            for (Contact c : contacts.getContacts()) {
                matches = matches
                        || (!Utils.isEmpty(c.getPhoneNumber()) && Utils.matches(phonePattern, c.getPhoneNumber()));
            }
            return matches;
        }

    }

}
