/*
 * Confirms, then on OK calls Backend.leaveGroup for the contact stored in the arguments.
 * Afterwards it notifies an optional OnLeaveListener set by the caller.
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.ChatContactRef;

public class DeleteContactGroupDialog extends SSMSDialog {
	@SuppressWarnings("unused")
	private static final String TAG = DeleteContactGroupDialog.class.getName();

	/**
	 * The listener is held only in this instance, not in the arguments, so it is set through
	 * setOnLeaveListener after newInstance. When it is null, no one is notified.
	 */
	private OnLeaveListener onLeaveListener;

	public static interface OnLeaveListener {
		void onLeave();
	}

	public static DeleteContactGroupDialog newInstance(ChatContactRef contactRef) {
		DeleteContactGroupDialog f = new DeleteContactGroupDialog();

		Bundle args = new Bundle();
		args.putParcelable("contactRef", contactRef);
		f.setArguments(args);

		return f;
	}

	@Override
	public void setupDialog(Activity activity, android.app.AlertDialog.Builder builder) {
		setTitle(R.string.delete_contact_group_dialog_title);
		setMessage(R.string.delete_contact_group_dialog_msg);
		setPositiveButton(R.string.ok, new DialogButtonClickListener() {
			@Override
			public boolean onClick(DialogInterface dialog, Button b) {
				ChatContactRef contactRef = getArguments().getParcelable("contactRef");
				Backend.leaveGroup(contactRef);
				// The listener runs right after leaveGroup is called, without waiting for any
				// result.
				if (onLeaveListener != null) {
					onLeaveListener.onLeave();
				}
				return true;
			}
		});
		setDefaultNegativeButton();
	}

	/**
	 * Returns this so the call chains with newInstance.
	 */
	public DeleteContactGroupDialog setOnLeaveListener(OnLeaveListener l) {
		this.onLeaveListener = l;
		return this;
	}

}
