/*
 * Pins PhoneNumber's parsing. National, +49 and 0049 German forms normalize to the same digits
 * starting with 49, isValid with true accepts only mobile numbers, and a country code alone fails
 * construction.
 */
package com.valtenia.ssms.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mobile-number rule that registration and login rest on. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberTest {

  @Test
  public void normalizesGermanForms() throws Exception {
    // Spaces and slashes are dropped and the leading 0 is replaced by 49: 0151 1234 5678 gives
    // 4915112345678, and 030 123456 gives 4930123456.
    assertEquals("4915112345678", new PhoneNumber("0151 1234 5678").normalizedPhoneNumber);
    assertEquals("4915112345678", new PhoneNumber("+49 151/12345678").normalizedPhoneNumber);
    assertEquals("4915112345678", new PhoneNumber("0049 151 12345678").normalizedPhoneNumber);
    assertEquals("4930123456", new PhoneNumber("030 123456").normalizedPhoneNumber);
  }

  @Test
  public void mobileOnlyRefusesOtherNumbers() {
    assertTrue(PhoneNumber.isValid("01761234567", true));
    // 030 123456 is refused only when the second argument is true, as the last assertion shows.
    assertFalse(PhoneNumber.isValid("030 123456", true));
    assertFalse(PhoneNumber.isValid("+1 555 1234", true));
    assertTrue(PhoneNumber.isValid("030 123456", false));
  }

  @Test(expected = InvalidPhoneNumberException.class)
  public void countryCodeAloneIsNoNumber() throws Exception {
    new PhoneNumber("+49");
  }
}
