/*
 * Logs in, sees Online in the menu, then changes the server twice under the running app and waits
 * for each notice.
 */
package com.valtenia.ssms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SsmsServer;

/**
 * Job 18: the online indicator follows the session; the server forgetting the device brings the
 * authentication error, and the server requiring a newer protocol the notice to update.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

  @Test
  public void indicatorAndNoticesFollowTheServer() throws Exception {
    SsmsServer server = LoginTest.server();
    Phone phone = LoginTest.logIn();
    phone.press("Menü").until("online", 20, () -> phone.shows("Online"));

    // Forgetting the number's devices ends the session; the app then shows the
    // authentication_error_msg string and goes Offline.
    server.forgetDevices(LoginTest.NUMBER);
    String reset = phone.app.getString(R.string.authentication_error_msg);
    phone.until("the authentication error", 20, () -> phone.shows(reset) && phone.shows("Offline"));
    phone.press("Ignorieren");

    // Requiring one protocol version above the app's makes the app show the server's message.
    server.requireProtocolVersion(SsmsServer.PROTOCOL_VERSION + 1, "Diese Version ist veraltet", "https://example.org/app");
    phone.until("the protocol notice", 20, () -> phone.shows("Diese Version ist veraltet"));
  }
}
