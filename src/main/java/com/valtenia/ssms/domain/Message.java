/*
 * Turns raw message fields into one immutable-looking message object whose enums, author and
 * recipient are all resolved once in the constructor. Strings from the caller are parsed into
 * MessageDelivery, MessageStatus and Action, with unknown values falling back instead of failing.
 * The time in seconds becomes a Date, and group or single contact ids become ContactRef objects.
 * The only field that changes later is readSince. Equality and hashing use the sequence number
 * alone, so two messages with the same seq are treated as the same message in sets and maps.
 */
package com.valtenia.ssms.domain;

import android.content.Context;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.utils.Utils;

import java.util.Date;

/**
  * POJO represents one message
  */
public class Message {

    @SuppressWarnings("UnusedDeclaration")
	private static final String TAG = Message.class.getName();

    private Integer actionContact;
    private Long smsId;
    private boolean smsDeliver;
    private Long smsTime;

    public enum MessageDelivery {
        SMS(R.drawable.btn_sms, "sms", "SMS"),
        SAY_HEY_SMS(R.drawable.btn_sayhey_sms, "gateway_sms", "sayHEY SMS"),
        SAY_HEY(R.drawable.btn_sayhey, "ip", "sayHEY", R.drawable.btn_sayhey_custom),
        NONE(R.drawable.btn_sayhey_sms, null, "");

        final public int imageResource;
        final public Integer emptyMsgImageResource;
        final public String key;
        final public String hint;

        MessageDelivery(int imageResource, String key, String hint) {
            this(imageResource, key, hint, null);
        }

        MessageDelivery(int imageResource, String key, String hint, Integer emptyMsgImageResource) {
            this.imageResource = imageResource;
            this.key = key;
            this.hint = hint;
            this.emptyMsgImageResource = emptyMsgImageResource;
        }

        /**
         * The first constant whose non-null key equals the string wins, e.g. "gateway_sms" gives
         * SAY_HEY_SMS; null or an unknown key falls through to NONE, whose null key is never
         * matched directly.
         */
        public static MessageDelivery parse(String deliveryStr) {
            MessageDelivery[] methods = values();
            for (MessageDelivery method : methods) {
                if (method.key != null &&
                        method.key.equals(deliveryStr)) {
                    return method;
                }
            }
            return NONE;
        }

    }

    public enum MessageStatus {
        PENDING, SENT,
        UNREAD, READ,
        GATEWAY_SMS_BALANCE_INSUFFICIENT,
        FAILED,
        ACTION;

        /**
         * The encrypted flag overrides any status string and gives FAILED; a null string means an
         * action message; otherwise the lowercase name must match exactly, so "sent" gives SENT
         * but "SENT" gives FAILED.
         */
        public static MessageStatus parse(boolean crypted, String statusStr) {
            if (crypted) {
                return FAILED;
            } else if (statusStr != null) {
                for (MessageStatus status : values()) {
                    if (status.ssmsKey().equals(statusStr)) {
                        return status;
                    }
                }
                return FAILED;
            }
            return ACTION;
        }

        /**
         * Keys are the lowercase constant names, e.g. GATEWAY_SMS_BALANCE_INSUFFICIENT becomes
         * "gateway_sms_balance_insufficient".
         */
        public String ssmsKey() {
            return name().toLowerCase();
        }

    }

    public enum Action {
        CREATE,
        ADD,
        REMOVE,
        LEAVE;

        /**
         * Unlike the other parsers there is no fallback: null or an unknown string yields null, so
         * getAction can return null.
         */
        public static Action parse(String str) {
            if (str == null) {
                return null;
            }
            for (Action action : values()) {
                if (action.key().equals(str)) {
                    return action;
                }
            }
            return null;
        }

        private String key() {
            return name().toLowerCase();
        }

    }

    private String id;

    private Date time;

    private MessageStatus status;

    private boolean outbound;

    private SingleContactRef author;
    private ContactRef recipient;

    private int seq;

    private MessageDelivery deliveryMethod;

