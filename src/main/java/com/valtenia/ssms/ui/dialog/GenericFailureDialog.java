/*
 * display builds a dialog with the given message and a single button and shows it, all in one
 * call.
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.valtenia.ssms.R;

/**
 * Plain AlertDialog with a failure message and OK, for hosts that are framework Activities and so
 * have no support fragment manager. Like ProtocolIncompatibleDialog it is not restored after
 * configuration changes.
 */
public class GenericFailureDialog {

	public static void display(final Activity host, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(host);
		builder.setMessage(message);
		// OK only closes the dialog; the screen stays for another try.
		builder.setPositiveButton(host.getString(R.string.ok), null);
		// show both creates and displays the dialog, so the builder is not kept.
		builder.show();
	}

}
