/*
 * Drives the account section through a purchase the store leaves unpaid, then a paid one, then
 * five voucher redemptions, and checks the phone's display against the server's own balance after
 * each. A lifecycle callback registered on the app stores every purchase-screen instance in a
 * static field. buy() waits on that field and then hands the screen's result back to the main
 * activity by hand. The store's paid flag is global to IabHelper, so it is switched on only around
 * the paid purchase and off again before the vouchers.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.valtenia.ssms.domain.SmsPack;
import com.valtenia.ssms.ui.PurchasePackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SsmsServer;

/**
 * Job 12: the account section shows the SMS balance; a purchase that the store does not pay ends
 * as cancelled, a paid one is credited by the server, shown with its date and consumed in the
 * store; a voucher is redeemed, and each refusal is told as the server gives its reason.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

  /**
   * Gives the text of a view on the front screen, or "" while the view is not visible, so the
   * last-changed line reads "" before any top-up; the id must belong to a TextView.
   */
  private static String shown(Phone phone, int id) {
    View view = phone.front().findViewById(id);
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
  }

  /** The purchase screen's last instance, which ends before a step of the phone shows it. */
  private static Activity purchaseScreen;

  /** Buys from the open account section, which opens again after the purchase screen. */
  private static void buy(Phone phone, String label) {
    Activity main = phone.front();
    // Cleared first, so an instance left over from an earlier purchase cannot end the wait at
    // once.
    purchaseScreen = null;
    // The wait needs two things: a purchase screen was created, and the main screen is in front
    // again, meaning that screen has finished.
    phone.press(label).until("the purchase screen closes", 20, () -> purchaseScreen != null && phone.front() == main);
    // The purchase screen's own intent, result code and result data are delivered to main through
    // its shadow, so main handles the outcome as a returned result.
    shadowOf(main).receiveResult(purchaseScreen.getIntent(), shadowOf(purchaseScreen).getResultCode(),
        shadowOf(purchaseScreen).getResultIntent());
    // Reopens the account section, so the caller's next check reads the balance views.
    phone.press("Menü").press("Guthaben");
  }

  private static void redeem(Phone phone, String code, String says) {
    phone.press("Gutschein einlösen").type(R.id.input, code).press("OK");
    phone.until(says, 20, () -> phone.shows(says));
  }

  @Test
  public void buysSmsAndRedeemsVouchers() throws Exception {
    SsmsServer server = LoginTest.server();
    // HERBST credits 5, as the balance rising from 10 to 15 later shows; SOMMER is set up the same
    // way with another campaign and last argument, and is expected to be refused as expired.
    server.addVoucher("HERBST", 5, "Herbstaktion", 0);
    server.addVoucher("SOMMER", 5, "Sommeraktion", 1);
    Phone phone = LoginTest.logIn();
    // Registered before any purchase, so every PurchasePackActivity instance lands in
    // purchaseScreen; the other callbacks do nothing.
    phone.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityCreated(Activity activity, Bundle state) {
        if (activity instanceof PurchasePackActivity) {
          purchaseScreen = activity;
        }
      }
      public void onActivityStarted(Activity activity) { }
      public void onActivityResumed(Activity activity) { }
      public void onActivityPaused(Activity activity) { }
      public void onActivityStopped(Activity activity) { }
      public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
      public void onActivityDestroyed(Activity activity) { }
    });
    phone.press("Menü").press("Guthaben");
    phone.until("the balance", 20, () -> shown(phone, R.id.settings_account_current_amount).equals("0 SMS"));
    // No top-up has happened yet, so the last-changed line is hidden.
    assertEquals("", shown(phone, R.id.settings_account_last_changed));

    buy(phone, "10 SMS kaufen");
    phone.until("the cancel notice", 20, () -> phone.shows("Der Kauf wurde abgebrochen."));
    // The store did not pay, so the server credited nothing.
    assertEquals(0, server.balance(LoginTest.NUMBER));

    // Switched on just before the paid purchase; the flag stays global until it is reset below.
    IabHelper.setPaidForTests(true);
    buy(phone, "10 SMS kaufen");
    phone.until("the new balance", 20, () -> shown(phone, R.id.settings_account_current_amount).equals("10 SMS"));
    assertTrue(shown(phone, R.id.settings_account_last_changed).startsWith("Zuletzt aufgeladen am"));
    IabHelper store = new IabHelper(phone.app, null);
    // A purchase still in the inventory has not been consumed, so the wait ends once the app has
    // consumed SMS_PACK10 in the store.
    phone.until("consumed in the store", 20, () -> store.queryInventory(false, null).getPurchase(SmsPack.SMS_PACK10) == null);
    IabHelper.setPaidForTests(false);
    // These are the 10 from the pack, matching what the display showed.
    assertEquals(10, server.balance(LoginTest.NUMBER));

    redeem(phone, "HERBST", "Dein Gutschein wurde eingelöst.");
    phone.until("the credit", 20, () -> shown(phone, R.id.settings_account_current_amount).equals("15 SMS"));
    redeem(phone, "WINTER", "Dieser Gutschein-Code existiert nicht.");
    redeem(phone, "SOMMER", "Die Gültigkeit dieses Gutschein-Codes ist abgelaufen.");
    // A second redemption of HERBST is refused because its campaign allows one per user.
    redeem(phone, "HERBST", "Du hast schon einen Gutschein der Kampagne Herbstaktion eingelöst, leider ist das nur einmal möglich.");
    // Still 10 plus HERBST's 5; the three refusals credited nothing.
    assertEquals(15, server.balance(LoginTest.NUMBER));
    assertNull(phone.dialog());
  }
}
