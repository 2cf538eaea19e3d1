/*
 * Warns the user of an authentication failure and offers either to run Backend.obliterate behind a
 * progress dialog or to ignore the warning. Each time the dialog is built, it also reports the
 * failure through Backend.onPermanentError with the same message text.
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;

public class AuthenticationErrorDialog extends SSMSDialog {

	private static final String TAG = AuthenticationErrorDialog.class.getName();

	@Override
	public void setupDialog(final Activity activity, AlertDialog.Builder builder) {
		setMessage(R.string.authentication_error_msg);
		setPositiveButton(R.string.authentication_error_ok, new DialogButtonClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, Button b) {
				// The progress dialog is indeterminate and not cancelable, so the user cannot
				// dismiss it.
				ProgressDialog.show(getActivity(), getString(R.string.authentication_error_ok), "Bitte warten...", true, false);
				Backend.obliterate();
				return true;
			}
		});
		setDefaultNegativeButton(R.string.ignore);

		Backend.onPermanentError(getString(R.string.authentication_failure_status_bar_title), getString(R.string.authentication_error_msg));
	}

}
