/*
 * Launches a new app and checks its first path: it must show LegalAgreementActivity, tapping
 * agb_link opens GBTActivity, and the back key returns to the agreement.
 */
package com.valtenia.ssms;

import com.valtenia.ssms.ui.GBTActivity;
import com.valtenia.ssms.ui.LegalAgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1 and 2: a new user starts the app and lands on the legal agreement; the terms lead back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void newUserLandsOnLegalAgreementAndReadsTheTerms() {
    Phone phone = new Phone().launch();
    phone.until(LegalAgreementActivity.class);
    phone.tap(R.id.agb_link).until(GBTActivity.class);
    phone.back().until(LegalAgreementActivity.class);
  }
}
