/*
 * Base for the app's dialog fragments. onCreateDialog makes a fresh AlertDialog.Builder and calls
 * the subclass's setupDialog, during which the protected helpers write the title, message and
 * buttons into that builder and record the button listeners. Once the dialog is shown, onStart
 * replaces each button's click handling with the recorded listener, whose boolean result decides
 * whether the dialog closes. A subclass whose isUsingKeyboard returns true gets the keyboard
 * forced open on creation and closed by the default cancel button. Wait dialogs are shown through
 * the host activity, which must implement SSMSContext.
 */
package com.valtenia.ssms.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.valtenia.ssms.R;
import com.valtenia.ssms.ui.base.SSMSContext;
import com.valtenia.ssms.utils.UIUtils;

public abstract class SSMSDialog extends DialogFragment {
    @SuppressWarnings("unused")
	private static final String TAG = SSMSDialog.class.getName();

    /**
     * The builder is set only in onCreateDialog, so the title, message and button helpers work
     * only from within setupDialog or later.
     */
    private Builder builder;

    /**
     * These listeners live in the fragment, not in saved state; setupDialog records them again on
     * every onCreateDialog.
     */
    private DialogButtonClickListener positiveButtonListener = null;
    private DialogButtonClickListener neutralButtonListener = null;
    private DialogButtonClickListener negativeButtonListener = null;

    /**
     * Return true to dismiss the dialog, or false to keep it open.
     */
    public static abstract class DialogButtonClickListener {
        public abstract boolean onClick(DialogInterface dialog, Button b);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Activity activity = getActivity();

    	builder = new AlertDialog.Builder(activity);
        // setupDialog must run before create, because the builder is read only once, at that
        // point.
        setupDialog(activity, builder);

        if (isUsingKeyboard()) {
            showKeyboard();
        }

        return builder.create();
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so its buttons exist only after this call.
        super.onStart();
        final AlertDialog d = (AlertDialog) getDialog();
        overrideButtonBehavior(d, positiveButtonListener, AlertDialog.BUTTON_POSITIVE);
        overrideButtonBehavior(d, negativeButtonListener, AlertDialog.BUTTON_NEGATIVE);
        overrideButtonBehavior(d, neutralButtonListener, AlertDialog.BUTTON_NEUTRAL);
    }

    /**
     * AlertDialog normally closes on any button tap. Setting the button's own View listener
     * bypasses that, so a listener that returns false keeps the dialog open. Buttons with no
     * recorded listener keep the default behaviour.
     */
    private void overrideButtonBehavior(final AlertDialog d, final DialogButtonClickListener listener, int id) {
    	if (d == null || listener == null) {
    		return;
    	}

    	final Button button = d.getButton(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean close = listener.onClick(d, button);
                if (close) {
                	dismiss();
                }
            }
        });
	}

    protected boolean isUsingKeyboard() {
        return false;
    }

    protected abstract void setupDialog(Activity activity, Builder builder);

    protected void setTitle(int strId) {
        builder.setTitle(getString(strId));
    }

    protected void setMessage(int strId) {
        builder.setMessage(getString(strId));
    }

    protected void setPositiveButton(int strId, DialogButtonClickListener listener) {
        // The builder gets a null listener here because the real handling is attached in onStart.
        builder.setPositiveButton(strId, null);
        this.positiveButtonListener = listener;
    }

    protected void setNegativeButton(int strId, DialogButtonClickListener listener) {
        builder.setNegativeButton(strId, null);
        this.negativeButtonListener = listener;
    }

    protected void setDefaultNegativeButton() {
      setDefaultNegativeButton(R.string.cancel);
    }

    /**
     * This cancel closes the keyboard only when the dialog uses one, and it always dismisses.
     */
    protected void setDefaultNegativeButton(int strId) {
        setNegativeButton(strId, new DialogButtonClickListener() {
            @Override
            public boolean onClick(DialogInterface dialog, Button b) {
            	if (isUsingKeyboard()) {
            		closeKeyboard();
            	}
                return true;
            }
        });

    }

    /**
     * These overloads pass a null lock view, leaving its handling to the host.
     */
    protected void showButtonCancelableWaitDialog(String title, String body) {
    	showButtonCancelableWaitDialog((View) null, title, body);
    }

    protected void showButtonCancelableWaitDialog(View lock, String title, String body) {
    	((SSMSContext)getActivity()).showButtonCancelableWaitDialog(lock, title, body);
    }

    protected void showButtonCancelableWaitDialog(Integer id, String title, String body) {
    	showButtonCancelableWaitDialog((View) null, id, title, body);
    }

    protected void showButtonCancelableWaitDialog(View lock, Integer id, String title, String body) {
    	((SSMSContext)getActivity()).showButtonCancelableWaitDialog(lock, id, title, body);
    }

    /**
     * A null root means the layout's own root LayoutParams are ignored, which suits a view handed
     * to builder.setView.
     */
    @SuppressLint("InflateParams")
    protected View inflate(int id) {
    	LayoutInflater inflater = getActivity().getLayoutInflater();
        return inflater.inflate(id, null);
    }

    protected void showKeyboard() {
    	// With SHOW_FORCED the keyboard stays up until it is hidden explicitly, which is why
    	// closeKeyboard must cope with a forced one.
    	getInputMethodManager().toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hides the keyboard, also when it was forced open; a hidden one stays hidden.
     */
    protected void closeKeyboard() {
    	UIUtils.closeKeyboard(getActivity(), getDialog().getWindow().getDecorView(), 0);
    }

    private InputMethodManager getInputMethodManager() {
    	return (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

}
