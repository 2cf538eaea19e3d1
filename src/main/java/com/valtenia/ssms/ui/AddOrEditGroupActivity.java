/*
 * Creates a contact group or edits an existing one. A "group" extra selects edit mode: the name is
 * filled in, it is locked without edit permission, and the activity finishes at once if the
 * reference has no group; without the extra the new-group layout is shown. save checks the
 * selection and the name, then either creates the group and opens its conversation, or compares
 * the selected contact ids with the original group and sends only the additions and removals.
 * leave asks for confirmation for active groups and finishes once the user leaves.
 */
package com.valtenia.ssms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSFragmentActivity;
import com.valtenia.ssms.ui.dialog.DeleteContactGroupDialog;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Notificator;
import com.valtenia.ssms.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AddOrEditGroupActivity extends SSMSFragmentActivity {

    private static final String TAG = AddOrEditGroupActivity.class.getName();

    /**
     * Null in create mode; save uses this to choose between create and update, and leave assumes
     * edit mode, where it is set.
     */
    private ChatContactRef contactRef = null;

    /**
     * Group state captured in onCreate; save diffs against its contact ids.
     */
    private ChatContactGroup originalGroup;

    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        return ConnectionMixin.CacheDependency.ALL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i.hasExtra("group")) {
            setContentView(R.layout.edit_group);
            contactRef = i.getParcelableExtra("group");
            originalGroup = contactRef.getContactGroup();
            // A reference without a group cannot be edited, so the screen closes.
            if (originalGroup == null) {
                finish();
            } else {
                ((TextView) findViewById(R.id.groupName)).setText(originalGroup.getName());
                findViewById(R.id.groupName).setEnabled(originalGroup.hasEditPermission());
            }
        } else {
            setContentView(R.layout.add_new_group);
        }
    }

    public void cancel(View view) {
        finish();
    }

    public void leave(View view) {
        ChatContactGroup group = contactRef.getContactGroup();
        // Inactive groups cannot be left; the user only gets a toast.
        if (group.isActive()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            DeleteContactGroupDialog dialog = DeleteContactGroupDialog.newInstance(contactRef)
                    .setOnLeaveListener(new DeleteContactGroupDialog.OnLeaveListener() {
                        @Override
                        public void onLeave() {
                            finish();
                        }
                    });
            transaction.add(dialog, "leaveGroup");
            transaction.commitAllowingStateLoss();
        } else {
            Notificator.bigToast(this, getString(R.string.leave_inactive_group));
        }
    }

    public void save(View view) {
        List<Integer> selectedContacts = collectContacts();
        String name = ((TextView) findViewById(R.id.groupName)).getText().toString();
        // Checked in order: an empty selection first, then an empty name, so only one message is
        // shown.
        if (selectedContacts.isEmpty()) {
            Notificator.bigToast(this, getString(R.string.no_contact_selected));
        } else if (Utils.isEmpty(name)) {
            Notificator.bigToast(this, "Group name is required");
        } else if (contactRef == null) {
            Navigator.redirectToConversation(this, Backend.createGroup(name, selectedContacts));
            finish();
        } else {
            // Diff example: current [1, 2, 3] and selected [2, 3, 4] give added [4] and removed
            // [1]. List.contains is linear, so the cost grows with the product of both sizes.
            List<Integer> currentContacts = originalGroup.getContactIds();

            // calculate diffs
            List<Integer> added = new ArrayList<Integer>();
            List<Integer> removed = new ArrayList<Integer>();
            for (Integer id : selectedContacts) {
                if (!currentContacts.contains(id)) {
                    added.add(id);
                }
            }
            for (Integer id : currentContacts) {
                if (!selectedContacts.contains(id)) {
                    removed.add(id);
                }
            }

            Backend.updateGroup(contactRef, name, added, removed);
            finish();
        }
    }

    private List<Integer> collectContacts() {
        EditGroupContactsFragment f = getContactsFragment();
        Set<Contact> contacts = f.getSelectedContacts();
        // Ids follow the iteration order of the fragment's selected set; a contact that is
        // selected twice cannot occur.
        ArrayList<Integer> ids = new ArrayList<Integer>(contacts.size());
        for (Contact c : contacts) {
            ids.add(c.getContactId());
        }
        return ids;
    }

    @Override
    public void onCacheReady() {
        // Only logs; nothing on this screen waits for the cache.
        Log.d(TAG, "onCacheReady");
    }

    private EditGroupContactsFragment getContactsFragment() {
        return (EditGroupContactsFragment) getSupportFragmentManager().findFragmentById(
                R.id.contacts_fragment);
    }

}
