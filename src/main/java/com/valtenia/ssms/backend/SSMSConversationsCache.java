/*
 * Caches messages by sequence number in a 300-entry LRU map. For one conversation at a time, it
 * also keeps that conversation's message count and up to two 30-entry blocks of message sequence
 * numbers, indexed by position. Contact and group conversations share the same fields, told apart
 * by a flag next to the id. A new message only marks the count unknown; a changed message replaces
 * its cached copy, while a deleted one clears the count and both blocks so positions are reloaded.
 */
package com.valtenia.ssms.backend;

import android.support.v4.util.LruCache;

import com.valtenia.ssms.domain.Message;

class SSMSConversationsCache{

    private static final String TAG = SSMSConversationsCache.class.getName();
    private LruCache<Integer, Message> messagesCache = new LruCache<Integer, Message>(300);
    private boolean messageCountIsForGroupContact = false;
    private int messageCountConversationId = 0;
    private boolean messagesSeqsAreForGroupContact = false;
    private int messageSeqsConversationId = 0;
    /**
     * -1 means unknown and forces a backend query on the next count request.
     */
    private int messagesCount = -1;
    /**
     * These are block indexes, not positions: block 2 starts at position 60.
     */
    private int messageSeqsAOffset;
    private int messageSeqsBOffset;
    private int[] messageSeqsA = null;
    private int[] messageSeqsB = null;

    public SSMSConversationsCache() {
    }

    public void sync() {

    }

    public Message getMessage(final int seq) {
        return messagesCache.get(seq);
    }

    public void putMessage(int seq, Message msg) {
        messagesCache.put(seq, msg);
    }

    public synchronized void onNewMessage(int seq) {
        messagesCount = -1;
    }

    /**
     * The read time is stamped only when a cached copy existed and was not yet read; an uncached
     * message that turns read gets no stamp.
     */
    public synchronized void onMessageChanged(int seq) {
        Message updatedMessage = NativeBackend.getMessage(seq);
        Message oldMessage = messagesCache.get(seq);

        if (updatedMessage != null) {
            if (oldMessage != null
                    && updatedMessage.getStatus() == Message.MessageStatus.READ
                    && oldMessage.getStatus() != Message.MessageStatus.READ) {
                updatedMessage.setReadSince(System.currentTimeMillis());
            }

            messagesCache.put(seq, updatedMessage);
        } else {
            // message was deleted

            messagesCache.remove(seq);

            messageSeqsConversationId = 0;
            messageSeqsA = null;
            messageSeqsB = null;
            messageSeqsAOffset = 0;
            messageSeqsBOffset = 0;

            messageCountConversationId = 0;
            messagesCount = -1;
        }
    }

    public int getConversationMessagesCount(final int contactId) {
        return getMessagesCount(false, contactId);
    }

    public int getGroupConversationMessagesCount(final int groupId) {
        return getMessagesCount(true, groupId);
    }

    private int getMessagesCount(final boolean isGroup, final int id) {
        // Queried again when the count is unknown or belongs to another conversation or kind.
        if (messagesCount < 0 || messageCountIsForGroupContact != isGroup || messageCountConversationId != id) {
            final int tmpCount = isGroup ? NativeBackend.getGroupConversationMessagesCount(id) : NativeBackend.getConversationMessagesCount(id);
            // A negative backend result is not stored, and is returned as it is.
            if (tmpCount >= 0) {
                messagesCount = tmpCount;
                messageCountIsForGroupContact = isGroup;
                messageCountConversationId = id;
            } else {
                return tmpCount;
            }
        }
        return messagesCount;
    }

    public int getConversationMessageSeq(final int contactId, final int offset) {
        return getMessageSeq(false, contactId, offset);
    }

    public int getGroupConversationMessageSeq(final int groupId, final int offset) {
        return getMessageSeq(true, groupId, offset);
    }

    private int getMessageSeq(final boolean isGroup, final int id, final int offset_arg) {
        final int nbrOfOffsets = 30;
        int result = 0;

        // Position 65 gives block 2 and index 5, and a miss fetches 30 sequence numbers starting
        // at position 60.
        final int offset = offset_arg / nbrOfOffsets; // for the pointer
        final int inside_offset = offset_arg % nbrOfOffsets; // for the array

        if (messagesSeqsAreForGroupContact != isGroup || messageSeqsConversationId != id) {
            messageSeqsAOffset = 0;
            messageSeqsBOffset = 0;
            messageSeqsA = null;
            messageSeqsB = null;

            messagesSeqsAreForGroupContact = isGroup;
            messageSeqsConversationId = id;
        }

        // B is checked before A, and the length check covers a short final block. A result of 0 is
        // treated as not found and triggers a fetch.
        if (null != messageSeqsB && messageSeqsBOffset == offset && messageSeqsB.length > inside_offset) {
            result = messageSeqsB[inside_offset];
        } else if (null != messageSeqsA && messageSeqsAOffset == offset && messageSeqsA.length > inside_offset) {
            result = messageSeqsA[inside_offset];
        }

        if (result == 0) {
            int[] tmpSeqs = isGroup ? NativeBackend.getGroupConversationMessageSeqs(id, offset_arg - inside_offset, nbrOfOffsets) :
                            NativeBackend.getConversationMessageSeqs(id, offset_arg - inside_offset, nbrOfOffsets);

            // Placement keeps at most two blocks. An empty B takes the new block, a higher block
            // pushes B into A, and the same index refreshes B. A lower block fills A or, if A is
            // taken, moves A into B and drops the old B. With B at 3 and A at 2, asking for block
            // 1 leaves B at 2 and A at 1.
            if (messageSeqsB == null) {
                messageSeqsB = tmpSeqs;
                messageSeqsBOffset = offset;
            } else if (messageSeqsBOffset < offset) {
                messageSeqsA = messageSeqsB;
                messageSeqsAOffset = messageSeqsBOffset;
                messageSeqsB = tmpSeqs;
                messageSeqsBOffset = offset;
            } else if (messageSeqsBOffset == offset) {
                messageSeqsB = tmpSeqs;
            } else if (messageSeqsA == null) {
                messageSeqsA = tmpSeqs;
                messageSeqsAOffset = offset;
            } else {
                messageSeqsB = messageSeqsA;
                messageSeqsBOffset = messageSeqsAOffset;
                messageSeqsA = tmpSeqs;
                messageSeqsAOffset = offset;
            }

            // If the fetched block is too short to reach the index, 0 is returned.
            if (null != messageSeqsB && messageSeqsBOffset == offset && messageSeqsB.length > inside_offset) {
                result = messageSeqsB[inside_offset];
            } else if (null != messageSeqsA && messageSeqsAOffset == offset && messageSeqsA.length > inside_offset) {
                result = messageSeqsA[inside_offset];
            }
        }

        return result;
    }
}
