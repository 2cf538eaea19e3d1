/*
 * Sits in front of one contacts cache and one conversations cache. It passes every lookup and
 * every listener callback straight to the matching cache, and its only own state is two readiness
 * flags. Each flag is set after its cache's sync returns and is never cleared, so isReady turns
 * true once both syncs have run, in either order, and then stays true. The two public cache fields
 * can also be used directly, which bypasses the flags.
 */
package com.valtenia.ssms.backend;

import android.content.Context;

import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.NameGroupedContacts;
import com.valtenia.ssms.domain.SingleContactRef;

import java.util.List;

/**
 * Combines the contacts cache and the conversations cache and forwards backend events to them.
 */
class SSMSCache implements SystemMessageHandler.ContactGroupListener, SystemMessageHandler.ContactListener, SystemMessageHandler.MessageListener {

    @SuppressWarnings("unused")
    private static final String TAG = SSMSCache.class.getName();

    public SSMSContactsCache contactsCache;
    public SSMSConversationsCache conversationsCache;
    /**
     * Each flag turns true only after its cache's sync returns without throwing, and nothing sets
     * it back to false.
     */
    private boolean contactsSync = false;
    private boolean conversationSync = false;

    public SSMSCache(Context mContext) {
        this.contactsCache = new SSMSContactsCache(mContext);
        this.conversationsCache = new SSMSConversationsCache();
    }

    public void syncContacts() {
        // The contacts sync runs a full reload under the contacts cache's lock, so it waits for
        // any synchronized contact event handler that is already running.
        this.contactsCache.sync();
        this.contactsSync = true;
    }

    public void syncConversations() {
        this.conversationsCache.sync();
        this.conversationSync = true;
    }

    public boolean isContactsCacheReady() {
        return contactsSync;
    }

    public boolean isConversationCacheReady() {return conversationSync; }

    public boolean isReady() {
        return isContactsCacheReady() && isConversationCacheReady();
    }

    /**
     * Only one conversation's count is kept, so asking for another contact or for a group replaces
     * it with a fresh backend query.
     */
    public int getConversationMessagesCount(final int contactId) {
        return conversationsCache.getConversationMessagesCount(contactId);
    }

    public int getGroupConversationMessagesCount(final int groupId) {
        return conversationsCache.getGroupConversationMessagesCount(groupId);
    }

    /**
     * Returns 0 when no sequence number exists at that position, for example past the end of the
     * conversation.
     */
    public int getConversationMessageSeq(final int contactId, final int offset) {
        return conversationsCache.getConversationMessageSeq(contactId, offset);
    }

    public int getGroupConversationMessageSeq(final int groupId, final int offset) {
        return conversationsCache.getGroupConversationMessageSeq(groupId, offset);
    }

    /**
     * Returns null on a miss, because nothing here loads messages; entries only enter through
     * putMessage or onMessageChanged.
     */
    public Message getMessage(final int seq) {
        return conversationsCache.getMessage(seq);
    }

    public void putMessage(int seq, Message msg) {
        conversationsCache.putMessage(seq, msg);
    }

    public List<Contact> getAllContacts(){
        return contactsCache.getAllContacts();
    }

    public List<ChatContactGroup> getContactGroups() {
        return contactsCache.getContactGroups();
    }

    public List<NameGroupedContacts> getNameGroupedContacts(final Contact.ContactGroupFilter filter) {
        return contactsCache.getNameGroupedContacts(filter);
    }

    public ChatContactGroup getContactGroup(final ChatContactRef groupRef) {
        return contactsCache.getContactGroup(groupRef);
    }

    public Contact getContactByPhone(final String normalizedPhone) {
        return contactsCache.getContactByPhone(normalizedPhone);
    }

    public Contact getContactById(final int contactId) {
        return contactsCache.getContactById(contactId);
    }

    /**
     * True if any contact cached by id is not yet synced; contacts known only by phone number are
     * not checked.
     */
    public boolean isContactSyncActive() {
        return contactsCache.isContactSyncActive();
    }

    // Conversations

    @Override
    public void onNewMessage(int seq) {
        // Only marks the message count as unknown; the new message itself is not loaded.
        conversationsCache.onNewMessage(seq);
    }

    @Override
    public void onMessageChanged(int seq) {
        // Reloads the message; if the backend no longer has it, all cached positions for the
        // conversation are dropped.
        conversationsCache.onMessageChanged(seq);
    }

    // Contacts

    @Override
    public void onNewContact(SingleContactRef contact) {
        // Contact add and update events reload the contact by id and clear the cached name-grouped
        // lists.
        contactsCache.onNewContact(contact);
    }

    @Override
    public void onNewContactGroup(ChatContactRef group) {
        contactsCache.onNewContactGroup(group);
    }

    @Override
    public void onContactGroupUpdated(ChatContactRef groupRef) {
        contactsCache.onContactGroupUpdated(groupRef);
    }

    @Override
    public void onNewGroupMember(ChatContactRef group, SingleContactRef member) {
        contactsCache.onNewGroupMember(group, member);
    }

    @Override
    public void onGroupMemberUpdated(ChatContactRef group, SingleContactRef member) {
        contactsCache.onGroupMemberUpdated(group, member);
    }

    @Override
    public void onContactUpdated(final SingleContactRef contact) {
        contactsCache.onContactUpdated(contact);
    }

    @Override
    public void onContactPresenceUpdated(final SingleContactRef contact) {
        contactsCache.onContactPresenceUpdated(contact);
    }

    @Override
    public void onContactsRefresh(Backend.ContactsRefreshReason reason) {
        // Only a phone contacts change triggers a full reload; other reasons are ignored.
        contactsCache.onContactsRefresh(reason);
    }

    public void onContactSortChange(Contact.Sort newSort) {
        // This is not a listener callback; it only discards the name-grouped lists so they are
        // rebuilt with the sort read from settings.
        contactsCache.onContactSortChange(newSort);
    }
}
