/*
 * Shows a plain AlertDialog, not a fragment, holding a message and a clickable "Mehr ..." link to
 * uri, and reports the same text through Backend.onPermanentError. The escaped HTML is built
 * twice: once as a Spanned for the view and once flattened to plain text for the report.
 */
package com.valtenia.ssms.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;

public class ProtocolIncompatibleDialog {

	public void show(final Activity mActivity,
			final String msg, final String uri) {
		final View view = mActivity.getLayoutInflater().inflate(R.layout.protocol_incompatible_dialog_view, null);
		final TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(getMessage(msg, uri));
		// Without LinkMovementMethod the link would be displayed but would not respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(view);
		// The listener is empty, so the button only closes the dialog, which AlertDialog does by
		// default.
		builder.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// toString drops the markup, so msg "Too old" is reported as "Too old. Mehr ...".
		Backend.onPermanentError(mActivity.getString(R.string.protocol_incompatible_status_bar_title), getMessage(msg, uri).toString());

		builder.show();
	}

	private Spanned getMessage(String msg, String uri) {
		// Both parts are HTML-escaped first, so markup in them shows literally. For example, "a<b"
		// becomes "a&lt;b".
		return Html.fromHtml(String.format("%s. <a href=\"%s\">Mehr ...</a>", TextUtils.htmlEncode(msg), TextUtils.htmlEncode(uri)));
	}

}
