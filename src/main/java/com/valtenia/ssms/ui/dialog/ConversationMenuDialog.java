/*
 * Offers a single delete entry for a conversation. Choosing it opens ConfirmDeleteDialog, which
 * reuses this fragment's arguments and, on OK, runs Backend.deleteConversation inside an
 * SSMSServiceAsyncTask. The contact travels in the arguments under "contactRef", so both dialogs
 * can be rebuilt from their bundle.
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.utils.SSMSServiceAsyncTask;

public class ConversationMenuDialog extends SSMSDialog {
    @SuppressWarnings("unused")
	private static final String TAG = ConversationMenuDialog.class.getName();

    private static final int DELETE_CONVERSATION_MSG = R.string.ConversationOverviewFragment_deleteConversation;


    /**
     * The key "contactRef" must match the one ConfirmDeleteDialog reads.
     */
    public static ConversationMenuDialog newInstance(ContactRef contactRef) {
        ConversationMenuDialog f = new ConversationMenuDialog();
        Bundle args = new Bundle();
        args.putParcelable("contactRef", contactRef);
        f.setArguments(args);
        return f;
    }

    @Override
    public void setupDialog(Activity activity, AlertDialog.Builder builder) {
        builder.setItems(new String[] { getString(DELETE_CONVERSATION_MSG) }, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		confirmDelete();
        	}
		});
    }

    /**
     * Passes this fragment's arguments on, so the confirm dialog reads the same contactRef.
     */
    private void confirmDelete() {
    	ConfirmDeleteDialog confirm = new ConfirmDeleteDialog();
    	confirm.setArguments(getArguments());
    	confirm.show(getActivity().getSupportFragmentManager(), "confirmConversationDelete");
    }

    /**
     * Public and static: the support library adds no fragment of an anonymous class.
     */
    public static class ConfirmDeleteDialog extends SSMSDialog {
			/**
			 * The contact is read once while the dialog is built, and the positive listener
			 * captures it.
			 */
			@Override
			public void setupDialog(Activity activity, android.app.AlertDialog.Builder builder) {
		    	final ContactRef contactRef = getArguments().getParcelable("contactRef");
				setMessage(R.string.confirm_conversation_delete);
				setPositiveButton(R.string.ok, new DialogButtonClickListener() {
					@Override
					public boolean onClick(DialogInterface dialog, Button b) {
						// The delete runs in the task's onSafeBackground, and the task is launched
						// with the application context rather than the activity. The dialog closes
						// at once without waiting for the delete.
						new SSMSServiceAsyncTask<Void, Void, Void>() {
							@Override
							protected Void onSafeBackground(Void... args) {
								Backend.deleteConversation(mContext, contactRef);
								return null;
							}
						}.launch(getActivity().getApplicationContext());
						return true;
					}
				});
				setDefaultNegativeButton();
			}
    }

}
