/*
 * A contact list with selection turned on, filtered by default to contacts without a
 * recommendation. Its send button is enabled only while at least one contact is selected. Once the
 * cache is ready, it disables the button and wires the select-all control. That control flips
 * selectAll, selects or clears every contact, shows or hides a checkmark, and then re-evaluates
 * the button.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.domain.Contact;

public class MassRecommendationContactsFragment extends AbstractContactsFragment {

    private static final String TAG = MassRecommendationContactsFragment.class.getName();
    /**
     * Tracks the select-all toggle, not the actual selection. Picking contacts one by one leaves
     * it unchanged, so the next select-all tap flips from its last value.
     */
    private boolean selectAll = false;

    public MassRecommendationContactsFragment() { }

    @Override
    protected boolean enableSelection() {
        return true;
    }

    @Override
    protected void onContactClicked(final Contact c) {
    }

    @Override
    public synchronized void onCacheReady() {
        super.onCacheReady();
        setupSendButton(false);

        findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toogleSelectAll();
            }
        });
    }

    @Override
    protected Contact.ContactGroupFilter getDefaultFilter() {
        return Contact.ContactGroupFilter.WITHOUT_RECOMMENDATION;
    }


    @Override
    public void onSelectionChange() {
        // Example: with one contact selected, size 1 > 0 enables the button; clearing that contact
        // gives 0 and disables it again.
        setupSendButton(getSelectedContacts().size() > 0);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mass_recommendation_contacts, container, false);
    }

    private void setupSendButton(boolean enabled) {
        View v = findViewById(R.id.sendBtn);
        v.setEnabled(enabled);
        // An alpha of 255 is fully opaque; 50 of 255 leaves about a fifth of the opacity, giving
        // the disabled look.
        v.getBackground().setAlpha(enabled ? 255 : 50);
    }

    private void toogleSelectAll() {
        selectAll = !selectAll;
        ImageView check = (ImageView) findViewById(R.id.check);
        if (selectAll) {
            selectAll();
            check.setVisibility(View.VISIBLE);
            check.setImageResource(R.drawable.icon_checkmark);
        } else {
            selectNone();
            check.setVisibility(View.GONE);
        }
        setupSendButton(getSelectedContacts().size() > 0);
    }

}
