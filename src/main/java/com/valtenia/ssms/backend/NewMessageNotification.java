/*
 * Keeps one status-bar notification, id 1, in step with the unread messages the backend reports. A
 * new inbound unread message refreshes it with sound, unless its conversation is excluded.
 * onChange refreshes silently, and only while the notification is shown. The visible flag records
 * this state: set when the notification is shown, cleared when it is hidden or dismissed.
 */
package com.valtenia.ssms.backend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valtenia.ssms.MainActivity;
import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.domain.IContact;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.ui.ConversationActivity;
import com.valtenia.ssms.utils.Log;

class NewMessageNotification extends StatusBarNotification {
  private static final String TAG = NewMessageNotification.class.getName();

  private ContactRef excludedFromNotifications = null;
  private boolean visible = false;

  public NewMessageNotification() {
  }

  public void setExcludedFromNotifications (ContactRef exclude) {
    excludedFromNotifications = exclude;
  }
  public void onNewMessage(Context ctx, Message newMessage) {
    // Outbound or already-read messages never touch the notification.
    if (!newMessage.isOutbound() && newMessage.isUnread())
      updateNotification(ctx, newMessage, !isExcluded(getContactRef(newMessage)));
  }

  public void onChange(Context ctx) {
    // A null message means no sound, and a hidden notification is left hidden.
    updateNotification(ctx, null, isVisible());
  }

  @Override
  public void onDismissed(Context ctx, Bundle extras) {
    setVisible(false);
    super.onDismissed(ctx, extras);
  }

  private void updateNotification(Context ctx, Message newMessage, boolean show) {
    boolean sound = newMessage != null;
    if (!show) return;
    UnreadData unreadData = Backend.getUnreadMessages();
    // Zero unread removes the notification instead of showing an empty one.
    if (unreadData.unreadCount == 0) {
      hide(ctx, 1);
      setVisible(false);
      return;
    }
    CharSequence title = null;
    String message = null;
    ContactRef _ref;
    Intent intent;
    if (unreadData.unreadCount == 1 && unreadData.unreadMessage != null) {
      _ref = unreadData.unreadMessage.getRecipient();
      IContact _icontact = _ref == null ? null : _ref.getIContact();
      title = _icontact == null ? null : _icontact.getName();
      // %.100s cuts the overview to at most 100 characters.
      message = String.format("%.100s", unreadData.unreadMessage.getOverview(ctx));
      intent = ConversationActivity.createIntent(ctx, _ref, new Bundle());
    } else {
      String names[] = new String[unreadData.contacts.length];
      for (int i = 0; i < unreadData.contacts.length; i++) {
        IContact _icontact = unreadData.contacts[i].getIContact();
        String name = _icontact == null ? null : _icontact.getName();
        if (name != null) {
          // Dedupes names into the leading slots in first-seen order, skipping null names.
          // Contacts named A, B, A give names [A, B, null] and the title "A, B".
          for (int j = 0; j <= i; j++) {
            if (names[j] == null) {
              names[j] = name;
              break;
            } else if (names[j].equals(name))
              break;
          }
        }
      }

      // create title from names
      if (names[0] != null) {
        StringBuilder _title = new StringBuilder(names[0]);
        for (int i = 1; i < names.length && names[i] != null; i++)
          _title.append(", ").append(names[i]);
        title = _title;
      }

      message = String.format("Neue Nachrichten (%d)", unreadData.unreadCount);

      // Opens the conversation when every unread message shares one contact, and the main screen
      // when they differ.
      boolean mainIntent = false;
      _ref = unreadData.contacts[0];
      for (int i = 1; i < unreadData.contacts.length; i++) {
        if (!_ref.equals(unreadData.contacts[i])) {
          mainIntent = true;
          break;
        }
      }
      if (mainIntent)
        intent = MainActivity.createIntent(ctx);
      else {
        intent = ConversationActivity.createIntent(ctx, _ref, new Bundle());
      }
    }

    if (title != null || message != null)
      showNotification(ctx,
          (title != null ? title : "").toString(),
          (message != null ? message : ""),
          sound, intent);
  }

  private void showNotification(Context ctx, CharSequence title, CharSequence msg, boolean soundOn, Intent intent) {
    super.showNotification(ctx, 1, title, msg, soundOn, intent);
    setVisible(true);
  }

  private boolean isExcluded(ContactRef _ref) {
    return excludedFromNotifications != null && _ref.equals(excludedFromNotifications);
  }

  private boolean isVisible() {
    return visible;
  }

  private synchronized void setVisible(boolean b) {
    visible = b;
    Log.d(TAG, "setVisible: " + visible);
  }

  /**
   * Group messages are keyed by the group recipient and direct ones by the author, so they compare
   * against the excluded contact.
   */
  private ContactRef getContactRef(Message m) {
    ContactRef c = m.getRecipient();
    if (!c.isGroup())
      c = m.getAuthor();
    return c;
  }
}
