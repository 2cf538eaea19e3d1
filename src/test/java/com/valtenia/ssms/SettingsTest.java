/*
 * Seeds two address-book entries, logs in through the contact-sync choice, and then changes the
 * settings in the main activity one by one. Each change is checked through Backend's settings or
 * on the screen. Results of outside activities, such as the ringtone picker, are taken from
 * phone.outside and returned to the main activity by hand.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Spinner;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.ui.AddAllContactsOptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 13's settings: the profile is kept and shown; the custom default message is saved, and a
 * too long one refused; the notification sound is the ringtone picker's result; the LED colour;
 * the contacts list re-sorts by the chosen order; continuous sync brings new address-book
 * entries in once it is on again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  private static boolean stored(String number) throws Exception {
    Contact c = Backend.getContactByPhone(new PhoneNumber(number));
    // True only for a contact that is found by number and tied to an address-book entry through
    // hasContactId.
    return c != null && c.hasContactId();
  }

  @Test
  public void settingsAreKeptAndApplied() throws Exception {
    LoginTest.server();
    Phone.contact("Anna Zander", "0151 1111111");
    Phone.contact("Bert Albers", "0160 2222222");
    Phone phone = LoginTest.toLogin();
    phone.type(R.id.login_telephoneNumber, "0170 1234567").type(R.id.login_password, LoginTest.PASSWORD);
    phone.press("Anmelden").until(AddAllContactsOptionActivity.class);
    // The R.id.syncSMSOption choice is tapped before continuing; the wait below expects both
    // entries to be stored afterwards.
    phone.tap(R.id.syncSMSOption).press("Weiter");
    Activity main = phone.until(MainActivity.class);
    // Numbers typed with a space, such as 0151 1111111, are looked up without it.
    phone.until("the address book synced", 20, () -> stored("01511111111") && stored("01602222222"));

    phone.press("Menü").press("Einstellungen").press("Profil");
    phone.type(R.id.settings_name, "Erika Neu").type(R.id.settings_email, "erika.neu@example.org").press("Speichern");
    phone.until("saved", 20, () -> phone.shows("Gespeichert"));
    phone.press("Profil");
    assertTrue(phone.shows("Erika Neu") && phone.shows("erika.neu@example.org"));
    phone.press("Zurück");

    // 2001 characters, one more than the limit the notice names.
    phone.press("Eigene Standardnachricht").type(R.id.settings_custom_message, "x".repeat(2001)).press("Speichern");
    phone.until("too long", 20, () -> phone.shows("Die Nachricht ist zu lang. Erlaubt sind höchstens 2000 Zeichen."));
    phone.type(R.id.settings_custom_message, "Hallo, wie geht's?").press("Speichern");
    // The shorter message is saved at once.
    assertEquals("Hallo, wie geht's?", Backend.getSettings().getDefaultMessage());

    phone.tap(R.id.settings_notifications_sound);
    // The last intent sent outside the app is the picker's.
    Intent picker = phone.outside.get(phone.outside.size() - 1);
    assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
    Uri tone = Uri.parse("content://media/internal/audio/media/1");
    // The picked URI comes back as main's result, because main holds the settings that started the
    // picker.
    shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
    assertEquals(tone, Backend.getSettings().getNotificationSound());

    phone.tap(R.id.settings_notifications_led);
    // Item 2 is the third colour in the dialog's list, which shows as Blue.
    shadowOf((AlertDialog) phone.dialog()).clickOnItem(2);
    phone.until("the LED colour", 20, () -> phone.shows("LED: Blue"));

    ((Spinner) main.findViewById(R.id.sortSetting)).setSelection(Contact.Sort.LASTNAME_NAME.ordinal());
    // The spinner's positions follow Contact.Sort's order, since the selection above is set by
    // ordinal.
    phone.back().back().press("Kontakte");
    phone.until("sorted by last name", 20, () -> {
      String list = phone.texts();
      // Bert Albers sorts before Anna Zander only when sorting by last name.
      return list.contains("Zander, Anna") && list.indexOf("Albers, Bert") < list.indexOf("Zander, Anna");
    });

    phone.back().press("Menü").press("Einstellungen").tap(R.id.continuousContactSync);
    // The first tap turned continuous sync off.
    assertFalse(Backend.isContinuousContactSyncEnabled());
    // Added while sync is off, so only turning sync on again can bring this entry in.
    Phone.contact("Carla Bach", "0170 3333333");
    phone.tap(R.id.continuousContactSync);
    phone.until("the new entry synced", 20, () -> stored("01703333333"));
  }
}
