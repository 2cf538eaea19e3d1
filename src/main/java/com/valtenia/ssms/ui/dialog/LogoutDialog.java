/*
 * Asks the user to confirm logout by typing "ja". Only then does it close the keyboard, show a
 * wait dialog and call Backend.logout; any other input shows a short toast instead. The keyboard
 * is forced open when the dialog is created.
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
import com.valtenia.ssms.utils.Notificator;

public class LogoutDialog extends SSMSDialog {
	@SuppressWarnings("unused")
	private static final String TAG = LogoutDialog.class.getName();

	@Override
	public void setupDialog(final Activity activity, android.app.AlertDialog.Builder builder) {
		final View logoutView = inflate(R.layout.logout_dialog_view);
		builder.setView(logoutView);

		setTitle(R.string.logout_dialog_title);
		setMessage(R.string.logout_dialog_msg);
		setPositiveButton(R.string.logout_dialog_ok, new DialogButtonClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, Button b) {
				final EditText input = (EditText) logoutView.findViewById(R.id.logoutInput);
				// Because the text is lower-cased first, "JA" and "Ja" pass too; an empty field
				// fails.
				if ("ja".equals(input.getText().toString().toLowerCase())) {
					closeKeyboard();
					showButtonCancelableWaitDialog("", getString(R.string.logout));
					Backend.logout();
				} else {
					Notificator.shortToast(activity, getString(R.string.LogoutDialog_logoutCancelled));
				}
				// Both branches return true, so a wrong entry also closes the dialog instead of
				// letting the user retry.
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
