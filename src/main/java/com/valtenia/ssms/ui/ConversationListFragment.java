/*
 * Drives a single conversation screen. It resolves the contact from the hosting activity's intent,
 * works out which message deliveries that contact offers, and sets up the adapter, header, footer
 * and stale-contact notice once the cache is ready. The chosen delivery, kept in choosenDelivery,
 * steers send, canSend, the length counter and the send-button icon, and setMessageDelivery stores
 * it as the contact's default. Backend callbacks for contact updates, conversation changes and
 * successor results refresh that state or redirect to another conversation. The input and send
 * hooks read contactRef and availableDeliveries, which onCacheReady sets first.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.InvalidPhoneNumberException;
import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.domain.Message.MessageDelivery;
import com.valtenia.ssms.domain.MessageAttachment;
import com.valtenia.ssms.domain.MessageLength;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.ui.base.SSMSFragmentActivity;
import com.valtenia.ssms.ui.components.AttachPreviewPanel;
import com.valtenia.ssms.ui.components.RecommendationPanel;
import com.valtenia.ssms.ui.dialog.NoSuccessorDialog;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Notificator;
import com.valtenia.ssms.utils.UIUtils;
import com.valtenia.ssms.utils.Utils;

import java.util.ArrayList;

/**
 * Of the contact callbacks, only onContactUpdated does work; onNewContact, onContactsRefresh and
 * onContactPresenceUpdated are left empty.
 */
