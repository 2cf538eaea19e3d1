/*
 * Holds an unread count, one message and contact references together; the fields are final, but
 * the array's elements can still be changed.
 */
package com.valtenia.ssms.backend;

import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.domain.Message;

public class UnreadData {
  public final int unreadCount;
  public final Message unreadMessage;
  public final ContactRef[] contacts;

  public UnreadData(int unreadCount, Message unreadMessage, ContactRef[] contacts) {
      this.unreadCount = unreadCount;
      this.unreadMessage = unreadMessage;
      this.contacts = contacts;
  }
}
