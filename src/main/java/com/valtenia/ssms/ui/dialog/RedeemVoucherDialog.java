/*
 * Takes a voucher code and, on OK, hands it to Backend.redeemVoucher. It then shows the host's
 * wait dialog and closes the keyboard.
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

public class RedeemVoucherDialog extends SSMSDialog {
	@SuppressWarnings("unused")
	private static final String TAG = RedeemVoucherDialog.class.getName();

	@Override
	public void setupDialog(Activity activity, android.app.AlertDialog.Builder builder) {
		final View view = inflate(R.layout.redeem_voucher_dialog_view);
		final EditText input = (EditText) view.findViewById(R.id.input);
		builder.setView(view);
		setTitle(R.string.redeem_voucher_dialog_title);
		setPositiveButton(R.string.ok, new DialogButtonClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, Button b) {
				// The code is sent as typed, even when empty, and the request starts before the
				// wait dialog appears.
				Backend.redeemVoucher(input.getText().toString());
				showButtonCancelableWaitDialog("Gutschein einlösen...", getString(R.string.pleaseWait));
				// This runs while the dialog window still exists; the dismiss follows the true
				// return.
				closeKeyboard();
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
