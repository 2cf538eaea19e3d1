/*
 * Logs in once and works through the settings screen. A wrong current password is answered with an
 * error, and the right one changes the password. Deleting the account with the old password then
 * fails with a toast, while the new password succeeds. After that the app exits, its restart
 * intent points at MainActivity, and the server no longer knows the number.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.valtenia.ssms.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.SsmsServer;

/**
 * Job 13, the account's part: the password changes, and a wrong current one is reported; the
 * account is deleted with the new password after a wrong one was reported; the app then wipes
 * itself and asks to start again as new.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

  @Test
  public void changesThePasswordAndDeletesTheAccount() throws Exception {
    SsmsServer server = LoginTest.server();
    Phone phone = LoginTest.logIn();
    phone.press("Menü").press("Einstellungen").press("Passwort ändern");
    phone.type(R.id.settings_old_password, "falsch").type(R.id.settings_new_password, "neu")
        .type(R.id.settings_repeat_new_password, "neu").press("Passwort ändern");
    phone.until("wrong password", 20, () -> phone.shows("Das bisherige Passwort ist falsch."));
    // Only the old password is retyped; the new and repeated fields keep their earlier input.
    phone.type(R.id.settings_old_password, LoginTest.PASSWORD).press("Passwort ändern");
    phone.until("changed", 20, () -> phone.shows("Dein Passwort wurde geändert."));

    phone.press("Menü").press("Einstellungen").press("Konto löschen");
    // The old password no longer works after the change, so this deletion is refused.
    phone.type(R.id.passwordInput, LoginTest.PASSWORD).press("OK");
    String wrong = phone.app.getString(R.string.SSMSService_wrongPassword);
    phone.until("wrong password", 20, () -> phone.shows(wrong));
    assertEquals(wrong, ShadowToast.getTextOfLatestToast());

    phone.press("Konto löschen").type(R.id.passwordInput, "neu").press("OK");
    phone.until("the app restarts", 20, phone::exited);
    assertFalse(Backend.hasCredentials());
    assertEquals(MainActivity.class.getName(), phone.restartIntent().getComponent().getClassName());
    // balance throws for a number without an account, so this checks the server side of the
    // deletion.
    assertThrows(IllegalArgumentException.class, () -> server.balance(LoginTest.NUMBER));
  }
}
