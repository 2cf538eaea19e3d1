/*
 * Checks, in one run, things that come from the system or the server rather than from a tap. A
 * second Phone only receives the boot broadcast, and the test waits for the backend service to
 * appear. On the logged-in phone, a screen-off broadcast and six minutes of main-looper time
 * suspend the session, and a push broadcast resumes it. Support and feedback messages are then
 * checked in the conversation and in the support account's inbox. Next, two news versions are
 * shown one after another. Last, a resync demand must put up a notice and end the app only after
 * OK.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.ui.ConversationActivity;
import com.valtenia.ssms.ui.FeedbackActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.SsmsServer;

/**
 * Jobs 19, 14 and 18's notices: the phone's boot starts the backend, the push token reaches the
 * server, and a push wakes the backend that suspended when the screen went off; a support message and a feedback go to the support account and its conversation
 * opens; support by e-mail goes to the mail app; news shows until its version is hidden; the
 * server's resync demand restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

  /**
   * True if the support inbox has a message from NUMBER with exactly this text and this happy
   * value: null for a plain support message, false for feedback sent with the sad smiley.
   */
  private static boolean supportGot(SsmsServer server, String text, Boolean happy) {
    List<SsmsServer.Msg> inbox = server.inbox(SsmsServer.SUPPORT_NUMBER);
    return inbox.stream().anyMatch(m -> m.text.equals(text) && m.from.equals(LoginTest.NUMBER) && m.happy == happy);
  }

  @Test
  public void supportNewsAndResync() throws Exception {
    SsmsServer server = LoginTest.server();
    // This Phone is never launched, so only the boot broadcast can start the backend; step creates
    // the service once the app asks for it.
    Phone boot = new Phone();
    boot.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    boot.until("the backend runs", 20, () -> boot.service(Backend.class) != null && Backend.isCacheReady());

    Phone phone = LoginTest.logIn();
    phone.until("the push token at the server", 20, () -> server.pushToken(LoginTest.NUMBER) != null);
    // The screen goes off and the backend suspends after its idle time; a push wakes it up.
    phone.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    // Moves the main looper six minutes ahead at once, past the backend's idle time after
    // screen-off.
    ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES);
    phone.until("suspended", 20, () -> !Backend.isLoggedIn());
    // The broadcast action a push arrives with; logging in again is the sign that it woke the
    // backend.
    phone.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
    phone.until("resumed", 20, Backend::isLoggedIn);

    phone.press("Menü").press("Info und Support").press("Support");
    phone.type(R.id.settings_support_input, "Wie lade ich auf?").press("Per sayHEY senden");
    phone.until(ConversationActivity.class);
    phone.until("the message in the conversation", 20, () -> phone.shows("Wie lade ich auf?"));
    phone.until("the message at the support", 20, () -> supportGot(server, "Wie lade ich auf?", null));
    phone.back().until(MainActivity.class);

    phone.press("Menü").press("Info und Support").press("Support");
    phone.type(R.id.settings_support_input, "Per Mail bitte").press("Per E-Mail senden");
    // The last request to other apps wraps the mail intent in EXTRA_INTENT, as a chooser does.
    Intent mail = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("message/rfc822", mail.getType());
    assertEquals("support@messenger.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("Per Mail bitte", mail.getStringExtra(Intent.EXTRA_TEXT));

    phone.press("Zurück").press("Feedback").until(FeedbackActivity.class);
    // The sad smiley is what makes the happy value false at the support.
    phone.tap(R.id.sadSmiley).type(R.id.feedbackInput, "Zu wenig Farben").press("Senden");
    phone.until(ConversationActivity.class);
    phone.until("the feedback in the conversation", 20, () -> phone.shows("Zu wenig Farben"));
    phone.until("the feedback at the support", 20, () -> supportGot(server, "Zu wenig Farben", false));
    phone.back().until(MainActivity.class);

    server.publishNews(1, "Neu: Gruppen");
    phone.until("the news", 20, () -> phone.shows("Neu: Gruppen"));
    phone.press("OK");
    // After OK, no news is left to show.
    assertNull(Backend.getNews(phone.app));
    // A higher version shows again, so hiding applies to one version and not to all news.
    server.publishNews(2, "Neu: Bilder");
    phone.until("the next news", 20, () -> phone.shows("Neu: Bilder"));
    phone.press("OK");

    server.demandResync(LoginTest.NUMBER);
    phone.until("the resync notice", 20, () -> phone.shows(phone.app.getString(R.string.handle_resync_dialog_body)));
    // The notice alone must not end the app; only OK does.
    assertFalse(phone.exited());
    phone.press("OK").until("the app restarts", 20, phone::exited);
    // Unlike logout, the resync restart keeps the login data.
    assertTrue(Backend.hasCredentials());
  }
}
