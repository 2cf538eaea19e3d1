/*
 * Fills the phone's SMS store before login and then switches SMS integration on. It checks the
 * mirrored conversations and their unread counts, delivers one new SMS, and expects it in its
 * conversation and counted in the notification.
 */
package com.valtenia.ssms.backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: SMS integration switched on mirrors the phone's SMS; a new SMS arrives in its conversation. */
@RunWith(RobolectricTestRunner.class)
public class SmsMirrorTest {

  @Test
  public void thePhonesSmsAppearInTheirConversationsAndNewOnesArrive() throws Exception {
    SmsPhone phone = new SmsPhone();
    // Written as 0151 11111111 yet the same number as the inbox sender +4915111111111, so the 100
    // inbox SMS are expected under Anna's name.
    SmsPhone.contact("Anna Berg", "0151 11111111");
    for (int i = 1; i <= 100; i++) {
      phone.stored("inbox", "+4915111111111", "SMS " + i);
    }
    phone.stored("sent", "+4916022222222", "Bis morgen");
    phone.loggedIn();

    phone.smsOn();
    // the latest 100 SMS are mirrored: 99 unread from Anna and the one sent to a number
    phone.until("the phone's SMS in their conversations", 20,
        () -> phone.texts().contains("Anna Berg\n") && phone.texts().contains("SMS 100\n99\n")
            && phone.texts().contains("+4916022222222\n") && phone.texts().contains("Bis morgen"));

    phone.receive("+4916022222222", "Kommst du?");
    // The 1 after the text is expected as that conversation's unread count.
    phone.until("the new SMS in its conversation", 20, () -> phone.texts().contains("Kommst du?\n1\n"));
    NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
    // 100 is Anna's 99 unread SMS plus the one just received. String.valueOf turns a missing
    // content text into "null", which never matches.
    phone.until("a notification of 100 new messages", 20, () -> {
      for (Notification n : shadowOf(notifications).getAllNotifications()) {
        if ("Neue Nachrichten (100)".equals(String.valueOf(shadowOf(n).getContentText()))) {
          return true;
        }
      }
      return false;
    });
  }
}
