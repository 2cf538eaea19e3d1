/*
 * Logs in, confirms logout by typing the requested word, and waits until the app exits. Then no
 * credentials and no verification number may be left, and the alarm set for the restart must point
 * at MainActivity.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valtenia.ssms.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13, logout: the server forgets the device, the app wipes its data and asks to start again as
 * a new install (MainActivity then shows a new user the legal agreement).
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

  @Test
  public void logoutWipesTheDataAndRestarts() throws Exception {
    LoginTest.server();
    Phone phone = LoginTest.logIn();
    phone.press("Menü").press("Einstellungen").press("Abmelden…");
    phone.type(R.id.logoutInput, "ja").press("Abmelden");
    phone.until("the app restarts", 20, phone::exited);
    assertFalse(Backend.hasCredentials());
    assertNull(Backend.phonenoVerificationPhoneno());
    // Reads the intent that the app's alarm will start after the exit.
    assertEquals(MainActivity.class.getName(), phone.restartIntent().getComponent().getClassName());
  }
}
