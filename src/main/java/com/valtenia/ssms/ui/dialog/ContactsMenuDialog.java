/*
 * Shows a one-item menu for a chat contact; picking the item opens a DeleteContactGroupDialog for
 * the same contact, which is carried in the fragment arguments under "contactRef".
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.valtenia.ssms.R;
import com.valtenia.ssms.domain.ChatContactRef;

public class ContactsMenuDialog extends SSMSDialog {
	@SuppressWarnings("unused")
	private static final String TAG = ContactsMenuDialog.class.getName();

	/**
	 * The contact goes into the arguments so that it survives fragment recreation and can be read
	 * back in the click handler.
	 */
	public static ContactsMenuDialog newInstance(ChatContactRef contactRef) {
		ContactsMenuDialog f = new ContactsMenuDialog();
		Bundle args = new Bundle();
		args.putParcelable("contactRef", contactRef);
		f.setArguments(args);
		return f;
	}

	@Override
	public void setupDialog(Activity activity, AlertDialog.Builder builder) {
		builder.setItems(new String[] { getString(R.string.delete_contact_group_menu) }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The menu has a single item, so which is not checked.
				ChatContactRef contactRef = getArguments().getParcelable("contactRef");
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.add(DeleteContactGroupDialog.newInstance(contactRef), "deleteContactGroup");
				// This commit is allowed even after the activity saved its state; in that case the
				// new dialog may not come back after a restore.
				transaction.commitAllowingStateLoss();
			}
		});
	}

}
