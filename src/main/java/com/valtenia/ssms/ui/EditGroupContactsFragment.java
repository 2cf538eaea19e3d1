/*
 * Lets the user pick the contacts of a group chat, either for a new group or for an existing one.
 * Edit mode applies only when the host activity's intent carries a "group" extra. In that mode,
 * the initial selection comes from the group's members. Selecting and unselecting are gated by the
 * group's add and remove permissions. The member count and names are redrawn on each selection
 * change. A selection can never grow past 99 contacts.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.utils.Notificator;

import java.util.List;
import java.util.Set;

public class EditGroupContactsFragment extends AbstractContactsFragment {
  private static final String TAG = EditGroupContactsFragment.class.getName();

  @Override
  protected boolean enableSelection() {
    return true;
  }

  @Override
  protected void onContactClicked(Contact c) {
  }

  @Override
  public synchronized void onCacheReady() {
    super.onCacheReady();
    if (isEdition()) {
      updateMembers();
    }
  }

  @Override
  protected List<Contact> getDefaultSelection() {
    List<Contact> selection = null;
    if (isEdition()) {
      ChatContactGroup group = getContactGroup();
      if (group != null) {
        selection = group.getContacts();
      }
    }
    return selection;
  }

  @Override
  protected Contact.ContactGroupFilter getDefaultFilter() {
    return Contact.ContactGroupFilter.WITH_PUBKEY;
  }

  @Override
  public boolean onContactSelected(Contact c) {
    boolean selected = false;
    // The check runs before the contact is added, so with 99 already selected the next selection
    // is refused; the selection is capped at 99.
    if (getSelectedContacts().size() >= 99) {
      Notificator.bigToast(getActivity(),
              getString(R.string.edit_group_no_add_max_members));
    } else if (!isEdition()) {
      selected = true;
    } else {
      ChatContactGroup group = getContactGroup();
      // A contact that is already a member may always be re-selected; any other contact needs the
      // group's add permission. A missing group refuses every selection.
      selected = group != null && (group.contains(c) || group.hasAddPermission());
      if (!selected) {
        Notificator.bigToast(getActivity(), getString(R.string.edit_group_no_add_permission));
      }
    }
    return selected;
  }

  @Override
  public boolean onContactUnselected(Contact c) {
    // Unselecting is always allowed for a new group. In edit mode, only current members need the
    // remove permission, so contacts added during this edit can be dropped freely.
    boolean selected = true;
    if (isEdition()) {
      ChatContactGroup group = getContactGroup();
      selected = group != null && (!group.contains(c) || group.hasRemovePermission());
      if (!selected) {
        Notificator.bigToast(getActivity(), getString(R.string.edit_group_no_remove_permission));
      }
    }
    return selected;
  }

  @Override
  public void onSelectionChange() {
    if (isEdition()) {
      updateMembers();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.add_group_contacts, container, false);
  }

  private void updateMembers() {
    Set<Contact> contacts = getSelectedContacts();
    // Each contact is rendered through its toString and joined with commas.
    String members = TextUtils.join(", ", contacts);
    ((TextView) findViewById(R.id.members_prefix)).setText(String.format("%s Teilnehmer: ", contacts.size()));
    ((TextView) findViewById(R.id.members)).setText(members);
  }

  private ChatContactRef getContactRef() {
    return getActivity().getIntent().getParcelableExtra("group");
  }

  /**
   * Precondition: isEdition() is true, because otherwise getContactRef() returns null and this
   * dereference fails.
   */
  private ChatContactGroup getContactGroup() {
    return getContactRef().getContactGroup();
  }

  private boolean isEdition() {
    return getActivity().getIntent().hasExtra("group");
  }

}