public class ConversationListFragment extends AbstractConversationListFragment implements
        SystemMessageHandler.ContactListener,
        SystemMessageHandler.ConversationChangeListener,
        SystemMessageHandler.SuccessorListener {
    private final static String TAG = ConversationListFragment.class.getName();

    /**
     * Set by getContactRef. It is true when the activity was started with ACTION_SENDTO or
     * ACTION_RESPOND_VIA_MESSAGE, and it then allows an unknown number to be added as a contact
     * and opens the keyboard.
     */
    private boolean fromSendAction = false;
    private SingleContactRef contactRef;
    /**
     * Depends on whether SMS integration is enabled. An empty list hides the footer, skips the
     * input setup and disables the input, and the list is passed as the choices to the delivery
     * dialog.
     */
    private ArrayList<MessageDelivery> availableDeliveries;
    /**
     * Null when the contact has no available delivery; updateVisibility then disables the input.
     */
    private MessageDelivery choosenDelivery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conversation_listfragment, container, false);
    }

    @Override
    public void onCacheReady(final Activity activity) {
        Log.d(TAG, "onCacheReady");
        this.getAttachPreviewPanel().setOnRemoveListener(new AttachPreviewPanel.OnRemoveAttachListener() {
            @Override
            public void onAttachRemoved() {
                // Dropping the extra from the intent stops a later setupFooter call on the same
                // intent from showing the removed attachment again.
                activity.getIntent().removeExtra("attach");
            }
        });

        contactRef = getContactRef(activity);

        // No contact could be resolved, for example a send intent whose number failed to parse.
        // The list is set to empty rather than left null, and the screen closes.
        if (contactRef == null) {
            availableDeliveries = new ArrayList<>();
            getActivity().finish();
        } else {
            Contact c = getContact();
            availableDeliveries = c.getAvailableMessageDeliveries(isSMSIntegrationEnabled());

            // A send intent for a number that has no deliveries and no contact id: the number is
            // added as a contact and reloaded by its new id, so that deliveries needing a contact
            // id can appear.
            if (availableDeliveries.isEmpty() && !c.hasContactId() && fromSendAction) {
                PhoneNumber phoneNumber  = PhoneNumber.fromNormalized(c.getPhoneNumber());
                int contactId = Backend.addContact(getActivity(), phoneNumber);
                c = Backend.getContactById(contactId);
                availableDeliveries = c.getAvailableMessageDeliveries(isSMSIntegrationEnabled());
                if (c != null) {
                    contactRef = c.contactRef;
                }
            }

            // These steps run after availableDeliveries is final, because getDefaultDeliveryMethod
            // and setupFooter both read it.
            setupStaleFields(c);
            ConversationAdapter.setAdapter(this, activity, contactRef);

            setMessageDelivery(getDefaultDeliveryMethod(c));
            setupHeader(c);
            setupFooter(c);
        }
    }

    @Override
    public void onNewContact(SingleContactRef contactRef) {

    }

    @Override
    public void onContactsRefresh(Backend.ContactsRefreshReason r) {
    }

    @Override
    public void onContactPresenceUpdated(SingleContactRef contactRef) {
    }

    @Override
    public void onContactUpdated(final SingleContactRef contactRef) {
        boolean restart = false;
        // The match is by phone number, so a ref for the same number with a different identity
        // also counts. If this screen had no deliveries and now has some, it is restarted with the
        // new ref instead of being patched.
        if (this.contactRef != null && this.contactRef.equalPhoneNumber(contactRef)) {
            if (availableDeliveries.isEmpty()) {
                Contact c = getContact();
                availableDeliveries = c.getAvailableMessageDeliveries(isSMSIntegrationEnabled());
                restart = !availableDeliveries.isEmpty();
            }
        }

        if (restart) {
            Navigator.redirectToConversation(getActivity(), contactRef);
            getActivity().finish();
        } else if (this.contactRef != null && contactRef.equals(this.contactRef)) {
            Contact c = contactRef.getContact();
            availableDeliveries = c.getAvailableMessageDeliveries(isSMSIntegrationEnabled());
            setupStaleFields(c);
            updateRecommendations(c);
            Log.d(TAG, "default delivery method " + getDefaultDeliveryMethod() + " " + c.hasPublicKey());
            setMessageDelivery(getDefaultDeliveryMethod());
        }
    }

    @Override
    public void onConversationChanged() {
        Log.d(TAG, "conversation changed");
        refresh();
    }

    /**
     * Only a non-null delivery is stored as the default; null reaches updateVisibility, which
     * disables the input.
     */
    public void setMessageDelivery(MessageDelivery delivery) {
        choosenDelivery = delivery;
        if (delivery != null) {
            setDefaultDeliveryMethod(delivery);
        }
        updateVisibility(delivery);
    }

    @Override
    public void onSuccessorSuccess(SingleContactRef successor) {
        Contact c = getContact();
        setupStaleFields(c);
        Navigator.redirectToConversation(getActivity(), successor);
        ((SSMSFragmentActivity) getActivity()).dismissWaitDialog();
    }

    @Override
    public void onSuccessorCancelled() {
        ((SSMSFragmentActivity) getActivity()).dismissWaitDialog();
    }

    @Override
    protected void send(String text) {
        // Deliveries other than these three are ignored without sending anything.
        switch (choosenDelivery) {
            case SMS:
                sendSMSMessage(text);
                break;
            case SAY_HEY:
                sendSayHeyMessage(text);
                break;
            case SAY_HEY_SMS:
                sendSayHeySMSMessage(text);
                break;
            default: break;
        }
    }

    @Override
    protected boolean onSendButtonLongClick(View v) {
        // The chooser only makes sense with at least two options. The chosen result comes back to
        // the activity under the SEND_MESSAGE_DIALOG request code.
        if (availableDeliveries.size() > 1) {
            Intent intent = new Intent(getActivity(), SendMessageDialogActivity.class);
            intent.putExtra("choices", availableDeliveries);
            getActivity().startActivityForResult(intent, SendMessageDialogActivity.SEND_MESSAGE_DIALOG);
        } else {
            Notificator.noDeliveriesChoiceAvailable(getActivity());
        }
        return true;
    }

    @Override
    protected boolean canSend(String text) {
        MessageDelivery delivery = choosenDelivery;
        // Empty text can still be sent over SAY_HEY without an attachment, because
        // sendSayHeyMessage then substitutes the default message from settings. Empty text with
        // SMS gives false here and for sendText, so nothing is sent.
        boolean sendDefaultMsg = Utils.isEmpty(text) &&
                delivery == MessageDelivery.SAY_HEY &&
                getAttachment() == null;
        boolean sendText = !Utils.isEmpty(text) && delivery != null;
        boolean sendAttach = delivery == MessageDelivery.SAY_HEY && getAttachment() != null;
        // Credit is checked only for SAY_HEY_SMS, and a balance of 0 or below blocks it.
        boolean hasEnoughCredit = delivery != MessageDelivery.SAY_HEY_SMS || getSettings().getBalance() > 0;
        boolean lengthValid = Backend.getMessageLength(delivery, text).valid;

        // At most one notice is shown, and missing credit is reported before excessive length.
        if (!hasEnoughCredit) {
            Notificator.noEnoughCredit(getActivity());
        } else if (!lengthValid) {
            Notificator.messageTooLong(getActivity());
        }

        return (sendAttach || sendText || sendDefaultMsg) && hasEnoughCredit && lengthValid;
    }

    @Override
    protected void onTextChanged() {
        // findViewById throws FragmentDetachedException once the fragment is detached, and the
        // update is then skipped.
        try {
            TextView lengthView = (TextView) findViewById(R.id.messageLength);

            String message = getCurrentMessage();
            MessageLength length = Backend.getMessageLength(choosenDelivery, message);

            // The counter only appears once the input wraps past two lines. Example:
            // maxMessageLength 160, messageLength 150 and messagesCount 2 display "10/2"; with a
            // single message only "10" is shown.
            if (getMessageInput().getLineCount() > 2) {
                int charsLeft = length.maxMessageLength - length.messageLength;

                lengthView.setVisibility(View.VISIBLE);
                String text = charsLeft + "";
                if (length.messagesCount > 1) {
                    text += "/" + length.messagesCount;
                }
                lengthView.setText(text);
            } else {
                lengthView.setVisibility(View.GONE);
            }
        } catch (FragmentDetachedException e) {
        }
    }

    @Override
    protected void setupNewMessageInput() {
        // With no deliveries the base input setup is skipped entirely.
        if (!availableDeliveries.isEmpty()) {
            super.setupNewMessageInput();
        }
    }

    @Override
    protected void onMessageInputClick(View v) {
        getRecommendationPanel().toogle(true);
    }

    @Override
    protected void onMessageInputFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            getRecommendationPanel().toogle(true);
        }
    }

    @Override
    protected void setBackgroundStatus(boolean isBackground) {
        super.setBackgroundStatus(isBackground);

        if (isBackendReady()) {
            // While in the foreground, notifications for this contact are excluded; going to the
            // background passes null to lift the exclusion.
            Backend.setExcludedFromNotifications(isBackground ? null : contactRef);
        }
    }

    /**
     * A stale contact shows one of three sub-messages. Without a successor, an info link opens
     * NoSuccessorDialog. With a synced successor, a link redirects to its conversation. Otherwise
     * a grey progress text is shown, with no click listener set here.
     */
    private void setupStaleFields(final Contact c) {
        TextView staleMessageView = (TextView)findViewById(R.id.staleMessage);
        TextView staleSubMessageView = (TextView)findViewById(R.id.staleSubMessage);

        if (c.isStale()) {
            final SingleContactRef successor = c.getSuccessor();
            if (successor == null) {
                staleSubMessageView.setText(UIUtils.styleAsLink("Infos"));
                staleSubMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog("noSuccessorDialog", NoSuccessorDialog.newInstance(c.getContactId()));
                    }
                });
            } else {
                Contact successorContact = successor.getContact();
                boolean synced = successorContact.isSynced();

                if (synced) {
                    staleSubMessageView.setText(UIUtils.styleAsLink("Zur neuen Konversation wechseln"));
                    staleSubMessageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Navigator.redirectToConversation(getActivity(), successor);
                        }
                    });
                } else {
                    staleSubMessageView.setText(UIUtils.setSpan("Wird abgeglichen...", new ForegroundColorSpan(Color.rgb(153, 153, 153))));
                }
            }

            staleMessageView.setVisibility(View.VISIBLE);
            staleSubMessageView.setVisibility(View.VISIBLE);
        } else {
            staleMessageView.setVisibility(View.GONE);
            staleSubMessageView.setVisibility(View.GONE);
        }
    }

    private void setupHeader(Contact contact) {
        setupCallButton(contact);
        updateRecommendations(contact);
        ((TextView) findViewById(R.id.title)).setText(contact.getName());
        // Going back to the overview also finishes this activity, so it does not stay on the back
        // stack.
        findViewById(R.id.linearLayoutOverviewBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Navigator.redirectToMain(getActivity());
                getActivity().finish();
            }
        });
    }

    private void setupCallButton(final  Contact c) {
        View callButton = findViewById(R.id.linearLayoutCallBtn);

        // INVISIBLE rather than GONE keeps the button's space in the header layout.
        if (!c.hasPhoneNumber()) {
            callButton.setVisibility(View.INVISIBLE);
        } else {
            callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A '+' is prefixed to the stored number to build the tel: URI. ACTION_CALL
                    // places the call directly instead of opening the dialer.
                    Intent callNumberIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+" + c.getPhoneNumber()));
                    getActivity().startActivity(callNumberIntent);
                }
            });
        }
    }

    private void setupFooter(Contact c) {
        if (availableDeliveries.isEmpty()) {
            findViewById(R.id.footer).setVisibility(View.GONE);
        } else {
            // Because && binds tighter than ||, this reads as (adapter present and empty) or
            // fromSendAction: an empty conversation or a send intent opens the keyboard and the
            // recommendations.
            if (getConversationAdapter() != null && getConversationAdapter().isEmpty() || fromSendAction) {
                UIUtils.openKeyboard(getActivity(), getMessageInput());
                getRecommendationPanel().toogle(true);
            }
            Intent intent = getActivity().getIntent();
            // An attachment handed over in the intent is restored into the preview panel.
            if (intent.hasExtra("attach")) {
                getAttachPreviewPanel().update((MessageAttachment)intent.getSerializableExtra("attach"));
            }
        }
    }

    @Override
    protected void onMessageSent(MessageDelivery delivery, Activity activity, boolean success) {
        super.onMessageSent(delivery, activity, success);

        if (success) {
            // A successful non-SMS send while not logged in still produces a notice that it could
            // not go out over the server.
            if (delivery != MessageDelivery.SMS && !Backend.isLoggedIn()) {
                Notificator.notSendDueNoServerConnection(activity);
            }

            if (delivery == MessageDelivery.SAY_HEY) {
                Contact c = getContact();
                if (c.isStale()) {
                    Notificator.sendToStaleContact(activity);
                }
            }
        }
    }

    private void sendSayHeyMessage(String mMessage) {
        // The default message from settings replaces text only when the text is empty and there is
        // no attachment, which canSend allows only for SAY_HEY.
        String message = Utils.isEmpty(mMessage) && getAttachment() == null ? getSettings().getDefaultMessage() : mMessage;
        Log.d(TAG, "sendSayHeyMessage");
        SendSSMSMessageTask task;
        final Contact c = getContact();
        assert (c.hasContactId());
        final int contactId = c.getContactId();

        // The task picks the overload depending on whether a location attachment is present; both
        // send to the captured contactId.
        task = new SendSSMSMessageTask(message) {
          @Override
          protected void sendMessage(String message, LocationAttachment attachment) {
              Backend.sendMessage(message, contactId, attachment);
          }

          @Override
          protected void sendMessage(String message) {
              Backend.sendMessage(message, contactId);
          }
        };

        // The array holds the current attachment, which may be null when none is attached.
        task.launch(getActivity().getApplicationContext(), new MessageAttachment[]{getAttachment()});
    }

    private void sendSayHeySMSMessage(String message) {
        Log.d(TAG, "sendSayHeySMSMessage");
        final Contact c = getContact();
        assert (c.hasContactId());
        Backend.sendGatewaySMSMessage(message, c.getContactId());
        // Success is reported at once, because no send result is awaited here; the same holds for
        // sendSMSMessage.
        onMessageSent(MessageDelivery.SAY_HEY_SMS, getActivity(), true);
    }

    private void sendSMSMessage(String message) {
        Log.d(TAG, "sendSMS");
        Contact c = getContact();
        Backend.sendSMSMessage(c, message);
        onMessageSent(MessageDelivery.SMS, getActivity(), true);
    }

    /**
     * Contacts without a contact id have no stored default, so nothing is persisted for them.
     */
    private void setDefaultDeliveryMethod(MessageDelivery delivery) {
        Contact c = getContact();
        if (c.hasContactId()) {
            Backend.setDefaultDeliveryMethod(c.getContactId(), delivery);
        }
    }

    private MessageDelivery getDefaultDeliveryMethod() {
        return getDefaultDeliveryMethod(getContact());
    }

    /**
     * A stored default is used only if it is still available. Example: stored SAY_HEY with
     * available [SMS] returns SMS. With no contact id the first available delivery is used, and an
     * empty list gives null.
     */
    private MessageDelivery getDefaultDeliveryMethod(Contact c) {
        MessageDelivery delivery = null;
        if (c.hasContactId()) {
            delivery = Backend.getDefaultDeliveryMethod(c.getContactId());
            if (delivery != null && availableDeliveries.contains(delivery)) {
                return delivery;
            }
        }

        if (!availableDeliveries.isEmpty()) {
            delivery = availableDeliveries.get(0);
        } else {
            delivery = null;
        }
        return delivery;
    }

    private void updateVisibility(MessageDelivery delivery) {
        EditText newMessageInput = getMessageInput();
        if (delivery != null) {
            updateSendBtnIcon();

            ImageView attachBtn = (ImageView) findViewById(R.id.attachment_btn);
            // Attachments are only offered for SAY_HEY.
            attachBtn.setVisibility(delivery != MessageDelivery.SAY_HEY ? View.GONE : View.VISIBLE);

            newMessageInput.setHint(delivery.hint);
            // The length counter is recomputed because limits differ per delivery.
            onTextChanged();
        } else {
            newMessageInput.setEnabled(false);
        }
    }

    private void updateRecommendations(Contact c) {
        // No recommendations are shown for the current user's own contact.
        if (!Backend.isCurrentUser(c.contactRef)) {
            getRecommendationPanel().updateContact(c);
        }
    }

    private SingleContactRef getContactRef(Activity activity) {
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        fromSendAction = Intent.ACTION_SENDTO.equals(action) || android.telephony.TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action);

        SingleContactRef contactRef = null;
        if (fromSendAction) {
            Uri uri = intent.getData();

            PhoneNumber phone;
            try {
                // The scheme-specific part of the intent data holds the number. An invalid number
                // leaves the ref null, which makes onCacheReady finish the activity.
                phone = new PhoneNumber(uri.getSchemeSpecificPart());
                Contact c = Backend.getContactByPhone(phone);
                if (c != null) {
                    contactRef = c.contactRef;
                } else {
                    // A number without a known contact gets a ref built from the phone number
                    // alone.
                    contactRef = new SingleContactRef(phone);
                }
            } catch (InvalidPhoneNumberException e) {
                // do nothing
            }
        } else {
            contactRef = intent.getParcelableExtra("contactRef");
        }

        return contactRef;
    }

    @Override
    protected boolean saveDraft(String lastDraft, String currentMessage) {
        // The draft is written only when the backend is ready, and the return value tells the
        // caller whether it was stored.
        if (isBackendReady()) {
            Backend.saveDraft(contactRef, currentMessage);
            return true;
        }

        return false;
    }

    @Override
    protected String getDraft() {
        return Backend.getDraft(contactRef);
    }

    @Override
    protected void updateSendBtnIcon() {
        try {
            // A detached fragment makes findViewById throw, and the icon update is skipped.
            ImageView sendBtn = (ImageView) findViewById(R.id.send_btn);
            updateSendBtnIcon(sendBtn, choosenDelivery);
        } catch (FragmentDetachedException e) {
        }
    }

    private RecommendationPanel getRecommendationPanel() {
        return (RecommendationPanel)findViewById(R.id.recommendationPanel);
    }

    private Contact getContact() {
        return contactRef.getContact();
    }
}
