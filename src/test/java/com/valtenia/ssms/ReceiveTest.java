/*
 * Has two users send to the logged-in number through the test server and follows the result on the
 * phone. It covers the notification under id 1, the conversation its tap opens, read status back
 * on the server, the overview's unread counts, and deleting a conversation. Notifications are read
 * through Robolectric's shadow of the NotificationManager and cancelled by hand after each tap or
 * dismissal. That way each later wait for id 1 only sees a notification posted afterwards.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.ui.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import server.SsmsServer;

/**
 * Jobs 9 and 5: messages of other users arrive while the app runs, with the new-message
 * notification; a tap on it opens the conversation, where the message is read and its sender
 * learns so; a dismissed notification stays away. The overview lists the conversations with their
 * unread counts, and one is deleted from its long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
  static final String ANNA = ContactsTest.ANNA, BERT = ContactsTest.BERT;

  /** LoginTest's user logged in on a phone whose address book holds Anna and Bert, both users. */
  static Phone logIn(SsmsServer server) {
    // ANNA and BERT get server accounts first, so the address-book entries passed below, as
    // alternating name and number arguments, belong to users.
    server.createAccount(ANNA, "pw", "Anna", null);
    server.createAccount(BERT, "pw", "Bert", null);
    return ContactsTest.logIn(true, "Anna Berg", "01511 1111111", "Bert Kahn", "0160 2222222");
  }

  /**
   * Returns the notification's body text; String.valueOf turns a missing text into "null" instead
   * of throwing.
   */
  private static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void messagesArriveAndAreRead() throws Exception {
    SsmsServer server = LoginTest.server();
    Phone phone = logIn(server);
    NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowNotificationManager notifications = shadowOf(manager);

    int hello = server.send(ANNA, LoginTest.NUMBER, "Hallo Erika 🌙");
    // A single message gives a notification whose body is the message itself and whose title is
    // the sender's address-book name.
    phone.until("the notification", 20, () -> notifications.getNotification(1) != null);
    Notification n = notifications.getNotification(1);
    assertEquals("Hallo Erika 🌙", text(n));
    assertEquals("Anna Berg", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
    // the message has the server's time, to the second
    assertEquals(server.message(hello).time * 1000, Backend.getUnreadMessages().unreadMessage.getTime().getTime());
    // The overview row must exist and show the message text.
    phone.until("the overview's row", 20, () -> phone.row("Anna Berg") != null && phone.shows("Hallo Erika 🌙"));

    // a tap, routed to the new-message notification, opens the conversation; the message is read
    // there, and Anna learns it
    assertEquals(1, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("id", 0));
    // Sending the content intent stands in for the tap; its saved intent carries id 1, the
    // notification's own id.
    n.contentIntent.send();
    // Cancelled by hand, so the later wait for id 1 is not met by this old notification.
    manager.cancel(1);
    phone.until(ConversationActivity.class);
    // Opening the conversation marks the message read, and the server records that under the
    // user's number.
    phone.until("read", 20, () -> "read".equals(server.message(hello).status.get(LoginTest.NUMBER)));
    assertTrue(phone.shows("Hallo Erika 🌙"));

    // two more arrive; the notification, dismissed, stays away as one of them is read
    phone.back().until(MainActivity.class);
    server.send(ANNA, LoginTest.NUMBER, "Noch da?");
    int hi = server.send(BERT, LoginTest.NUMBER, "Hi");
    // With two unread messages from two senders, the notification turns into a count summary.
    phone.until("two new", 20, () -> notifications.getNotification(1) != null
        && text(notifications.getNotification(1)).equals("Neue Nachrichten (2)"));
    // the user sees both in the overview before the swipe
    phone.until("the unread counts", 20, () -> unread(phone, "Anna Berg").equals("1") && unread(phone, "Bert Kahn").equals("1"));
    phone.idle(1000);
    // Sending deleteIntent stands in for the swipe that dismisses the notification.
    notifications.getNotification(1).deleteIntent.send();
    manager.cancel(1);
    phone.tapRow("Bert Kahn").until(ConversationActivity.class);
    phone.until("Bert's read", 20, () -> "read".equals(server.message(hi).status.get(LoginTest.NUMBER)));
    // The pause gives the app time to post again after the read, so the null check below shows
    // that the dismissed notification stays away.
    phone.idle(1000);
    assertNull(notifications.getNotification(1));

    // Anna's conversation is deleted from the overview
    phone.back().until(MainActivity.class);
    phone.until("Bert's read in the overview", 20, () -> unread(phone, "Bert Kahn").isEmpty());
    // Opens the long-press menu, picks the delete entry, then confirms with OK.
    phone.longPressRow("Anna Berg").press("Konversation löschen").press("OK");
    phone.until("Anna's gone", 20, () -> phone.row("Anna Berg") == null && phone.row("Bert Kahn") != null);
  }

  /** The unread count a row of the overview shows, or "" for none. */
  private static String unread(Phone phone, String name) {
    // A missing row or count view gives "?", which never equals an expected count, so the waits
    // keep polling.
    TextView count = phone.row(name) == null ? null : (TextView) phone.row(name).findViewById(R.id.overview_unread);
    // A hidden count reads "", meaning the row has no unread messages.
    return count == null ? "?" : count.isShown() ? count.getText().toString() : "";
  }
}
