/*
 * Takes a phone number, adds it as an SMS contact through Backend.addContact, and opens a
 * ConversationActivity for it. The OK listener returns false, keeping the dialog open, when the
 * field is empty or the number is rejected.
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
import com.valtenia.ssms.domain.InvalidPhoneNumberException;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.ui.ConversationActivity;

public class SmsByPhoneDialog extends SSMSDialog {
	@SuppressWarnings("unused")
	private static final String TAG = SmsByPhoneDialog.class.getName();

	@Override
	public void setupDialog(Activity activity, android.app.AlertDialog.Builder builder) {
		final View smsView = inflate(R.layout.sms_by_phone_dialog_view);
		builder.setView(smsView);

		setTitle(R.string.sms_by_phone_dialog_title);
		setPositiveButton(R.string.ok, new DialogButtonClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, Button button) {
				// The field is read at click time, so the current text is used.
				final EditText input = (EditText) smsView.findViewById(R.id.phoneInput);

				String phone = input.getText().toString();

				if (!phone.isEmpty()) {

					try {

						// If PhoneNumber or addContact throws InvalidPhoneNumberException, the
						// rest of the try is skipped and control reaches the false return.
						Backend.addContact(getActivity(), new PhoneNumber(phone), Message.MessageDelivery.SMS);

						// The intent gets the raw typed string, not the parsed PhoneNumber.
						getActivity().startActivity(ConversationActivity.createIntent(getActivity(), phone));

						return true;
					} catch (InvalidPhoneNumberException e) {
					}

				}
				// For example, an empty field or a rejected number returns false, so the user can
				// edit the number and retry.
				return false;
			}
		});
		setDefaultNegativeButton();
	}

	@Override
	protected boolean isUsingKeyboard() {
		return true;
	}

}
