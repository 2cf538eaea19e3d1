/*
 * Keeps contacts in two concurrent maps: those with a backend contact id are keyed by that id, and
 * those known only by phone are keyed by normalized number. It also holds chat groups keyed by
 * reference and a per-filter memo of name-grouped lists. A reload pages contacts from the native
 * backend, merges the Android address book, builds new maps and then swaps them in. Lookups fall
 * back to the backend on a miss and cache non-null results. Event handlers reload or evict single
 * entries, and contact changes, reloads and sort changes clear the memo.
 */
package com.valtenia.ssms.backend;

import android.content.Context;

import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.NameGroupedContacts;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SSMSContactsCache {

    private static final String TAG = SSMSContactsCache.class.getName();
    
    private ContactsCacheByPhone contactsCacheByPhone = new ContactsCacheByPhone(0);
    private ContactsCacheById contactsCacheById = new ContactsCacheById(0);
    private ChatContactGroupsCache chatContactGroups = new ChatContactGroupsCache(0);

    private Context mContext;

    /**
     * Filled lazily per filter by getNameGroupedContacts, and emptied on contact changes, sort
     * changes and reloads.
     */
    private NameGroupedContactsCache nameGroupedContactsCache = new NameGroupedContactsCache();

    public SSMSContactsCache(Context context) {
        this.mContext = context;
    }

    /**
     * Shares the instance lock with the contact event handlers, so a reload and a single-contact
     * update never interleave; the getters take no lock.
     */
    public synchronized void sync() {
        resync();
    }

    /* phone */

    public List<NameGroupedContacts> getNameGroupedContacts(final Contact.ContactGroupFilter filter) {
        // Group chats are not built here, because the lists come from single contacts filtered by
        // the filter's contactFilter. The check runs only when assertions are enabled.
        assert filter != Contact.ContactGroupFilter.GROUP;
        List<NameGroupedContacts> result = nameGroupedContactsCache.get(filter);
        // The lookup and the store are separate calls, so two threads may both build the list, and
        // the later store wins.
        if (result == null) {
            result = this.buildSimpleContactGroups(filter);
            nameGroupedContactsCache.put(filter, result);
        }
        return result;
    }

    public List<ChatContactGroup> getContactGroups() {
        // Copies the values into a new list before sorting, so callers get a snapshot and the map
        // is left untouched.
        List<ChatContactGroup> result = Utils.addAllValues(chatContactGroups, new ArrayList<ChatContactGroup>(chatContactGroups.size()));
        Collections.sort(result, new ChatContactGroup.GroupComparator());
        return result;
    }

    public ChatContactGroup getContactGroup(final ChatContactRef groupRef) {
        ChatContactGroup result = chatContactGroups.get(groupRef);
        // On a miss the group is fetched by id; a null result is not cached, so the next call asks
        // the backend again.
        if (result == null) {
            result = NativeBackend.getChatContactGroup(groupRef.getGroupId());
            if (result != null) {
                chatContactGroups.put(groupRef, result);
            }
        }
        return result;
    }

    public List<Contact> getAllContacts(){
        return getContacts(Contact.ContactFilter.ALL, false);
    }

    public Contact getContactByPhone(final String normalizedPhone) {
        // The phone map holds only contacts without a backend id. A miss here falls back to
        // loadContactByPhone, which first asks the backend for an id. The result is stored under
        // its own reference, so it can land in the id map.
        Contact result = contactsCacheByPhone.get(normalizedPhone);
        if (result == null) {
            result = loadContactByPhone(PhoneNumber.fromNormalized(normalizedPhone));
            if (result != null) {
                putContact(result);
            }
        }
        return result;
    }

    /* ssms id */

    public Contact getContactById(final int contactId) {
        Contact result = contactsCacheById.get(contactId);
        // On a miss the contact is loaded from the backend through the address book; null results
        // are not cached.
        if (result == null) {
            result = loadContactById(contactId);
            if (result != null) {
                putContact(result);
            }
        }
        return result;
    }

    public boolean isContactSyncActive() {
        boolean result = false;

        // Scans only the id map; one unsynced contact is enough to return true.
        for (Contact c : contactsCacheById.values()) {
            if (!c.isSynced()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public List<Contact> getContacts(final Contact.ContactFilter mFilter) {
        return getContacts(mFilter, true);
    }

    /**
     * Each filter builds a new list, so callers may change it freely. When sorting is asked for,
     * it uses the contact sort read from settings at call time.
     */
    public List<Contact> getContacts(final Contact.ContactFilter mFilter, boolean sort) {
        List<Contact> contacts = null;

        switch (mFilter) {
            case ALL: {
                contacts = new ArrayList<Contact>(contactsCacheByPhone.size() + contactsCacheById.size());
                Utils.addAllValues(contactsCacheByPhone, contacts);
                Utils.addAllValues(contactsCacheById, contacts);
                break;
            }
            case WITH_PUBKEY: {
                contacts = new ArrayList<Contact>(contactsCacheById.size());
                for (Contact c: contactsCacheById.values()) {
                    if (c.hasPublicKey()) {
                        contacts.add(c);
                    }
                }
                break;
            }
            case WITH_PHONENO: {
                // Every phone-only contact is included without a check, because it is keyed by its
                // number; contacts with an id are included only if they have a phone number.
                contacts = new ArrayList<Contact>(contactsCacheByPhone.size() + contactsCacheById.size());
                Utils.addAllValues(contactsCacheByPhone, contacts);
                for (Contact c: contactsCacheById.values()) {
                    if (c.hasPhoneNumber()) {
                        contacts.add(c);
                    }
                }
                break;
            }
            case WITHOUT_SSMS_ID: {
                contacts = new ArrayList<Contact>(contactsCacheByPhone.size());
                Utils.addAllValues(contactsCacheByPhone, contacts);
                break;
            }
            case WITHOUT_RECOMMENDATION: {
                contacts = new ArrayList<Contact>(contactsCacheByPhone.size() + contactsCacheById.size());
                // ssms contacts first
                for (Contact c: contactsCacheById.values()) {
                    if (c.hasPhoneNumber() && !c.isRecommendationAlreadySent() && !c.hasPublicKey()) {
                        contacts.add(c);
                    }
                }
                for (Contact c: contactsCacheByPhone.values()) { // *ByPhone only contains phone contacts
                    if (!c.isRecommendationAlreadySent()) {
                        contacts.add(c);
                    }
                }
                break;
            }
        }

        if (sort) {
            Collections.sort(contacts, new Contact.ContactsComparator(Backend.getSettings().getContactSort()));
        }
        return contacts;
    }

    public synchronized void onNewContact(final SingleContactRef contactRef) {
        // A null load removes the id entry through putContact, since the concurrent maps cannot
        // hold null values.
        putContact(contactRef, loadContactById(contactRef.getContactId()));
        nameGroupedContactsCache.clear();
    }

    public synchronized void onContactUpdated(final SingleContactRef contactRef) {
        Contact c = loadContactById(contactRef.getContactId());
        putContact(contactRef, c);
        if (null != c)
            Log.d(TAG, "onContactUpdated " + c.getName() + " " + c.hasPublicKey());

        nameGroupedContactsCache.clear();
    }

    public synchronized void onContactPresenceUpdated(final SingleContactRef contactRef) {
        // Only a contact already in the id map is touched: its online flag is set on that object
        // and the object is stored again. The name-grouped memo is kept.
        Contact c = contactsCacheById.get(contactRef.getContactId());
        if (c != null) {
            c.setOnline(Backend.isContactOnline(contactRef));
            putContact(contactRef, c);
        }
    }

    public synchronized void onContactsRefresh(Backend.ContactsRefreshReason reason) {
        if (reason == Backend.ContactsRefreshReason.PHONE_CONTACTS_CHANGE) {
            resync();
        }
    }


    public void onContactSortChange(Contact.Sort newSort) {
        // Clearing the memo makes the next request rebuild its lists with the sort read from
        // settings at that time.
        nameGroupedContactsCache.clear();
    }

    /**
     * The group handlers take no lock; a null backend result leaves the map unchanged.
     */
    public void onNewContactGroup(ChatContactRef groupRef) {
        ChatContactGroup group = NativeBackend.getChatContactGroup(groupRef.getGroupId());
        if (group != null) {
            chatContactGroups.put(groupRef, group);
        }
    }

    public void onContactGroupUpdated(ChatContactRef groupRef) {
        ChatContactGroup group = NativeBackend.getChatContactGroup(groupRef.getGroupId());
        if (group == null) {
            chatContactGroups.remove(groupRef);
        } else {
            chatContactGroups.put(groupRef, group);
        }
    }

    public void onNewGroupMember(ChatContactRef groupRef, SingleContactRef memberRef) {
        // Members are added only to a group that is already cached; an uncached group is fetched
        // whole on its next lookup.
        ChatContactGroup group = chatContactGroups.get(groupRef);
        if (group != null) {
            group.add(memberRef.getContactId());
        }
    }

    public void onGroupMemberUpdated(ChatContactRef groupRef, SingleContactRef memberRef) {
        ChatContactGroup group = chatContactGroups.get(groupRef);
        if (group != null) {
            group.remove(memberRef.getContactId());
        }
    }

    /* private */

    private void resync() {
        // Pages through backend contacts ten at a time, asking for each page from the last id of
        // the previous one, and stops at the first page shorter than ten. For 25 contacts the
        // pages hold 10, 10 and 5; for exactly 20, a third, empty page ends the loop.
        final int phoneBlockSize = 10;
        int total = NativeBackend.getContactsCount();
        // Maps each backend contact's normalized number to the contact, and is handed to the
        // address book merge along with the list.
        Map<PhoneNumber, Contact> phones = new HashMap<PhoneNumber, Contact>(total);
        List<Contact> backendContacts = new ArrayList<Contact>(total);
        int lastContactId = 0;
        while (true) {
            Contact[] blockContacts = NativeBackend.getContacts(lastContactId, phoneBlockSize);
            for (Contact c: blockContacts) {
                backendContacts.add(c);
                String phoneNumber = c.getPhoneNumber();
                if (phoneNumber != null)
                    phones.put(PhoneNumber.fromNormalized(phoneNumber), c);

            }
            if (blockContacts.length < phoneBlockSize) {
                break;
            }
            lastContactId = blockContacts[blockContacts.length-1].getContactId();
        }

        // total now counts backend contacts only, so whatever the address book merge appends makes
        // up the difference that sizes the phone map.
        total = backendContacts.size();
        AddressBook.addAndroidContacts(mContext, phones, backendContacts);

        ContactsCacheByPhone contactsCacheByPhone = new ContactsCacheByPhone(backendContacts.size()-total);
        ContactsCacheById contactsCacheById = new ContactsCacheById(total);

        for (Contact c: backendContacts) {
            // Every contact is routed by its own reference: those with an id go to the id map, and
            // the rest that have a number go to the phone map.
            putContact(contactsCacheByPhone, contactsCacheById, c.contactRef, c);
        }

        ChatContactGroup cg[] = NativeBackend.getChatContactGroups();
        ChatContactGroupsCache groupsCache = new ChatContactGroupsCache(cg.length);
        for (ChatContactGroup c: cg) {
            groupsCache.put(new ChatContactRef(c.getId()), c);
        }

        // All maps are filled locally and assigned only at the end, so the current ones stay in
        // use for the whole load.
        this.contactsCacheByPhone = contactsCacheByPhone;
        this.contactsCacheById = contactsCacheById;
        this.chatContactGroups = groupsCache;
        nameGroupedContactsCache.clear();
    }

    private void putContact(final Contact contact) {
        putContact(contact.contactRef, contact);
    }

    private void putContact(final SingleContactRef contactRef, Contact contact) {
        putContact(contactsCacheByPhone, contactsCacheById, contactRef, contact);
    }

    /**
     * Routes by reference. With a contact id, the contact goes into the id map and any phone-map
     * entry for the same number is removed, so it is not listed twice. With only a number, it goes
     * into the phone map. A null contact removes the entry instead, as these maps reject null
     * values. A reference with neither an id nor a number changes nothing.
     */
    private void putContact(ConcurrentHashMap<String, Contact> contactsByPhone, ConcurrentHashMap<Integer, Contact> contactsById,
                            final SingleContactRef ref, Contact contact) {
        String phoneNumber = ref.getPhoneNumber();
        if (ref.hasContactId()) {
            int contactId = ref.getContactId();
            if (contact != null) {
                contactsById.put(contactId, contact);
                if (phoneNumber != null) {
                    contactsByPhone.remove(phoneNumber);
                }
            } else {
                contactsById.remove(contactId);
            }
        } else if (phoneNumber != null) {
            if (contact != null) {
                contactsByPhone.put(phoneNumber, contact);
            } else {
                contactsByPhone.remove(phoneNumber);
            }
        }
    }

    private Contact loadContactByPhone(PhoneNumber phoneNumber) {
        // Asks the backend for the id behind the number and looks it up, which may cache the
        // contact. If that yields no contact, a new one is made from the number alone. Either way,
        // address book details are added before returning.
        final int contactId = NativeBackend.getContactId(phoneNumber.normalizedPhoneNumber);
        Contact contact = getContactById(contactId);
        if (contact == null) {
            contact = new Contact(null, phoneNumber);
        }
        return AddressBook.loadContactInformation(mContext, contact);
    }

    private Contact loadContactById(final int ssmsId) {
        return AddressBook.loadContactInformation(mContext, NativeBackend.getContact(ssmsId));
    }

    private List<NameGroupedContacts> buildSimpleContactGroups(final Contact.ContactGroupFilter filter) {
        // Contacts arrive sorted by the settings' sort. Hidden or unnamed contacts and those
        // without a number are skipped, and runs of equal display names become one group. With
        // names Ann, Ann, Bob the result is a group of two and a group of one; equal names
        // separated by another name form separate groups.
        List<Contact> contacts = getContacts(filter.contactFilter);

        List<NameGroupedContacts> mGroups = new ArrayList<>(contacts.size());

        if (contacts.isEmpty()) {
            return mGroups;
        }
        List<Contact> currentContactGroup = new ArrayList<>();
        Contact representativeContact = null;
        // Seeded with the first contact's name, so a first kept contact with that name does not
        // flush an empty group; if it differs, the empty flush is ignored by addGroup.
        String lastContactDisplayName = contacts.get(0).getName();

        for (Contact contact: contacts) {
            if (contact.isHidden() || !contact.hasName() || !contact.hasPhoneNumber()) {
                continue;
            }

            String contactDisplayName = contact.getName();

            if (!contactDisplayName.equals(lastContactDisplayName)) {
                addGroup(filter, mGroups, currentContactGroup, representativeContact);
                currentContactGroup = new ArrayList<>();
                representativeContact = null;
                lastContactDisplayName = contactDisplayName;
            }

            currentContactGroup.add(contact);
        }

        // Add group for the last elements
        addGroup(filter, mGroups, currentContactGroup, representativeContact);

        return mGroups;
    }

    private static void addGroup(Contact.ContactGroupFilter filter, List<NameGroupedContacts> groups, List<Contact> group, Contact representativeContact) {
        // Empty groups are skipped; without a representative, the group's first contact stands for
        // it.
        if (!group.isEmpty()) {
            Contact firstContact;
            if (representativeContact == null) {
                firstContact = group.get(0);
            } else {
                firstContact = representativeContact;
            }

            groups.add(new NameGroupedContacts(group, firstContact));
        }
    }

    private class ContactsCacheByPhone extends ConcurrentCache<String, Contact> {

        public ContactsCacheByPhone(int size) {
            super(size);
        }

    }

    private class ContactsCacheById extends ConcurrentCache<Integer, Contact> {

        public ContactsCacheById(int size) {
            super(size);
        }

    }

    private class ChatContactGroupsCache extends ConcurrentCache<ChatContactRef, ChatContactGroup> {

        public ChatContactGroupsCache(int size) {
            super(size);
        }

    }

    @SuppressWarnings("serial")
    private class ConcurrentCache<K, V> extends ConcurrentHashMap<K, V> {

        public ConcurrentCache(int size) {
            // Initial capacity comes from size, with load factor 0.75 and concurrency level 4;
            // like any ConcurrentHashMap, it rejects null keys and values.
            super(size, 0.75F, 4);
        }

    }

    @SuppressWarnings("serial")
    private class NameGroupedContactsCache extends Hashtable<Contact.ContactGroupFilter, List<NameGroupedContacts>> { }

}
