/*
 * Checks the Backend store on a Robolectric phone. Anna is put in the address book before launch,
 * and the test waits for a ready cache before switching continuous contact sync on. It then
 * expects Anna and a later address-book entry to become stored contacts, and a sent message to be
 * kept and listed in the overview.
 */
package com.valtenia.ssms.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.valtenia.ssms.Phone;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native engine's local store, through the real Backend service. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

  /**
   * Looks the number up in Backend and counts the contact as stored only if it has a contact id. A
   * null result or one without an id gives null, so the wait conditions below only test for null.
   */
  private static Contact stored(String number) throws Exception {
    Contact c = Backend.getContactByPhone(new PhoneNumber(number));
    return c != null && c.hasContactId() ? c : null;
  }

  @Test
  public void contactsSyncFromTheAddressBookAndMessagesAreStored() throws Exception {
    Phone phone = new Phone();
    Phone.contact("Anna Berg", "0151 1111111");
    phone.launch().until("backend ready", 20, Backend::isCacheReady);

    Backend.setContinuousContactSync(true);
    // The entry was written as 0151 1111111 and is looked up as 01511111111, so the lookup must
    // not depend on the spacing.
    phone.until("address book synced", 20, () -> stored("01511111111") != null);
    Contact anna = stored("01511111111");
    assertEquals("Anna Berg", anna.getName());

    // continuous sync: a contact added to the address book later arrives by itself
    Phone.contact("Bert Kahn", "0160 2222222");
    phone.until("new address book entry synced", 20, () -> stored("01602222222") != null);
    assertTrue(stored("01602222222").getContactId() != anna.getContactId());

    Backend.sendMessage("Hallo Anna", anna.getContactId());
    phone.until("message stored", 20, () -> Backend.getConversationMessagesCount(anna.getContactId()) == 1);
    // Index 0 is the conversation's only message, since the count above is 1. Its seq keys both
    // getMessage and the overview check.
    int seq = Backend.getConversationMessageSeq(anna.getContactId(), 0);
    Message m = Backend.getMessage(seq);
    assertEquals("Hallo Anna", m.getBody());
    assertEquals(Message.MessageStatus.PENDING, m.getStatus());
    assertEquals(seq, Backend.getOverviewMessageSeqs()[0]);
  }
}
