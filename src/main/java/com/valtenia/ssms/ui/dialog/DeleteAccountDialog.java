/*
 * Asks for the password and, on OK, sends it to Backend.deleteAccount while the host activity
 * shows a wait dialog. Because isUsingKeyboard returns true, the keyboard is forced open when the
 * dialog is built and closed on cancel.
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;

public class DeleteAccountDialog extends SSMSDialog {

	@SuppressWarnings("unused")
	private static final String TAG = DeleteAccountDialog.class.getName();

	@Override
	public void setupDialog(Activity activity, android.app.AlertDialog.Builder builder) {
		final View deleteAccountView = inflate(R.layout.delete_account_dialog_view);
		builder.setView(deleteAccountView);

		final EditText input = (EditText) deleteAccountView.findViewById(R.id.passwordInput);

		setTitle(R.string.delete_account_dialog_title);
		setMessage(R.string.delete_account_dialog_msg);
		setPositiveButton(R.string.ok, new DialogButtonClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, Button button) {
				// The keyboard is closed here, while the dialog window still exists, before the
				// dismiss that follows the true return.
				closeKeyboard();
				showButtonCancelableWaitDialog(getString(R.string.settings_settings_delete_account), getString(R.string.pleaseWait));
				// The text is sent as typed, an empty field included; nothing checks it here.
				Backend.deleteAccount(input.getText().toString());
				return true;
			}
		});
		setDefaultNegativeButton();
	}

	@Override
	protected boolean isUsingKeyboard() {
		return true;
	}

}
