/*
 * Base list fragment for a conversation screen. It owns the message input, the attachment preview
 * panel, the send button and an emoji keyboard fragment, and leaves sending, draft storage and the
 * send-icon choice to subclasses. Once the cache is ready, onCacheReady wires the input and
 * buttons, loads the stored draft or the text and stream shared through the intent, and posts a
 * draft-saving task; onPause also saves the draft. A send click disables the button, pins the
 * input text through InputTextWatcher, clears the stored draft and calls send, and a
 * SendSSMSMessageTask reports the outcome through onMessageSent, which resets the panel and input
 * and re-enables the button after a delay. The isSending flag, guarded by sendingLock, is shared
 * by the watcher, draft saving and the button state, so no draft is written while a message is
 * being sent.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.domain.ImageAttachment;
import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.MessageAttachment;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSFragmentActivity;
import com.valtenia.ssms.ui.base.SSMSListFragment;
import com.valtenia.ssms.ui.components.AttachPreviewPanel;
import com.valtenia.ssms.ui.dialog.LocationSettingDialog;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.SSMSServiceAsyncTask;
import com.valtenia.ssms.utils.TaskQueue;
import com.valtenia.ssms.utils.UIUtils;
import com.valtenia.ssms.utils.Utils;

public abstract class AbstractConversationListFragment extends SSMSListFragment implements
        SystemMessageHandler.LocationListener {

    private static final String     TAG         = AbstractConversationListFragment.class.getName();

    /**
     * Runs the draft-saving task and the delayed send-button reset; destroyed in onDestroy so
     * neither runs after the fragment is gone.
     */
    private TaskQueue               taskQueue   = new TaskQueue();

    /**
     * Created in setupNewMessageInput, so onSendClick and onMessageSent need onCacheReady to have
     * run first or they hit a null watcher.
     */
    private InputTextWatcher        watcher;

    /**
     * Text last stored as the draft. It stays null until setupInitialData sets it, and it is
     * compared with the current input so unchanged text is not saved again.
     */
    private String                  lastDraft   = null;

    /**
     * True between onPause and the next onResume or onCacheReady; refresh skips the adapter while
     * it is set.
     */
    private boolean                 onBackground = false;
    /**
     * Set by InputTextWatcher.onSending and cleared by onSendingFinished; always read and written
     * under sendingLock.
     */
    private boolean isSending = false;
    private final Object sendingLock = new Object();

    public AbstractConversationListFragment() {
        super(R.layout.conversation_sent_item_row);
    }

    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        return ConnectionMixin.CacheDependency.ALL;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered on the activity, so context-menu callbacks for list rows go to the hosting
        // activity.
        getActivity().registerForContextMenu(getListView());
    }

    /**
     * An attachment counts as content when the send icon is chosen, so the icon is refreshed after
     * every panel change.
     */
    public void attach(MessageAttachment attachment) {
        getAttachPreviewPanel().update(attachment);
        updateSendBtnIcon();
    }

    public AttachPreviewPanel getAttachPreviewPanel() {
        return (AttachPreviewPanel) findViewById(R.id.attach_preview);
    }

    public MessageAttachment getAttachment() {
        return getAttachPreviewPanel().getAttachment();
    }

    public void onLocationRequested() {
        getAttachPreviewPanel().showLocationLoading();
    }

    /**
     * Passing null to update clears the panel, which also removes the location loading state set
     * by onLocationRequested.
     */
    public void hideLoadingPanel() { getAttachPreviewPanel().update(null); }

    @Override
    public void onLocationFound(LocationAttachment att) {
        Log.d(TAG, "Backend says: Location found");
        attach(att);
    }

    @Override
    public void onProvidersUnavailable() {
        Log.d(TAG, "Backend says: Location providers unavailable");
        // The dialog is added with commitAllowingStateLoss, so this backend callback can show it
        // even after the activity state has been saved.
        showDialog("locationSetting", new LocationSettingDialog());
    }

    public Message getMessage(int position) {
        // Throws a NullPointerException when the list adapter is not a ConversationAdapter,
        // because getConversationAdapter returns null then.
        return getConversationAdapter().getItem(position);
    }

    public void refresh() {
        ConversationAdapter adapter = getConversationAdapter();
        // Skips the reload while the backend is not ready, the adapter is missing, or the fragment
        // is paused.
        if (isBackendReady() && adapter != null && !onBackground) {
            adapter.refresh();
        }
    }

    @Override
    public void onCacheReady() {
        Log.d(TAG, "onCacheReady");
        // The activity is dereferenced below for its intent, so it must be attached here even
        // though the getter may return null.
        Activity activity = getNullableActivity();
        onCacheReady(activity);
        setBackgroundStatus(false);

        setupNewMessageInput();
        setupInitialData(activity.getIntent());
        setupAttachButton((ImageView) findViewById(R.id.attachment_btn));
        setupSendButton();
        updateSendBtnIcon();
        setupEmojiKeyboard((ImageView) findViewById(R.id.emoji_btn));

        // Saves the draft from the queue, except while a send is in progress, when the watcher
        // pins the input to the outgoing text and that text must not become the draft.
        // FragmentDetachedException is swallowed because the fragment may be detached by the time
        // the task runs.
        taskQueue.post(new TaskQueue.Task(2000) {
            @Override
            public void run() {
                try {
                    synchronized (sendingLock) {
                        if(!isSending) {
                            saveDraft(lastDraft);
                        }
                    }
                } catch (FragmentDetachedException e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Subclass hook, called before the input and buttons are wired.
     */
    protected void onCacheReady(Activity activity) {}

    @Override
    public void onResume() {
        hideEmojiKeyboard();
        setBackgroundStatus(false);
        // refresh checks the backend again itself; this check only avoids the call.
        if (isBackendReady()) {
            refresh();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Marks the fragment as background first so refresh calls during the pause are ignored,
        // then stores the current text unless a send is in progress.
        setBackgroundStatus(true);
        synchronized (sendingLock) {
            if(!isSending) {
                saveDraft(lastDraft);
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        ConversationAdapter adapter = getConversationAdapter();
        if (adapter != null) {
            adapter.destroy();
        }
        taskQueue.destroy();
        super.onDestroy();
    }

    /**
     * Common completion path for a send. It stops the loading wheel, drops the attach extra from
     * the activity intent, clears the preview panel and releases the watcher's pin on the input.
     */
    protected void onMessageSent(Message.MessageDelivery delivery,
            Activity activity, boolean success) {

        getAttachPreviewPanel().toogleAttachmentLoadingWheel(false);
        activity.getIntent().removeExtra("attach");
        getAttachPreviewPanel().update(null);
        // On failure the typed text is kept in the input; only success clears it.
        watcher.onSendingFinished(success);
        updateSendBtnIcon();

        // enable Send button after a small delay
        taskQueue.postDelayed(500, new TaskQueue.UITask() {
            @Override
            public void runOnUI() {
                try {
                    // Re-enables the button and reattaches the click listener that
                    // SendSSMSMessageTask.onPreExecute removed; skipped if the fragment detached
                    // during the 500 ms delay.
                    setupSendButton();
                } catch (FragmentDetachedException e) {
                    // ignore
                }
            }

            @Override
            public Activity getActivity() {
                return AbstractConversationListFragment.this.getActivity();
            }
        });
    }

    public boolean onBackKeyPressed() {
        // A visible emoji keyboard is closed first; otherwise back goes to the main screen and
        // finishes this activity. The event is always consumed by returning true.
        if(getSupportFragmentManager().findFragmentById(R.id.emojicons).isVisible()) {
            hideEmojiKeyboard();
        } else {
            Navigator.redirectToMain(getActivity());
            getActivity().finish();
        }
        return true;
    }

    /**
     * Decides whether the sanitized text may be sent; onSendClick does nothing when this is false.
     */
    protected abstract boolean canSend(String message);

    protected abstract void send(String message);

    protected abstract String getDraft();

    /**
     * Stores message as the draft, given the previous draft; lastDraft is updated only when this
     * returns true.
     */
    protected abstract boolean saveDraft(String lastDraft, String message);

    protected abstract void updateSendBtnIcon();

    protected void onTextChanged() {}

    protected void setMessageInputText(CharSequence text) {
        getMessageInput().setText(text);
    }

    protected void onMessageInputClick(View v) {}

    protected void onMessageInputFocusChange(View v, boolean hasFocus) {}

    protected EditText getMessageInput() {
        return (EditText) findViewById(R.id.newMessageInput);
    }

    /**
     * Returns "" when the input view is absent, otherwise the sanitized input text; used for
     * canSend, draft saving and the icon choice.
     */
    protected String getCurrentMessage() {
        EditText messageInput = getMessageInput();
        String message = messageInput == null ? "" : messageInput.getText().toString();
        return Utils.sanitize(message);
    }

    protected ConversationAdapter getConversationAdapter() {
        ListAdapter la = getListAdapter();
        // Null when no adapter is set or it is of another type, so callers must null-check.
        return la instanceof ConversationAdapter ? (ConversationAdapter) la : null;
    }

    protected void showDialog(String name, Fragment dialog) {
        // Assumes the hosting activity is an SSMSFragmentActivity; any other host fails the cast.
        FragmentManager fm =
                ((SSMSFragmentActivity) getActivity()).getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialog, name);
        transaction.commitAllowingStateLoss();
    }

    protected void hideEmojiKeyboard() {
        // hide emoji keyboard
        FragmentManager fm = getSupportFragmentManager();
        Fragment emojiKeyboard = fm.findFragmentById(R.id.emojicons);
        fm.beginTransaction().hide(emojiKeyboard).commitAllowingStateLoss();
    }

    protected void setupNewMessageInput() {
        EditText newMessageInput = getMessageInput();
        newMessageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only acts when a KeyEvent comes with the editor action, such as a hardware
                // Enter; actions delivered with a null event return false and keep their default
                // handling.
                if (event != null) {
                    UIUtils.closeKeyboard(getActivity());
                    // Goes through onSendClick, so a disabled send button also blocks sending from
                    // the keyboard.
                    onSendClick((ImageView) findViewById(R.id.send_btn));
                    result = true;
                }
                return result;
            }
        });

        watcher = new InputTextWatcher(newMessageInput);
        newMessageInput.addTextChangedListener(watcher);
        newMessageInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideEmojiKeyboard();
                onMessageInputClick(v);
            }
        });
        newMessageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Showing the soft keyboard and the emoji keyboard together is avoided by hiding
                // the emoji one whenever the input gains focus.
                if (hasFocus) {
                    hideEmojiKeyboard();
                }
                onMessageInputFocusChange(v, hasFocus);
            }
        });
    }

    /**
     * Last icon set on the send button, starting at 0, so setImageResource runs only when the icon
     * actually changes.
     */
    private int lastIcon;
    protected void updateSendBtnIcon(ImageView btn, Message.MessageDelivery md) {
        if (md != null) {
            // The empty-message icon is used only when the text is empty, there is no attachment
            // and the delivery defines one. Example: empty input with no attachment shows
            // emptyMsgImageResource; typing "hi" switches to imageResource.
            int icon = Utils.isEmpty(getCurrentMessage()) && getAttachment() == null &&
                       md.emptyMsgImageResource != null ?
                       md.emptyMsgImageResource : md.imageResource;
            if (icon != lastIcon) {
                lastIcon = icon;
                btn.setImageResource(icon);
            }
            getMessageInput().setImeActionLabel(md.hint, 66);
            synchronized (sendingLock) {
                // The button stays disabled for the whole send, whatever icon is shown.
                if(isSending) {
                    UIUtils.disable(btn);
                } else {
                    UIUtils.enable(btn);
                }
            }
        }
    }

    protected void setupAttachButton(ImageView attachBtn) {
        UIUtils.enable(attachBtn);
        attachBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AttachDialogActivity.class);
                // Started through the activity, so the attach result is delivered to the
                // activity's onActivityResult rather than this fragment's.
                getActivity().startActivityForResult(intent, AttachDialogActivity.ATTACH_DIALOG);
            }
        });
    }

    protected void setupEmojiKeyboard(ImageView emojiBtn) {
        UIUtils.enable(emojiBtn);
        // hide emoji keyboard
        hideEmojiKeyboard();
        emojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment emojiKeyboard = fm.findFragmentById(R.id.emojicons);
                // Toggles the emoji keyboard: showing it closes the soft keyboard, and hiding it
                // reopens the soft keyboard on the message input.
                boolean isHidden = emojiKeyboard.isHidden();
                if (isHidden) {
                    fm.beginTransaction().show(emojiKeyboard).commitAllowingStateLoss();
                    UIUtils.closeKeyboard(getActivity());
                } else {
                    fm.beginTransaction().hide(emojiKeyboard).commitAllowingStateLoss();
                    UIUtils.openKeyboard(getActivity(), getMessageInput());
                }
            }
        });
    }

    protected void setupSendButton() {
        setupSendButton((ImageView) findViewById(R.id.send_btn));
    }

    protected void setupSendButton(final ImageView sendBtn) {
        // Also called after each send to undo the disabled state and the listener removal made
        // while sending.
        UIUtils.enable(sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClick(sendBtn);
            }
        });
        sendBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onSendButtonLongClick(v);
            }
        });
    }

    protected boolean onSendButtonLongClick(View v) {
        // Default consumes the long press without doing anything; subclasses override it to add
        // behaviour.
        return true;
    }

    protected void onSendClick(ImageView v) {
        // The disabled state blocks a second send while one is in flight. Order matters: disable,
        // pin the text and set isSending so draft saves are skipped, clear the stored draft, then
        // send.
        if (v.isEnabled()) {
            String text = getCurrentMessage();
            if (canSend(text)) {
                UIUtils.disable(v);
                watcher.onSending(text);
                // lastDraft becomes "" only if clearing the stored draft succeeded, so a later
                // save still compares against the draft actually stored.
                if (saveDraft(lastDraft, "")) {
                    lastDraft = "";
                }
                send(text);
            }
        }
    }

    protected void setBackgroundStatus(boolean isBackground) {
        onBackground = isBackground;
    }

    private void saveDraft(String previousDraft) {
        String message = getCurrentMessage();
        // Saves only when there is no previous draft or the text differs from it. Example:
        // lastDraft "hi" and input "hi" does nothing; input "hey" calls saveDraft("hi", "hey") and
        // sets lastDraft to "hey" on success.
        if ((previousDraft == null || !message.equals(previousDraft)) &&
                saveDraft(previousDraft, message)) {
            lastDraft = message;
        }
    }

    private void setupInitialData(Intent intent) {
        final String extraMsg = intent.getStringExtra(Intent.EXTRA_TEXT);
        final Uri extraUri = intent
                .getParcelableExtra(Intent.EXTRA_STREAM);
        boolean hasExtra = extraMsg != null || extraUri != null;

        String draft;
        // A stored draft fills the input; otherwise the input and lastDraft are reset to "".
        if (!Utils.isEmpty((draft = getDraft()))) {
            lastDraft = draft;
            setMessageInputText(draft);
        } else {
            lastDraft = "";
            setMessageInputText("");
        }

        if (hasExtra) {
            // Shared text or a shared stream would overwrite an existing draft, so the user is
            // asked first; cancelling keeps the draft and ignores the shared data.
            if (!Utils.isEmpty(draft)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.override_draft_title))
                        .setMessage(getString(R.string.override_draft_message))
                        .setPositiveButton(getString(R.string.override_draft_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        setExtraData(extraMsg, extraUri);
                                    }
                                }).setNegativeButton(getString(R.string.override_draft_cancel), null)
                        .show();
            } else {
                setExtraData(extraMsg, extraUri);
            }
        }
    }

    private void setExtraData(final String extraMsg, final Uri extraUri) {
        if (extraMsg != null) {
            // Shared text replaces the whole input, and a shared stream URI is attached as an
            // image.
            setMessageInputText(extraMsg);
        }
        if (extraUri != null) {
            attach(new ImageAttachment(extraUri, false));
        }
    }

    /**
     * Sends one message off the UI thread. It is executed with a single MessageAttachment
     * parameter, where null means no attachment. Both a normal result and an error end in
     * onMessageSent, which unlocks the input and the button.
     */
    protected abstract class SendSSMSMessageTask extends
            SSMSServiceAsyncTask<MessageAttachment, Void, Boolean> {
        private String message;

        public SendSSMSMessageTask(String mMessage) {
            message = mMessage;
        }

        @Override
        protected void onPreExecute() {
            getAttachPreviewPanel().toogleAttachmentLoadingWheel(true);
            // Removes the click listener so taps during the send do nothing; setupSendButton
            // restores it afterwards.
            findViewById(R.id.send_btn).setOnClickListener(null);
        }

        protected abstract void sendMessage(String message);
        protected abstract void sendMessage(String message, LocationAttachment locAtt);

        @Override
        protected Boolean onSafeBackground(MessageAttachment... params) {
            MessageAttachment attachment = params[0];
            // An image that fails preparation aborts the send with false, and nothing is sent.
            if (attachment != null && attachment instanceof ImageAttachment && !Backend.prepareImageAttachment(
                    AbstractConversationListFragment.this.getActivity(),
                    (ImageAttachment) attachment)) {
                return false;
            }
            // Location attachments go to the two-argument sendMessage; anything else, including an
            // image that was prepared successfully, uses the text-only form.
            if (attachment != null && attachment instanceof LocationAttachment) {
                sendMessage(message, (LocationAttachment) attachment);
            } else {
                sendMessage(message);
            }
            return true;
        }

        @Override
        protected void onSafePostExecute(Boolean success) {
            messageSent(success);
        }

        @Override
        protected void onError(Exception e) {
            // Reports failure so the wheel stops and the input and button are released even when
            // the send throws.
            messageSent(false);
            Log.e(TAG, "cannot send message ", e);
        }

        private void messageSent(boolean success) {
            onMessageSent(Message.MessageDelivery.SAY_HEY, getNullableActivity(), success);
        }

    }

    /**
     * While a send is in progress, any edit that makes the text differ from the outgoing message
     * is reverted to it. Example: while sending "hi", typing "x" is undone; setText fires
     * afterTextChanged again, the text now matches, and the subclass hook runs.
     */
    private class InputTextWatcher implements TextWatcher {

        private EditText editText;
        private String   sending = null;

        public InputTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public synchronized void afterTextChanged(Editable t) {
            if (sending != null && !sending.equals(t.toString())) {
                editText.setText(sending);
            } else {
                AbstractConversationListFragment.this.onTextChanged();
            }
            updateSendBtnIcon();
        }

        /**
         * Sets the pinned text and isSending together under sendingLock, so draft saves and icon
         * updates never see one without the other.
         */
        public synchronized void onSending(String messsage) {
            synchronized (sendingLock) {
                sending = messsage;
                isSending = true;
            }
        }

        public synchronized void onSendingFinished(boolean success) {
            synchronized (sendingLock) {
                sending = null;
                // The pin is always released; the text is cleared only when the send succeeded.
                isSending = false;
                if (success) {
                    editText.setText("", TextView.BufferType.EDITABLE);
                }
            }
            updateSendBtnIcon();
        }

    }

}
