/*
 * Holds the shared login steps that the other tests build on: server() starts a server, makes
 * NUMBER's account there and points the app at it through the "ssms.server" property. toLogin and
 * logIn then tap through the first-run screens. The test types a wrong password while the server
 * demands a newer protocol, and expects the protocol notice to come before the password failure.
 * With the protocol reset, the same wrong password must fail, and the right one must lead to the
 * main screen and the profile the server holds.
 */
package com.valtenia.ssms;

import com.valtenia.ssms.ui.AddAllContactsOptionActivity;
import com.valtenia.ssms.ui.LegalAgreementActivity;
import com.valtenia.ssms.ui.LoginActivity;
import com.valtenia.ssms.ui.LoginOrRegistrationActivity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SsmsServer;

/**
 * Job 4: a user of another device logs in on a new one with number and password; a wrong password
 * fails, and a server that requires a newer protocol says so.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  /**
   * NUMBER's account exists before the app starts, so login stands for a user coming from another
   * device.
   */
  static final String NUMBER = "491701234567", PASSWORD = "geheim";

  /** The server stand-in, where the account of NUMBER was made on another device. */
  public static SsmsServer server() throws IOException {
    SsmsServer server = new SsmsServer();
    server.start();
    server.createAccount(NUMBER, PASSWORD, "Erika Muster", "erika@example.org");
    // The app reads this property for the server address, so the server must start before any
    // Phone connects.
    System.setProperty("ssms.server", server.address());
    return server;
  }

  /** Opens the app as new and goes to the login screen. */
  static Phone toLogin() {
    return toLogin(new Phone());
  }

  /**
   * Each until waits for the next screen, so a press never lands on the previous one.
   */
  static Phone toLogin(Phone phone) {
    phone.launch().until(LegalAgreementActivity.class);
    phone.press("Zustimmen").until(LoginOrRegistrationActivity.class);
    phone.press("Anmelden").until(LoginActivity.class);
    return phone;
  }

  /** Logs in through the screens to the main screen. */
  static Phone logIn() {
    return logIn(new Phone());
  }

  public static Phone logIn(Phone phone) {
    toLogin(phone);
    // The number is typed in national form while the account was made under NUMBER, so login
    // relies on the app matching the two.
    phone.type(R.id.login_telephoneNumber, "0170 1234567").type(R.id.login_password, PASSWORD);
    phone.press("Anmelden").until(AddAllContactsOptionActivity.class);
    phone.press("Weiter").until(MainActivity.class);
    return phone;
  }

  @Test
  public void logsInOnANewDevice() throws Exception {
    SsmsServer server = server();
    Phone phone = toLogin();
    phone.type(R.id.login_telephoneNumber, "0170 1234567").type(R.id.login_password, "falsch");
    // The wrong password is already typed, so seeing the protocol notice shows that the version
    // check comes first.
    server.requireProtocolVersion(SsmsServer.PROTOCOL_VERSION + 1, "Diese Version ist veraltet", "https://example.org/app");
    phone.press("Anmelden").until("the protocol notice", 20, () -> phone.shows("Diese Version ist veraltet"));
    phone.press("OK");
    // Back to the current version, with an empty message and link.
    server.requireProtocolVersion(SsmsServer.PROTOCOL_VERSION, "", "");
    phone.press("Anmelden").until("the failure", 20, () -> phone.shows("Login gescheitert."));
    phone.press("OK").type(R.id.login_password, PASSWORD);
    phone.press("Anmelden").until(AddAllContactsOptionActivity.class);
    phone.press("Weiter").until(MainActivity.class);
    // The profile comes from the server, and the session is up.
    phone.press("Menü").until("online", 20, () -> phone.shows("Online"));
    phone.press("Einstellungen").press("Profil");
    phone.until("the profile", 20, () -> phone.shows("Erika Muster") && phone.shows("erika@example.org"));
  }
}
