/*
 * Logs in on a phone whose address book is filled through Phone.contact, then exercises the
 * contacts screen. It checks the rows of address-book entries, and a row's add icon turning a
 * server account into an app user with presence. It also checks the tabs and how they persist
 * across a relaunch, the search, and opening a contact who is not a user and recommending the app
 * to them by SMS. logIn and rowShows are helpers for this.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.ContactsContract;
import android.view.View;

import com.valtenia.ssms.ui.AddAllContactsOptionActivity;
import com.valtenia.ssms.ui.ConversationActivity;
import com.valtenia.ssms.ui.LegalAgreementActivity;
import com.valtenia.ssms.ui.LoginActivity;
import com.valtenia.ssms.ui.LoginOrRegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SsmsServer;

/**
 * Job 6: the contacts of the right menu come from the address book; a user added from its row is
 * looked up on the server and shows among the app's users, with its presence; the search narrows
 * the list; a contact who is not a user opens after being added, and can be recommended the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
  /**
   * Server-side numbers of the two entries; only ANNA gets an account.
   */
  static final String ANNA = "4915111111111", BERT = "491602222222";

  /** Logs LoginTest's user in on a phone with that address book; addAll: its entries become contacts. */
  static Phone logIn(boolean addAll, String... book) {
    // book must hold name and number pairs; an odd length ends in an index error.
    for (int i = 0; i < book.length; i += 2) {
      Phone.contact(book[i], book[i + 1]);
    }
    Phone phone = new Phone();
    phone.launch().until(LegalAgreementActivity.class);
    phone.press("Zustimmen").until(LoginOrRegistrationActivity.class);
    phone.press("Anmelden").until(LoginActivity.class);
    phone.type(R.id.login_telephoneNumber, "0170 1234567").type(R.id.login_password, LoginTest.PASSWORD);
    phone.press("Anmelden").until(AddAllContactsOptionActivity.class);
    // The option is tapped only when addAll is false, so the screen's default stands for addAll.
    if (!addAll) {
      phone.tap(R.id.addAllContactsOption);
    }
    phone.press("Weiter").until(MainActivity.class);
    return phone;
  }

  static boolean rowShows(Phone phone, String text, int id) {
    View row = phone.row(text);
    // A row that is not on screen yields false rather than an exception.
    return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
  }

  @Test
  public void tabsSearchAndOpeningAContact() throws Exception {
    SsmsServer server = LoginTest.server();
    server.createAccount(ANNA, "pw", "Anna", null);
    // a number whose entry the address book doesn't list (it says it has no number) comes first
    Phone.contact("Anna Berg", "01511 1111111");
    ContentValues unlisted = new ContentValues();
    unlisted.put("_id", 1000);
    unlisted.put("contact_id", 0);
    unlisted.put("display_name", "Ohne Nummer");
    unlisted.put("has_phone_number", 0);
    unlisted.put("data1", "0171 9999999");
    // Inserted into the contacts provider directly, bypassing Phone.contact.
    RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, unlisted);
    // logged in without adding all contacts: the address book's entries are not contacts yet
    Phone phone = logIn(false, "Bert Kahn", "0160 2222222");
    phone.press("Kontakte").until("the address book", 20, () -> phone.shows("Anna Berg") && phone.shows("Bert Kahn"));
    // an entry added to the address book shows in the list built before
    Phone.contact("Carla Lenz", "0171 3333333");
    // The list picks up the new entry without the screen being reopened.
    phone.until("the new entry", 20, () -> phone.shows("Carla Lenz") && phone.shows("Bert Kahn"));
    // Before being added, the first entry's row shows its request text.
    assertTrue(rowShows(phone, "Anna Berg", R.id.txtSayHeyUserRequest));

    // added from its row, Anna is found to be a user, offline and then online
    phone.row("Anna Berg").findViewById(R.id.icSayHeyContactRequest).performClick();
    // The inactive icon comes first: the account exists, but the server has it offline.
    phone.until("Anna a user", 20, () -> rowShows(phone, "Anna Berg", R.id.icSayHeyUserInactive));
    server.setOnline(ANNA, true);
    phone.until("Anna online", 20, () -> rowShows(phone, "Anna Berg", R.id.icSayHeyUserActive));
    // The app users' tab lists only users, so the entry with no account disappears.
    phone.press("sayHEY").until("the app users", 20, () -> phone.shows("Anna Berg") && !phone.shows("Bert Kahn"));
    phone.press("Gruppen").until("no groups", 20, () -> phone.shows("Du bist noch in keiner Gruppe.") && !phone.shows("Anna Berg"));
    // the tab stays chosen when the app is left and opened again
    phone.back().back().launch().until(MainActivity.class);
    phone.press("Kontakte").until("the groups tab", 20, () -> phone.shows("Du bist noch in keiner Gruppe."));

    // Lower-case input matches a capitalized surname, so the search ignores case.
    phone.press("Alle").type(R.id.searchBox, "kahn");
    phone.until("the search", 20, () -> phone.shows("Bert Kahn") && !phone.shows("Anna Berg"));

    // Bert, no user, is added as he is opened; the app can be recommended to him
    phone.tapRow("Bert Kahn").until(ConversationActivity.class);
    phone.until("Bert's conversation", 20, () -> phone.shows("Bert Kahn") && phone.shows("Dieser Kontakt nutzt sayHEY noch nicht."));
    phone.tap(R.id.unsent_recommendation_header).press("Empfehlen").until("recommended", 20, () -> phone.shows("Empfehlung gesendet"));
    // The server records every SMS it sent, and one to the non-user containing the logged-in
    // user's name proves the recommendation went out.
    boolean invited = false;
    for (SsmsServer.Sms sms : server.sentSms()) {
      invited |= sms.to.equals(BERT) && sms.text.contains("Erika Muster");
    }
    assertTrue(invited);
    // The not-a-user notice is gone once the recommendation is sent.
    assertFalse(phone.shows("Dieser Kontakt nutzt sayHEY noch nicht."));
  }
}
