/*
 * Starts its own server, points the app at it through the ssms.server system property, and walks a
 * new number through every registration screen in order, waiting for each next activity. The
 * verification code is read from the SMS the server recorded. It is first replaced by a wrong one
 * to see the failure, then entered correctly.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;

import com.valtenia.ssms.ui.AddAllContactsOptionActivity;
import com.valtenia.ssms.ui.LegalAgreementActivity;
import com.valtenia.ssms.ui.LoginOrRegistrationActivity;
import com.valtenia.ssms.ui.RegistrationNameEmailActivity;
import com.valtenia.ssms.ui.RegistrationPasswordActivity;
import com.valtenia.ssms.ui.RegistrationPhoneNumberVerificationActivity;
import com.valtenia.ssms.ui.RegistrationSlidesActivity;
import com.valtenia.ssms.ui.RegistrationTelephoneNumberActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SsmsServer;

/**
 * Job 3: a new user registers through every screen with the code that the server sent by SMS, and
 * lands on the main screen with the session up; a wrong code fails.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

  @Test
  public void registersWithTheCodeTheServerSent() throws Exception {
    SsmsServer server = new SsmsServer();
    server.start();
    // Set before the phone launches, so the app starts with this server's address already in
    // place.
    System.setProperty("ssms.server", server.address());

    Phone phone = new Phone().launch();
    phone.until(LegalAgreementActivity.class);
    phone.press("Zustimmen").until(LoginOrRegistrationActivity.class);
    phone.press("Registrieren").until(RegistrationTelephoneNumberActivity.class);
    phone.type(R.id.telephoneNumber, "0170 1234567").press("Weiter");
    phone.until(RegistrationPhoneNumberVerificationActivity.class);

    SsmsServer.Sms sms = server.sentSms().get(0);
    // The typed 0170 1234567 reaches the server as 491701234567, and the code comes from the fixed
    // verification sender.
    assertEquals(SsmsServer.VERIFICATION_SENDER + " -> 491701234567", sms.from + " -> " + sms.to);
    // The first run of six digits in the text is taken as the code.
    Matcher code = Pattern.compile("\\d{6}").matcher(sms.text);
    code.find();
    // This always differs from the real code: a code of 000000 gets 111111, and any other code
    // gets 000000.
    String wrong = code.group().equals("000000") ? "111111" : "000000";
    phone.type(R.id.verificationCode, wrong).press("Weiter");
    phone.until("the failure", 20, () -> phone.shows("Rufnummer konnte nicht verifiziert werden."));
    // OK dismisses the failure before the real code is typed over the wrong one.
    phone.press("OK").type(R.id.verificationCode, code.group()).press("Weiter");
    phone.until(RegistrationPasswordActivity.class);

    phone.type(R.id.password1, "geheim").type(R.id.password2, "geheim").press("Weiter");
    phone.until(RegistrationNameEmailActivity.class);
    phone.type(R.id.registration_name, "Erika Muster").type(R.id.registration_email, "erika@example.org");
    phone.press("Weiter").until(AddAllContactsOptionActivity.class);
    phone.press("Weiter").until(RegistrationSlidesActivity.class);
    phone.press("Überspringen").until(MainActivity.class);
    // The menu shows Online once the session is up.
    phone.press("Menü").until("online", 20, () -> phone.shows("Online"));
  }
}
