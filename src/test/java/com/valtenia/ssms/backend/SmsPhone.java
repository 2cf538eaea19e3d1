package com.valtenia.ssms.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.valtenia.ssms.LoginTest;
import com.valtenia.ssms.MainActivity;
import com.valtenia.ssms.Phone;
import com.valtenia.ssms.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephony;

/**
 * A phone with the app's user registered, an address book and an SMS store of the test's own, and
 * the phone's side of being the default SMS app.
 */
public class SmsPhone extends Phone {

  /** The texts written into the sent box, in order. */
  public final List<String> sentBox = new CopyOnWriteArrayList<>();

  /** content://sms: inbox (type 1) and sent box (type 2) in one table. */
  public final TableProvider sms = new TableProvider("address", "body", "date", "read INTEGER DEFAULT 0", "type", "status INTEGER DEFAULT -1") {
    @Override
    public Uri insert(Uri uri, ContentValues values) {
      if ("sent".equals(uri.getLastPathSegment())) {
        sentBox.add(values.getAsString("body"));
      }
      if (!values.containsKey("type")) {
        values.put("type", "sent".equals(uri.getLastPathSegment()) ? 2 : 1);
      }
      if (!values.containsKey("date")) {
        // A row without a date gets the insert time in milliseconds.
        values.put("date", System.currentTimeMillis());
      }
      return super.insert(uri, values);
    }
  };


  public SmsPhone() {
    provide("sms", sms);
    // the phone's SMS service, which SmsManager asks for the subscription to split a text for
    ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
      @Override
      public int getPreferredSmsSubscription() {
        return 1;
      }

      @Override
      public boolean isImsSmsSupportedForSubscriber(int subscription) {
        return false;
      }
    });
  }

  /** An SMS already in the phone's store, sent or received a minute ago. */
  public SmsPhone stored(String box, String number, String body) {
    ContentValues v = new ContentValues();
    v.put("address", number);
    v.put("body", body);
    // A minute back, so these rows are older than any SMS the test sends later.
    v.put("date", System.currentTimeMillis() - 60000);
    // Goes through the overridden insert, so the type follows the box and a sent row also lands in
    // sentBox.
    sms.insert(Uri.parse("content://sms/" + box), v);
    return this;
  }

  /** The app's user logs in through its screens, with the server stand-in running. */
  public SmsPhone loggedIn() throws IOException {
    LoginTest.server();
    LoginTest.logIn(this);
    return this;
  }

  /** Switches SMS integration on in the settings; the user makes the app the default SMS app. */
  public SmsPhone smsOn() {
    MainActivity main = until(MainActivity.class);
    // If the toggle is not found, the settings are opened first through the left menu, so smsOn
    // works from either the main screen or the settings screen.
    if (main.findViewById(R.id.toggleSMS) == null) {
      tap(R.id.left_menu_item_settings_title);
    }
    tap(R.id.toggleSMS);
    if (dialog() != null) {
      press("Ok");   // contact sync goes on too
    }
    // The app's request to become the default SMS app is answered with its own package, which is
    // the user saying yes.
    answer(main, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, app.getPackageName());
    until("SMS integration on", 20, Backend::isSMSIntegrationEnabled);
    return this;
  }

  /** Switches SMS integration off in the settings; the user picks another default SMS app. */
  public SmsPhone smsOff() {
    MainActivity main = until(MainActivity.class);
    // There is no settings tap here, so the toggle must already be findable, as it is after smsOn.
    tap(R.id.toggleSMS);
    answer(main, android.provider.Settings.ACTION_WIRELESS_SETTINGS, "com.android.messaging");
    until("SMS integration off", 20, () -> !Backend.isSMSIntegrationEnabled());
    return this;
  }

  private void answer(Activity activity, String action, String defaultSmsPackage) {
    // The last intent in outside must carry the action. Clearing outside afterwards makes a later
    // answer wait for a fresh request instead of matching this one again.
    until(action + " asked", 20, () -> !outside.isEmpty() && action.equals(outside.get(outside.size() - 1).getAction()));
    Intent asked = outside.get(outside.size() - 1);
    outside.clear();
    // The default package is set before the result is delivered, so the activity's result handling
    // already sees the user's choice.
    ShadowTelephony.ShadowSms.setDefaultSmsPackage(defaultSmsPackage);
    shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
  }

  /** An SMS arrives: the phone hands its PDU to the default SMS app. */
  public SmsPhone receive(String from, String body) {
    Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
        .putExtra("pdus", new Object[] {pdu(from, body)})
        .putExtra("format", "3gpp");
    app.sendBroadcast(deliver);
    return this;
  }

  /** An SMS-DELIVER PDU in UCS-2 from an international number. */
  private static byte[] pdu(String from, String body) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // from must be a plus sign and decimal digits, since each digit is taken as its char minus
    // '0'.
    String digits = from.replace("+", "");
    out.write(0);      // no service centre
    out.write(0x04);   // SMS-DELIVER, no more messages
    out.write(digits.length());
    out.write(0x91);   // international
    for (int i = 0; i < digits.length(); i += 2) {
      // Digits go in swapped pairs, low nibble first, with F filling an odd last one:
      // 4916022222222 gives 94 61 20 22 22 22 F2.
      int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
      out.write(high << 4 | (digits.charAt(i) - '0'));
    }
    out.write(0);      // protocol
    out.write(0x08);   // UCS-2
    byte[] time = {0x42, 0x10, 0x10, 0, 0, 0, 0};   // 2024-01-01 00:00:00 UTC
    out.write(time, 0, time.length);
    byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
    // The length byte counts bytes, so a body fits one PDU only up to 140 bytes, or 70 chars;
    // "Kommst du?" gives 20.
    out.write(text.length);
    out.write(text, 0, text.length);
    return out.toByteArray();
  }
}
