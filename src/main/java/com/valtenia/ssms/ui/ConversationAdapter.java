/*
 * Backs a conversation list with messages fetched lazily from Backend by position, for either a
 * one-to-one contact or a group chat. The count is cached in messagesCount and only changes
 * through refreshMessagesCount, while each item is looked up again on every getItem call.
 * getItemViewType sorts each message into a MessageViewType, and getView inflates that layout,
 * caches its child views in a MessageHolder and fills them by message kind. Rendering also has
 * side effects: unread inbound messages are marked read in the background, and images not yet
 * moved out of their original location are queued for relocation.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.domain.IContact;
import com.valtenia.ssms.domain.ImageAttachment;
import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.MessageAttachment;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.ui.conversation.ConversationImageView;
import com.valtenia.ssms.ui.conversation.ConversationMapView;
import com.valtenia.ssms.ui.conversation.ConversationViewWithAttachment;
import com.valtenia.ssms.ui.conversation.MessageStatusView;
import com.valtenia.ssms.utils.CustomFontSpan;
import com.valtenia.ssms.utils.HandlerCreator;
import com.valtenia.ssms.utils.Notificator;
import com.valtenia.ssms.utils.SSMSServiceAsyncTask;
import com.valtenia.ssms.utils.Utils;

public class ConversationAdapter extends BaseAdapter {

    private static final String TAG = ConversationAdapter.class.getName();
    private static Handler handler = new HandlerCreator().handler();

    /**
     * Used for inflating rows, reading strings, building font spans and as the context for
     * launched intents and toasts.
     */
    private final Activity activity;
    private ContactRef contactRef;
    private int messagesCount = 0;
    /**
     * Taken once from contactRef at construction and never refreshed; setMessageStatus reads the
     * partner's display name from it.
     */
    private IContact contact;

    /**
     * Private, so instances come only from setAdapter; the count is loaded here so getCount is
     * valid before the first refresh.
     */
    private ConversationAdapter(Activity activity, ContactRef contactRef) {
        this.activity = activity;
        this.contactRef = contactRef;

        refreshMessagesCount();
        this.contact = contactRef.getIContact();
    }

    /**
     * Creates the adapter, attaches it to the fragment's list and puts the list in single-choice
     * mode, returning the adapter so the caller can call refresh later.
     */
    public static ConversationAdapter setAdapter(ListFragment listFragment, Activity activity, ContactRef contactRef) {
        ConversationAdapter adapter = new ConversationAdapter(activity, contactRef);
        listFragment.setListAdapter(adapter);
        listFragment.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return adapter;
    }

    /**
     * The count must be reloaded before notifyDataSetChanged, because the list calls getCount
     * while redrawing and would otherwise use the stale value.
     */
    public void refresh() {
        refreshMessagesCount();
        notifyDataSetChanged();
    }

    /**
     * A single ref without a contact id counts as an empty conversation (0), and a group ref is
     * counted by group id; any other ref type leaves the previous count unchanged.
     */
    public void refreshMessagesCount() {
        if (this.contactRef instanceof SingleContactRef) {
            SingleContactRef singleRef = (SingleContactRef) this.contactRef;
            if (singleRef.hasContactId()) {
                messagesCount = Backend.getConversationMessagesCount(singleRef.getContactId());
            } else {
                messagesCount = 0;
            }
        } else if (this.contactRef instanceof ChatContactRef) {
            messagesCount = Backend.getGroupConversationMessagesCount(((ChatContactRef) this.contactRef).getGroupId());
        }
    }

    @Override
    public int getCount() {
        return messagesCount;
    }

    /**
     * Maps the list position to a message sequence number through Backend for the current ref
     * kind, then loads the message by that sequence; the result is not cached, so getView and
     * getItemViewType each query again.
     */
    @Override
    public Message getItem(int position) {
        int messageSeq = -1;
        if (this.contactRef instanceof SingleContactRef) {
            messageSeq = Backend.getConversationMessageSeq(((SingleContactRef) this.contactRef).getContactId(), position);
        }
        if (this.contactRef instanceof ChatContactRef) {
            messageSeq = Backend.getGroupConversationMessageSeq(((ChatContactRef) this.contactRef).getGroupId(), position);
        }
        return Backend.getMessage(messageSeq);
    }

    /**
     * Positions double as ids, which matches hasStableIds returning false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Precedence: a missing or still-encrypted message wins, then the insufficient-balance status,
     * then group actions, and only then direction and attachment kind. For example, an outbound
     * message with a LocationAttachment becomes SENT_WITH_LOCATION, and any other non-null
     * attachment is treated as an image.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = this.getItem(position);
        MessageViewType type = null;
        if (message == null || message.isEncrypted()) {
            type = MessageViewType.UNDECRYPTABLE;
        } else if (message.getStatus() == Message.MessageStatus.GATEWAY_SMS_BALANCE_INSUFFICIENT) {
            type = MessageViewType.GATEWAY_SMS_BALANCE_INSUFFICIENT;
        } else if (message.getStatus() == Message.MessageStatus.ACTION) {
            switch (message.getAction()) {
                case CREATE:
                    type = MessageViewType.ACTION_CREATE;
                    break;
                case ADD:
                    type = MessageViewType.ACTION_ADD;
                    break;
                case REMOVE:
                    type = MessageViewType.ACTION_REMOVE;
                    break;
                case LEAVE:
                    type = MessageViewType.ACTION_LEAVE;
                    break;
            }
        } else {
            MessageAttachment attachment = message.getAttachment();
            boolean outbound = message.isOutbound();
            if (attachment == null) {
                type = outbound ? MessageViewType.SENT : MessageViewType.RECEIVED;
            } else if (attachment instanceof LocationAttachment) {
                type = outbound ? MessageViewType.SENT_WITH_LOCATION : MessageViewType.RECEIVED_WITH_LOCATION;
            } else {
                type = outbound ? MessageViewType.SENT_WITH_IMAGE : MessageViewType.RECEIVED_WITH_IMAGE;
            }
        }
        // The ordinal serves as the view type id, so it must stay below getViewTypeCount; getView
        // turns it back into the enum through values().
        return type.ordinal();
    }

    /**
     * Marks the given message read through Backend off the UI thread; only the first argument is
     * used.
     */
    private class MarkMessageAsReadTask extends SSMSServiceAsyncTask<Message, Void, Void> {

        @Override
        protected Void onSafeBackground(Message... messages) {
            Backend.markMessageRead(mContext, messages[0]);
            return null;
        }
    }

    /**
     * Uses the application context so the background work does not hold on to the activity.
     */
    private void markMessageAsRead(Message message) {
        new MarkMessageAsReadTask().launch(activity.getApplicationContext(), message);
    }

    /**
     * Because getViewTypeCount reports every MessageViewType, a recycled row normally comes from
     * the same view type, so inflation happens only when no row is offered.
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Message message = this.getItem(position);
        MessageViewType viewType = MessageViewType.values()[this.getItemViewType(position)];

        if (row == null) {
            row = viewType.inflate(activity, parent);
        }

        // A null message is classed UNDECRYPTABLE and its row is hidden rather than filled.
        if (message == null) {
            row.setVisibility(View.GONE);
        } else {
            row.setVisibility(View.VISIBLE);
            // Marking read happens each time an unread inbound row is bound, so a row drawn twice
            // before the backend update lands may launch the task twice.
            if (!message.isOutbound() && message.isUnread()) {
                markMessageAsRead(message);
            }

            MessageHolder holder;
            // A holder is rebuilt when the row has none or lacks a view this message needs;
            // missing ids in a layout leave the matching holder fields null.
            if (invalidHolder(message, (MessageHolder) row.getTag())) {
                holder = new MessageHolder();

                holder.txtTime = (TextView) row.findViewById(R.id.txtTime);
                holder.messageStatus = (MessageStatusView) row.findViewById(R.id.messageStatus);
                holder.imgStatus = (ImageView) row.findViewById(R.id.imgStatus);
                holder.mapView = (ConversationMapView) row.findViewById(R.id.map_view);
                holder.imageView = (ConversationImageView) row.findViewById(R.id.image_view);
                holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
                holder.txtMessage = (TextView) row.findViewById(R.id.txtMessage);
                holder.groupName = (TextView) row.findViewById(R.id.groupName);
                holder.membersDetail = (TextView) row.findViewById(R.id.members_detail);
                holder.attachmentFooter = (TextView) row.findViewById(R.id.attachment_footer);

                row.setTag(holder);
            } else {
                holder = (MessageHolder) row.getTag();
            }

            if (message.isEncrypted()) {
                holder.txtMessage.setText(getString(R.string.undecryptable));
                setMessageStatus(message, holder.messageStatus);
            } else if (message.getStatus() == Message.MessageStatus.ACTION) {
                setupActionMessage(message, holder);
            } else {
                MessageAttachment attachment = message.getAttachment();
                boolean outbound = message.isOutbound();

                // Author is only looked up for inbound messages; outbound rows pass null to the
                // attachment views.
                ContactRef author = outbound ? null : message.getAuthor();

                if (attachment == null) {
                    // Only inbound plain-text rows show the author's avatar.
                    if (!outbound && !message.isEncrypted()) {
                        holder.imgIcon.setImageURI(author.getIContact().getAvatar());
                    }
                    setTextBody(message, holder.txtMessage);
                } else if (attachment instanceof LocationAttachment) {
                    // The map view gets the author, the location and the direction, then the same
                    // text, footer and click handling as other attachments.
                    holder.mapView.initialize(author, (LocationAttachment) attachment, outbound);
                    setTextBody(message, holder.mapView);
                    setAttachmentFooter(holder, message, true);
                    setupViewAttachment(holder.mapView, attachment);
                } else {
                    setupImageAttachment(holder, message, author, holder.imageView);
                }

                setMessageStatus(message, holder.messageStatus);

                // Attachment layouts may have no txtMessage, so the link movement method is
                // applied only where that view exists.
                if (holder.txtMessage != null) {
                    LinkMovementMethodWithDisabledLongPress.setMovementMethodDependingOnAndroidVersion(holder.txtMessage);
                }
            }
        }

        return row;
    }

    /**
     * Each constant names the row layout for one kind of message. ACTION_ADD, ACTION_REMOVE and
     * ACTION_LEAVE share one layout but stay separate view types, and adding a constant raises
     * getViewTypeCount automatically.
     */
    public enum MessageViewType {
        SENT(R.layout.conversation_sent_item_row),
        RECEIVED(R.layout.conversation_received_item_row),
        SENT_WITH_IMAGE(R.layout.conversation_sent_item_row_image),
        RECEIVED_WITH_IMAGE(R.layout.conversation_received_item_row_image),
        SENT_WITH_LOCATION(R.layout.conversation_sent_item_row_map),
        RECEIVED_WITH_LOCATION(R.layout.conversation_received_item_row_map),
        GATEWAY_SMS_BALANCE_INSUFFICIENT(R.layout.conversation_sent_item_row_gateway_sms_balance_insufficient),
        UNDECRYPTABLE(R.layout.conversation_undecryptable_item_row),
        ACTION_CREATE(R.layout.conversation_action_create_item_row),
        ACTION_ADD(R.layout.conversation_generic_action),
        ACTION_REMOVE(R.layout.conversation_generic_action),
        ACTION_LEAVE(R.layout.conversation_generic_action);

        public int layout;

        MessageViewType(int layout) {
            this.layout = layout;
        }

        /**
         * Inflates without attaching to the parent, since the ListView adds the returned row
         * itself.
         */
        public View inflate(Activity activity, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            return inflater.inflate(this.layout, parent, false);
        }
    }

    @Override
    public int getViewTypeCount() {
        return MessageViewType.values().length;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public void destroy() {}


    private void setTextBody(Message message, TextView textView) {
        textView.setText(getText(message));
    }

    private void setTextBody(Message message, ConversationViewWithAttachment attachmentView) {
        attachmentView.setText(getText(message));
    }

    /**
     * The footer appears only for an inbound group message whose body is empty, where the text
     * would otherwise show nothing. The author's name is formatted into the location or image
     * string picked by the flag; in every other case an existing footer is hidden.
     */
    private void setAttachmentFooter(MessageHolder holder, Message message, boolean location) {
        boolean show = !message.isOutbound()
            && (this.contactRef instanceof ChatContactRef)
            && Utils.isEmpty(message.getBody());

        if (show) {
            ContactRef authorRef = message.getAuthor();
            String name = authorRef.getIContact().getName();
            String attachmentText = getString(location ? R.string.attachment_only_message_location : R.string.attachment_only_message_image);
            holder.attachmentFooter.setText(String.format(attachmentText, name));
            holder.attachmentFooter.setVisibility(View.VISIBLE);
        } else if (holder.attachmentFooter != null) {
            holder.attachmentFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Inbound group messages with a body get the author's name and ": " as a bold prefix. For
     * example, a four-letter name gives a six-character prefix, so the bold span covers 0 to 6.
     */
    private CharSequence getText(Message message) {
        String body = message.getBody();
        String prefix = "";
        if (!message.isOutbound()
            && this.contactRef instanceof ChatContactRef
            && !Utils.isEmpty(body)) {
            ContactRef authorRef = message.getAuthor();
            prefix = authorRef.getIContact().getName() + ": ";
        }

        SpannableStringBuilder text = new SpannableStringBuilder(prefix + body);
        if (!Utils.isEmpty(prefix)) {
            text.setSpan(new CustomFontSpan(this.activity, CustomFontSpan.SupportedTypeface.BOLD), 0, prefix.length(), 0);
        }

        // An insufficient-balance message replaces the built text entirely, dropping any prefix:
        // the notice is set in italics over its own length, then two newlines and the raw body
        // follow.
        if (message.getStatus() == Message.MessageStatus.GATEWAY_SMS_BALANCE_INSUFFICIENT) {
            text = new SpannableStringBuilder();
            String insufficientBalance = getString(R.string.insufficientBalance);
            int insufficientBalanceLength = insufficientBalance.length();
            SpannableString insufficientText =
                new SpannableString(insufficientBalance + "\n\n" + body);
            insufficientText.setSpan(new StyleSpan(Typeface.ITALIC), 0, insufficientBalanceLength, 0);
            text.append(insufficientText);
        }

        return text;
    }

    /**
     * Requires the adapter's ref to be a ChatContactRef, because the group name and member list
     * are read from it for CREATE rows. The author and the affected contact may each be null and
     * are passed to the format strings as such.
     */
    private void setupActionMessage(Message message, MessageHolder holder) {
        ChatContactGroup group = ((ChatContactRef) this.contactRef).getContactGroup();
        SingleContactRef ref = message.getAuthor();
        String author = ref == null ? null : ref.getContact().getName();
        Contact actionContactObj = message.getActionContact();
        String actionContact = actionContactObj == null ? null : actionContactObj.getName();

        String text = null;
        boolean outbound = message.isOutbound();
        switch (message.getAction()) {
            case CREATE:
                text = getString(outbound ? R.string.action_create_outbound : R.string.action_create_inbound);
                if (!outbound) {
                    text = String.format(text, author);
                }
                holder.groupName.setText("\"" + group.getName() + "\"");
                holder.membersDetail.setText(group.getMembersDisplay());
                break;
            // For inbound ADD or REMOVE, a null affected contact picks the variant string that
            // names only the author; outbound strings name only the affected contact.
            case ADD:
                if (outbound) {
                    text = String.format(getString(R.string.action_add_outbound), actionContact);
                } else if (actionContact == null) {
                    text = String.format(getString(R.string.action_add_inbound_not_contact), author);
                } else {
                    text = String.format(getString(R.string.action_add_inbound), author, actionContact);
                }
                break;
            case REMOVE:
                if (outbound) {
                    text = String.format(getString(R.string.action_remove_outbound), actionContact);
                } else if (actionContact == null) {
                    text = String.format(getString(R.string.action_remove_inbound_not_contact), author);
                } else {
                    text = String.format(getString(R.string.action_remove_inbound), author, actionContact);
                }
                break;
            case LEAVE:
                text = getString(outbound ? R.string.action_leave_outbound : R.string.action_leave_inbound);
                if (!outbound) {
                    text = String.format(text, author);
                }
                break;
        }

        // Action rows set the time directly instead of going through setMessageStatus.
        holder.txtTime.setText(Utils.getDisplayTime(message.getTime()));
        holder.txtMessage.setText(CustomFontSpan.format(this.activity, text));
    }

    /**
     * An imported image shows its own URI and opens externally on click. Otherwise the view also
     * receives the URI of the file the message will be relocated to, Backend is asked to relocate
     * it by sequence, and a click shows only a toast until that is done.
     */
    private void setupImageAttachment(MessageHolder holder, Message message, ContactRef author, ConversationImageView imageView) {
        ImageAttachment attach = (ImageAttachment) message.getAttachment();

        boolean imported = attach.isImported();
        Uri imageUri = attach.getUri();
        Uri relocatedImageUri = imported ? imageUri : Uri.fromFile(Utils.getRelocatedFile(message));
        imageView.initialize(author, imageUri, relocatedImageUri, message.isOutbound());
        setTextBody(message, imageView);
        setAttachmentFooter(holder, message, false);
        // The imported flag is passed on as the moved-to-card state, so the view can tell which of
        // its two URIs applies.
        imageView.setMovedToSDCard(imported);
        if (imported) {
            setupViewAttachment(imageView, attach);
        } else {
            Backend.relocateAttachment(message.getSeq());
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Notificator.bigToast(ConversationAdapter.this.activity, "Bild ist noch nicht in die Galerie verschoben");
                }
            });
        }
    }

    /**
     * A click opens the attachment's own external intent through Navigator.
     */
    private void setupViewAttachment(View view, final MessageAttachment attachment) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.redirectToExternalActivity(activity, attachment.buildExternalIntent());
            }
        });

        // Returning false leaves the long press unconsumed, so it is handled further up as for a
        // plain row.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
    }

    /**
     * An encrypted message is always shown with FAILED status, whatever its stored status. For a
     * full Contact, the first name or phone number replaces the plain display name.
     */
    private void setMessageStatus(Message message, MessageStatusView messageStatusView) {
        Message.MessageStatus status = message.getStatus();
        if (message.isEncrypted()) {
            status = Message.MessageStatus.FAILED;
        }
        String name = this.contact.getName();
        if (this.contact instanceof Contact) {
            name = ((Contact) this.contact).getFirstNameOrPhoneNumber();
        }
        messageStatusView.initialize(
            name,
            message.isOutbound(),
            status,
            message.getDeliveryMethod(),
            Utils.getDisplayTime(message.getTime()),
            message.getReadSince());
    }

    /**
     * Returns true when there is no holder or when a view this message will use is missing. For
     * example, an inbound plain message needs both imgIcon and txtMessage, and an image message
     * needs only imageView.
     */
    private boolean invalidHolder(Message message, MessageHolder holder) {
        boolean result;
        if (holder != null) {
            MessageAttachment attachment = message.getAttachment();

            result = false;
            if (message.getStatus() == Message.MessageStatus.ACTION) {
                result = (holder.txtMessage == null);
            } else {
                if (attachment == null) {
                    // Outbound plain rows have no avatar, so imgIcon is only checked for inbound
                    // messages.
                    if (!message.isOutbound()) result |= holder.imgIcon == null;
                    result |= (holder.txtMessage == null);
                } else if (attachment instanceof LocationAttachment) {
                    result |= (holder.mapView == null);
                } else {
                    result |= (holder.imageView == null);
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    private String getString(int id) {
        return this.activity.getString(id);
    }

    /**
     * Caches the row's child views so they are not found again each time the row is reused; fields
     * whose id is absent in the row's layout stay null.
     */
    static class MessageHolder {
        TextView attachmentFooter;
        TextView groupName;
        TextView txtMessage;
        TextView txtTime;
        ImageView imgStatus;
        MessageStatusView messageStatus;
        ImageView imgIcon;
        ConversationImageView imageView;
        ConversationMapView mapView;
        TextView membersDetail;
    }
}
