/*
 * Mutable holder for a length check: validity, the allowed maximum, the current length and the
 * number of messages it needs.
 */
package com.valtenia.ssms.domain;

public class MessageLength {

    public boolean valid;

    public int maxMessageLength;

    public int messageLength;

    public int messagesCount;

    public MessageLength(boolean valid, int maxMessageLength,
                         int messageLength, int messagesCount) {
        this.valid = valid;
        this.maxMessageLength = maxMessageLength;
        this.messageLength = messageLength;
        this.messagesCount = messagesCount;
    }
}