    private String body;

    private boolean encrypted;

    private MessageAttachment attachment;

    private Action action;

    private enum AttachmentStatus {
        NO_ATTACHMENT,
        IMAGE_ATTACHMENT,
        LOCATION_ATTACHMENT
    }

    /**
     * Starts at 0 and is changed only through setReadSince.
     */
    private long readSince = 0L;

    protected Message() {

    }

    /**
     * time is in seconds and is stored as milliseconds, e.g. 1.5 becomes 1500 ms.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public Message(String id, String body, double time, boolean outbound,
            boolean encrypted, String status, PhoneNumber phoneNumber,
            Integer contactId, Integer contactGroupId, int seq,
            String deliveryMethod, MessageAttachment attachment,
            Long smsId, boolean smsDeliver, String smsTime,
            String action, Integer actionContact) {
        this.id = id;
        this.seq = seq;
        this.encrypted = encrypted;
        this.attachment = attachment;
        this.deliveryMethod = MessageDelivery.parse(deliveryMethod);
        this.body = body;
        // The cast truncates toward zero, so 1.9999 seconds becomes 1999 ms.
        this.time = new Date((long) (time * 1000.0));
        this.outbound = outbound;
        this.status = MessageStatus.parse(encrypted, status);
        this.smsId = smsId;
        this.smsDeliver = smsDeliver;
        this.action = Action.parse(action);
        this.actionContact = actionContact;
        // In a group chat the recipient is the group and the author is the sender, or null for
        // outbound messages; in a one-to-one chat author and recipient are the same object.
        if (contactGroupId != null) {
            recipient = new ChatContactRef(contactGroupId);
            author = outbound ? null : new SingleContactRef(contactId, phoneNumber);
        } else {
            author = new SingleContactRef(contactId, phoneNumber);
            recipient = author;
        }
        // smsTime stays null when no string is given; a non-numeric string throws
        // NumberFormatException.
        if (smsTime != null) {
            this.smsTime = Long.parseLong(smsTime, 10);
        }
    }

    public String getId() {
        return id;
    }

    public Date getTime() {
        return time;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Looks the contact up through Backend on every call rather than caching it.
     */
    public Contact getActionContact() {
        return (actionContact != null) ? Backend.getContactById(actionContact) : null;
    }

    public boolean isOutbound() {
        return outbound;
    }

    public boolean isUnread() {
        return getStatus() == MessageStatus.UNREAD;
    }

    public SingleContactRef getAuthor() {
        return author;
    }

    public ContactRef getRecipient() {
        return recipient;
    }

    public MessageDelivery getDeliveryMethod() {
        return deliveryMethod;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * Unboxes smsId, so callers check hasSmsId first; a null id would throw NullPointerException.
     */
    public long getSmsId() {
        return smsId;
    }

    public boolean hasSmsId() {
        return smsId != null;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    /**
     * Encrypted bodies are hidden and returned as null.
     */
    public String getBody() {
        return isEncrypted() ? null : body;
    }

    /**
     * Encrypted messages get the undecryptable resource string; an empty body with an attachment
     * gets one fixed label for a LocationAttachment and another for any other attachment;
     * otherwise the body is returned as is.
     */
    public String getOverview(Context context) {
        String message = getBody();
        if (isEncrypted()) {
            message = context.getResources().getString(R.string.undecryptableOverview);
        } else if (Utils.isEmpty(message) && attachment != null) {
            if (attachment instanceof LocationAttachment) {
                message = "Ort ";
            } else {
                message = "Bild ";
            }
        }

        return message;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean getSmsDeliver() {
        return smsDeliver;
    }

    /**
     * Unboxes smsTime, which is only set when the constructor received a time string.
     */
    public long getSmsTime() {
        return smsTime;
    }

    public void setReadSince(long value) {
        this.readSince = value;
    }

    public long getReadSince() {
        return this.readSince;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Message) {
            Message m = (Message) o;
            return ((m.seq == seq));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (new Integer(seq)).hashCode();
    }
}
