/*
 * Shows the contact list with three filter tabs (all contacts, contacts with a public key, and
 * groups) and stores the chosen tab in the settings. Clicking a stored contact opens its
 * conversation. Clicking a contact without a contact id asks the backend to add it and remembers
 * its number in pendingAddedContacts. When onNewContact later reports that number, the
 * conversation opens. Backend callbacks about changed contacts or groups refresh the list. The
 * send-SMS-by-phone header is shown only when SMS integration is on and the tab is not GROUP.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Notificator;
import com.valtenia.ssms.utils.UIUtils;

import java.util.ArrayList;

public class ContactsFragment extends FilterableContactsFragment
        implements SystemMessageHandler.ContactGroupChangedListener, SystemMessageHandler.ContactListener, SystemMessageHandler.ContactsChangedListener, SystemMessageHandler.VersionNewsListener {

    private static final String TAG = ContactsFragment.class.getName();

    /**
     * Holds numbers whose add was requested by a click and not yet reported back. Each report
     * removes one entry. A number clicked twice is added twice, so one entry stays after the first
     * report.
     */
    private ArrayList<PhoneNumber> pendingAddedContacts = new ArrayList<PhoneNumber>();

    @Override
    protected boolean enableSelection() {
        return false;
    }

    @Override
    protected Contact.ContactGroupFilter getDefaultFilter() {
        // Starts on the tab last saved by changeFilter, so the chosen tab is restored the next
        // time the fragment is built.
        return getSettings().getContactGroupFilter();
    }

    @Override
    public synchronized void onCacheReady() {
        super.onCacheReady();


        // Each filter is paired with its button id, and all are registered before
        // setupFilterButtons runs.
        addFilter(Contact.ContactGroupFilter.ALL, R.id.show_all_contacts);
        addFilter(Contact.ContactGroupFilter.WITH_PUBKEY, R.id.show_ssms_contacts);
        addFilter(Contact.ContactGroupFilter.GROUP, R.id.show_groups);

        setupFilterButtons();

        findViewById(R.id.addNewGroup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.redirectToAddNewGroupActivity(getActivity());
            }
        });

        // Applies the current SMS integration state to the header once the cache is ready, using
        // whatever filter is active.
        onSmsIntegrationChange(Backend.isSMSIntegrationEnabled());
    }

    @Override
    public void onVersionNews() {
        Contact.ContactGroupFilter selectedFilter = getCurrentFilter();

        // Only the GROUP tab is reapplied. Calling changeFilter with the same value rebuilds the
        // list, saves the setting again and resets the header.
        if (selectedFilter == Contact.ContactGroupFilter.GROUP)
            changeFilter(selectedFilter); // force update contact filter
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.contacts, container, false);
    }

    public void onSmsIntegrationChange(boolean smsIntegrationEnabled) {
        setupHeader(smsIntegrationEnabled, getCurrentFilter());
    }

    @Override
    protected void setupExpandableListView() {
    	/* this is a special header that allows sending sms to any phone number */
        View sendSmsByPhone = UIUtils.inflate(getActivity(), R.layout.send_sms_by_phone);
        // This header holds the inner view and separator that setupHeader shows or hides. Until it
        // is in place, setupHeader finds nothing and its null checks skip both views.
        addHeaderView(sendSmsByPhone);

    	/* call original after adding header */
        super.setupExpandableListView();
    }

    @Override
    public void onNewContact(SingleContactRef contactRef) {
        Contact c = contactRef.getContact();
        String phone = c.getPhoneNumber();
        if (phone != null) {

            // Normalized like the number added in onContactClicked, so contains and remove can
            // match the two PhoneNumber values.
            PhoneNumber phoneNumber = PhoneNumber.fromNormalized(phone);

            // New contacts not added from this fragment are ignored. Only a pending number leads
            // to navigation.
            if (pendingAddedContacts.contains(phoneNumber)) {
                pendingAddedContacts.remove(phoneNumber);
                redirectToConversation(c);
            }
        }
    }

    @Override
    public void onContactUpdated(SingleContactRef contactRef) {

    }

    @Override
    public void onContactPresenceUpdated(SingleContactRef contactRef) {

    }

    @Override
    public void onContactGroupChanged() {
        Log.d(TAG, "contact group changed");
        refresh();
    }

    @Override
    public void onContactsRefresh(Backend.ContactsRefreshReason reason) {

    }

    @Override
    public void onContactsChanged() {
        Log.d(TAG, "contacts changed");
        refresh();
    }

    @Override
    protected void onContactClicked(Contact c) {
        // A contact with a contact id opens at once. Without one, the add is asynchronous, so the
        // number is queued and the conversation opens later in onNewContact.
        if(c.hasContactId())
            redirectToConversation(c);
        else {
            PhoneNumber phoneno = PhoneNumber.fromNormalized(c.getPhoneNumber());
            Backend.addContact(getActivity(), phoneno);
            pendingAddedContacts.add(phoneno);
        }
    }

    @Override
    protected void onGroupClicked(ChatContactGroup group) {
        Navigator.redirectToConversation(getActivity(), group.contactRef);
    }

    private void redirectToConversation(Contact contact) {
        redirectToConversation(contact.contactRef);
    }

    private void redirectToConversation(SingleContactRef contactRef) {
        Contact contact = contactRef.getContact();
        // Worked cases: an unsynced contact always gets the not-synced notice. A synced contact
        // with no messages and no available deliveries gets the toast. A synced contact with
        // messages or at least one delivery opens the conversation.
        boolean hasDeliveries = !contact.getAvailableMessageDeliveries(Backend.isSMSIntegrationEnabled()).isEmpty();
        boolean hasMessages = !Backend.conversationEmpty(contact.getContactId());

        if (!contact.isSynced())
            Notificator.contactNotSyncedYet(getActivity());
        else if (!hasMessages && !hasDeliveries)
            Notificator.bigToast(getActivity(), getActivity().getString(R.string.ContactsFragment_noMessageDeliveriesAvailable));
        else
            Navigator.redirectToConversation(getActivity(), contact.contactRef);

    }

    @Override
    protected void changeFilter(Contact.ContactGroupFilter selectedFilter) {
        // Order: set the tab-specific views, let the base class apply the filter, save the choice,
        // then refresh the header. For WITH_PUBKEY, addNewGroup is hidden and massRecommendation
        // is shown.
        boolean isGroupTab = selectedFilter == Contact.ContactGroupFilter.GROUP;
        findViewById(R.id.addNewGroup).setVisibility(isGroupTab ? View.VISIBLE : View.GONE);


        boolean showMassRecommendation = selectedFilter == Contact.ContactGroupFilter.ALL || selectedFilter == Contact.ContactGroupFilter.WITH_PUBKEY;
        findViewById(R.id.massRecommendation).setVisibility(showMassRecommendation ? View.VISIBLE : View.GONE);

        super.changeFilter(selectedFilter);

        getSettings().setContactGroupFilter(selectedFilter);

        setupHeader(Backend.isSMSIntegrationEnabled(), selectedFilter);
    }

    private void setupHeader(boolean smsIntegrationEnabled, Contact.ContactGroupFilter filter) {
        // Example: SMS on with ALL shows the header. SMS off, or the GROUP tab, hides it.
        boolean showBtn = smsIntegrationEnabled && filter != Contact.ContactGroupFilter.GROUP;

        View sendSmsByPhoneInner = findViewById(R.id.send_sms_by_phone_inner);
        View sendSmsByPhoneSeparator = findViewById(R.id.send_sms_by_phone_separator);

        if (showBtn) {
            // Both views may be missing when this runs, so each is changed only if it was found.
            if (sendSmsByPhoneInner != null)
                sendSmsByPhoneInner.setVisibility(View.VISIBLE);
            if (sendSmsByPhoneSeparator != null)
                sendSmsByPhoneSeparator.setVisibility(View.VISIBLE);
        } else {
            if (sendSmsByPhoneInner != null)
                sendSmsByPhoneInner.setVisibility(View.GONE);
            if (sendSmsByPhoneSeparator != null)
                sendSmsByPhoneSeparator.setVisibility(View.GONE);
        }
    }

}
