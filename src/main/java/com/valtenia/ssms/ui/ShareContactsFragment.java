/*
 * Lists contacts for sharing, with the list filtered through three buttons: all contacts, contacts
 * with a public key, and groups, showing all by default. Tapping a contact or a group opens its
 * conversation and passes along the hosting activity's intent extras, so data handed to the share
 * screen reaches that conversation. Selection is turned off, and contact-change events refresh the
 * list.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.utils.Log;

public class ShareContactsFragment extends FilterableContactsFragment implements SystemMessageHandler.ContactsChangedListener {
    private static final String TAG = ShareContactsFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_contacts, container, false);
    }

    @Override
    public synchronized void onCacheReady() {
        // Runs the parent's cache-ready handling before the filters are registered.
        super.onCacheReady();
        Log.d(TAG, "onCacheReady");
        addFilter(Contact.ContactGroupFilter.ALL, R.id.show_all_contacts);
        addFilter(Contact.ContactGroupFilter.WITH_PUBKEY, R.id.show_ssms_contacts);
        addFilter(Contact.ContactGroupFilter.GROUP, R.id.show_groups);
        // Called only after all three filters are added.
        setupFilterButtons();
    }


    protected boolean enableSelection() {
        return false;
    }

    @Override
    public void onContactsChanged() {
        refresh();
    }

    @Override
    protected void onContactClicked(Contact c) {
        // getExtras may be null when the share screen was started without extras; that null is
        // forwarded as is.
        Navigator.redirectToConversation(getActivity(), c.contactRef, getActivity().getIntent().getExtras());
    }

    @Override
    protected void onGroupClicked(ChatContactGroup group) {
        Navigator.redirectToConversation(getActivity(), group.contactRef, getActivity().getIntent().getExtras());
    }

    @Override
    protected Contact.ContactGroupFilter getDefaultFilter() {
        return Contact.ContactGroupFilter.ALL;
    }
}
