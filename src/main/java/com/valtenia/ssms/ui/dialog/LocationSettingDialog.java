/*
 * Tells the user that location is unavailable. It offers the system location settings, started for
 * a result with request code 900, or a cancel that hides the loading panel of the
 * ConversationActivity host.
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import com.valtenia.ssms.R;
import com.valtenia.ssms.ui.ConversationActivity;

public class LocationSettingDialog extends SSMSDialog {
	private static final String TAG = LocationSettingDialog.class.getName();

	@Override
	public void setupDialog(final Activity activity, android.app.AlertDialog.Builder builder) {
		setTitle(R.string.location_unavailable);
		setMessage(R.string.location_dialog_message);
		setPositiveButton(R.string.location_dialog_ok, new DialogButtonClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, Button b) {
				// The result comes back to the host activity, not to this fragment, under code
				// 900.
				activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 900);
				return true;
			}
		});
		setNegativeButton(R.string.cancel, new DialogButtonClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, Button b) {
				// Cancel needs ConversationActivity as the host; with any other activity this cast
				// fails.
				ConversationActivity conv = (ConversationActivity) activity;
				conv.hideLoadingPanel();
				return true;
			}
		});
	}

}
