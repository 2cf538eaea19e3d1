/*
 * Opens a conversation with a contact, then removes that user on the server while it is open. The
 * stale label and an Infos button must appear, and the look-up they start must leave the notice in
 * place when there is no successor. For a user who registered again under MOVED, the look-up must
 * replace the screen with the successor's conversation, and that contact's number must be MOVED.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.ui.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SsmsServer;

/**
 * Job 17: a contact whose user is gone says so in its conversation. Without a successor the
 * look-up ends and the notice stays; for a user who registered under a new number the successor is
 * found on the server and its conversation opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MovedContactTest {
  static final String MOVED = "4917033333333";

  @Test
  public void theSuccessorIsFoundAndItsConversationOpens() throws Exception {
    SsmsServer server = LoginTest.server();
    server.createAccount(ContactsTest.ANNA, "pw", "Anna", null);
    server.createAccount(ContactsTest.BERT, "pw", "Bert", null);
    Phone phone = ContactsTest.logIn(true, "Anna Berg", "01511 1111111", "Bert Kahn", "0160 2222222");
    phone.press("Kontakte").until("users", 20, () -> ContactsTest.rowShows(phone, "Anna Berg", R.id.icSayHeyUserInactive)
        && ContactsTest.rowShows(phone, "Bert Kahn", R.id.icSayHeyUserInactive));
    // The notice text is read from the app's resources, so the checks follow any change to its
    // wording.
    String stale = phone.app.getString(R.string.label_stale_contact);

    phone.tapRow("Bert Kahn").until(ConversationActivity.class);
    // The account disappears while its conversation is open, so the notice must come in without
    // reopening the screen.
    server.deleteAccount(ContactsTest.BERT);
    phone.until("Bert's notice", 20, () -> phone.shows(stale) && phone.shows("Infos"));
    phone.press("Infos").press("OK");
    // With no successor the dialog closes and the same conversation keeps both the notice and the
    // old name.
    phone.until("no successor", 20, () -> phone.dialog() == null && phone.shows(stale) && phone.shows("Bert Kahn"));

    phone.back().until(MainActivity.class);
    phone.press("Kontakte").tapRow("Anna Berg").until(ConversationActivity.class);
    // ANNA's user now lives under MOVED, so the look-up should find a successor.
    server.reregister(ContactsTest.ANNA, MOVED);
    phone.until("Anna's notice", 20, () -> phone.shows(stale) && phone.shows("Infos"));
    phone.press("Infos").press("OK");
    phone.until("the successor's conversation", 20, () -> !phone.shows(stale) && phone.shows("Anna Berg") && phone.dialog() == null);
    // The front conversation's contact must be the successor, found through its contactRef and the
    // backend's contact list.
    SingleContactRef shown = phone.front().getIntent().getParcelableExtra("contactRef");
    assertEquals(MOVED, Backend.getContactById(shown.getContactId()).getPhoneNumber());
  }
}
