/*
 * Hosts one conversation screen whose list fragment sits in R.id.main. The activity only runs for
 * an intent with a SENDTO or respond-via-message action, or one with a "contactRef" extra; any
 * other intent closes it. A group reference selects the group layout, and anything else gets the
 * single conversation layout. Context-menu actions (delete or copy), emoji input, dialog
 * cancellations and results from the send, attach and location screens are passed to the backend
 * or to the fragment.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.MessageAttachment;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSFragmentActivity;
import com.valtenia.ssms.ui.conversation.Values;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Utils;
import com.valtenia.ssms.utils.VersionUtils;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

public class ConversationActivity extends SSMSFragmentActivity implements
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        // Declares that this screen depends on every cache.
        return ConnectionMixin.CacheDependency.ALL;
    }

    private static final String TAG = ConversationActivity.class.getName();
    /**
     * Computed once when the class loads and used to choose the clipboard API.
     */
    private static final boolean honeyCombOrAbove = VersionUtils.atLeast(Build.VERSION_CODES.HONEYCOMB);

    public static Intent createIntent(Context context, ContactRef contactRef, Bundle extras) {
        // Writes into the caller's bundle, under the same key that isValidIntent and onCreate
        // read.
        extras.putParcelable("contactRef", contactRef);
        return new Intent(context, ConversationActivity.class).putExtras(extras);
    }

    public static Intent createIntent(Context context, String phoneNumber) {
        // Sets the number as the URI's scheme-specific part with an empty scheme. The SENDTO
        // action lets this intent pass isValidIntent without a contactRef.
        Uri uri = Uri.fromParts("", phoneNumber, null);
        return new Intent(Intent.ACTION_SENDTO, uri, context, ConversationActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values are created before any layout is set.
        Values.createValues(this, getResources());

        Intent intent = getIntent();

        if (isValidIntent(intent)) {
            ContactRef contactRef = intent.getParcelableExtra("contactRef");
            // Intents built from a phone number carry no contactRef, so they fall through to the
            // single conversation layout.
            if (contactRef != null && contactRef.isGroup()) {
                setContentView(R.layout.group_conversation_activity);
            } else {
                setContentView(R.layout.conversation_activity);
            }
        } else {
            // An invalid intent closes the activity without setting any layout.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // If no message is at the position, nothing happens, but the event is still consumed.
        Message message = getMessage(info.position);

        if (message != null) {
            int itemId = item.getItemId();

            if (itemId == R.id.context_menu_entry_delete_message) {
                Backend.delete(this, message);
            } else if (itemId == R.id.context_menu_entry_copy_text) {
                // due to backwards compatibility, there are two different clipboard services
                if (honeyCombOrAbove) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("sayHEY message", message.getBody());
                    clipboard.setPrimaryClip(clip);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(message.getBody());
                }
            }
        }
        // Returns true for every item, including ids not handled here.
        return true;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Delete is offered for any message. Copy is added only when the body is not empty, so it
        // never copies an empty text.
        Message message = getMessage(info.position);

        if (message != null) {
            menu.add(0, R.id.context_menu_entry_delete_message, 0, "Nachricht löschen");
            if (!Utils.isEmpty(message.getBody())) {
                menu.add(0, R.id.context_menu_entry_copy_text, 0, "Text kopieren");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {

        if (isValidIntent(newIntent)) {
            // A valid new intent replaces this instance with a fresh one rather than updating it.
            // An invalid one is ignored and the current conversation stays open.
            finish();
            startActivity(newIntent);
        }
    }

    @Override
    protected ConnectionMixin createConnectionMixin() {
        return new ConnectionMixin(this, this, this, false);
    }

	/* emoji event handlers */

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {

        EditText newMessageInput = ((EditText) findViewById(R.id.newMessageInput));
        // Inserts the chosen emoji into the message input found by its id. The backspace handler
        // below edits the same field.
        EmojiconsFragment.input(newMessageInput, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {

        EditText newMessageInput = ((EditText) findViewById(R.id.newMessageInput));
        EmojiconsFragment.backspace(newMessageInput);
    }

    @Override
    protected void onDialogCanceled(Integer dialogCode, DialogInterface dialog) {

        // A null code cancels the general async operation. Code 1 cancels the contact refresh. Any
        // other code does nothing.
        if (dialogCode == null)
            Backend.cancelAsyncOperation();
        else if (dialogCode.intValue() == 1)
            Backend.cancelRefreshContact();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Fetched once and shared by the branches below.
        AbstractConversationListFragment fragment = getConversationFragment();

        if (requestCode == SendMessageDialogActivity.SEND_MESSAGE_DIALOG) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen delivery comes back as a serializable extra. The fragment is cast to
                // the concrete list type that accepts it.
                Message.MessageDelivery delivery = (Message.MessageDelivery) data
                        .getSerializableExtra("deliveryChoiced");
                ((ConversationListFragment) fragment).setMessageDelivery(delivery);
            }
        } else if (requestCode == AttachDialogActivity.ATTACH_DIALOG) {
            if (resultCode == Activity.RESULT_OK) {

                // An "attach" extra means an attachment was picked. Without it, the OK result is
                // taken as a location request.
                if (data != null && data.hasExtra("attach")) {
                    MessageAttachment attach = (MessageAttachment) data.getSerializableExtra(
                            "attach");
                    fragment.attach(attach);
                    // Also stored on the activity's own intent, so the attachment stays available
                    // through getIntent().
                    getIntent().putExtra("attach", attach);
                } else {
                    fragment.onLocationRequested();
                }
            }
        } else if (requestCode == 900) {
            // retry the location request if a location provider is available now
            if (!Backend.isEmptyLocationProviders()) {
                Backend.requestLocation();
            } else {
                // No location provider is available yet, so the loading panel is closed instead of
                // retrying.
                hideLoadingPanel();
            }
        }
    }

    public void hideLoadingPanel() {
        getConversationFragment().hideLoadingPanel();
    }

    /* delegate methods */

    @Override
    public boolean onBackKeyPressed() {
        return getConversationFragment().onBackKeyPressed();
    }

    private Message getMessage(int position) {
        return getConversationFragment().getMessage(position);
    }

    private AbstractConversationListFragment getConversationFragment() {
        // Looked up again on every call, so the delegates always reach whichever fragment
        // currently occupies R.id.main.
        return (AbstractConversationListFragment) getSupportFragmentManager().findFragmentById(R.id.main);
    }

    private boolean isValidIntent(Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // Examples: SENDTO with no extras is valid. Any action with a contactRef extra is valid.
        // Any other action without that extra is rejected.
        boolean actionIsValid = Intent.ACTION_SENDTO.equals(action) || android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action);

        if (actionIsValid || Utils.contains(extras, "contactRef")) {
            return true;
        } else {
            return false;
        }
    }

}
