/*
 * Offers to refresh a contact given by id. On OK it shows the host's wait dialog and calls
 * Backend.refreshContact with the id taken from the arguments.
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;

public class NoSuccessorDialog extends SSMSDialog {
	@SuppressWarnings("unused")
	private static final String TAG = NoSuccessorDialog.class.getName();

	/**
	 * The id is kept in the arguments under "contactId" and read back with getInt, which yields 0
	 * when the key is missing.
	 */
	public static NoSuccessorDialog newInstance(int contactId) {
		NoSuccessorDialog f = new NoSuccessorDialog();

		Bundle args = new Bundle();
		args.putInt("contactId", contactId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void setupDialog(Activity activity, android.app.AlertDialog.Builder builder) {
		setTitle(R.string.refresh_contact_title);
		setMessage(R.string.refresh_contact_body);
		setPositiveButton(R.string.ok, new DialogButtonClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, Button button) {
				// Uses the overload that takes an id, passing 1 on to the host's wait dialog.
				showButtonCancelableWaitDialog(1, "", "Kontakt wird abgeglichen...");
				int contactId = getArguments().getInt("contactId");
				Backend.refreshContact(contactId);
				return true;
			}
		});
		setDefaultNegativeButton();
	}

}
