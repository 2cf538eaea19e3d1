/*
 * Checks Backend.getMessageLength once the backend is ready: how many parts a text needs, how much
 * room they give, and where a text stops being valid.
 */
package com.valtenia.ssms.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtenia.ssms.Phone;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.MessageLength;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SMS length rule of the native engine: 7-bit GSM or UCS-2 parts. */
@RunWith(RobolectricTestRunner.class)
public class MessageLengthTest {

  @Test
  public void smsLengthCountsSevenBitAndUnicodeParts() {
    new Phone().launch().until("backend ready", 20, Backend::isCacheReady);
    // 161 GSM characters exceed the 160 of one part. Split parts carry 153 each, so this gives 2
    // parts with room for 2 × 153 = 306.
    MessageLength plain = Backend.getMessageLength(Message.MessageDelivery.SMS, repeat("a", 161));
    assertTrue(plain.valid);
    assertEquals(2, plain.messagesCount);
    assertEquals(306, plain.maxMessageLength);

    // Cyrillic is outside the GSM alphabet, so UCS-2 applies: 71 characters exceed the 70 of one
    // part, and split parts carry 67, so 2 × 67 = 134.
    MessageLength unicode = Backend.getMessageLength(Message.MessageDelivery.SAY_HEY_SMS, repeat("ж", 71));
    assertEquals(2, unicode.messagesCount);
    assertEquals(134, unicode.maxMessageLength);

    // ä belongs to the GSM 7-bit alphabet, so 160 of them still fit in one part. 2000 characters
    // below would need 14 parts of 153 and must be refused.
    MessageLength single = Backend.getMessageLength(Message.MessageDelivery.SMS, repeat("ä", 160));
    assertEquals(1, single.messagesCount);
    assertFalse(Backend.getMessageLength(Message.MessageDelivery.SMS, repeat("a", 2000)).valid);
  }

  private static String repeat(String s, int n) {
    // n NUL chars, each replaced by s, give s repeated n times: repeat("a", 3) is "aaa", and n = 0
    // gives an empty string.
    return new String(new char[n]).replace("\0", s);
  }
}
