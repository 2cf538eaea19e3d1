/*
 * Hosts the contact picker for sending recommendations in bulk. The layout supplies a fragment
 * under contacts_fragment, and Send reads that fragment's selected contacts, passes them to
 * Backend.sendRecommendation and closes the screen; Cancel only closes it.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.view.View;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSFragmentActivity;
import com.valtenia.ssms.utils.Log;

import java.util.Set;

/**
 * Activity for Mass Recommendation
 *
 */
public class MassRecommendationActivity extends SSMSFragmentActivity {
    private static final String TAG = MassRecommendationActivity.class.getName();

    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        return ConnectionMixin.CacheDependency.ALL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mass_recommendation);
    }

    public void cancel(View view) {
        finish();
    }

    /**
     * The selection is read once, at tap time, and finish follows at once, so this method does not
     * wait on the send call's outcome.
     */
    public void send(View view) {
        Set<Contact> selectedContacts = getContactsFragment().getSelectedContacts();
        Backend.sendRecommendation(selectedContacts);
        finish();
    }

    @Override
    public void onCacheReady() {
        Log.d(TAG, "onCacheReady");

    }

    /**
     * The cast requires the layout to hold a MassRecommendationContactsFragment under
     * contacts_fragment; a different fragment type there throws ClassCastException.
     */
    private MassRecommendationContactsFragment getContactsFragment() {
        return (MassRecommendationContactsFragment) getSupportFragmentManager().findFragmentById(R.id.contacts_fragment);
    }

}
