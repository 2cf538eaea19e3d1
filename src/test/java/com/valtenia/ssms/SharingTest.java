/*
 * Logs in with two address-book entries, then checks sharing in both directions. Outward, it
 * checks the share menu's chooser intent and the contact recommendation as seen in the server's
 * SMS log. Inward, it routes two outside shares, a text and a JPEG, through ShareContactsActivity
 * into a conversation. shareTo is the common path for inward shares and returns the conversation
 * that opens, whose input field or attachment preview is then read.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.ImageAttachment;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.ui.ConversationActivity;
import com.valtenia.ssms.ui.MassRecommendationActivity;
import com.valtenia.ssms.ui.ShareContactsActivity;
import com.valtenia.ssms.ui.components.AttachPreviewPanel;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SsmsServer;

/**
 * Jobs 15 and 16: a text about the app goes to the share chooser; the app is recommended to a
 * selected contact, who gets the invitation and counts as recommended; another app's text and
 * image are shared into a chosen conversation, ready to send.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

  private static Contact contact(String number) throws Exception {
    Contact c = Backend.getContactByPhone(new PhoneNumber(number));
    // Null unless the contact exists and is tied to an address-book entry, so the waits below can
    // test for null.
    return c != null && c.hasContactId() ? c : null;
  }

  /** Another app shares into this one; the user picks the contact. */
  private static ConversationActivity shareTo(Phone phone, Intent send, String contact) {
    // Sets ShareContactsActivity as the explicit target, so the send intent opens that screen
    // directly.
    phone.open(send.setClass(phone.app, ShareContactsActivity.class));
    phone.until(ShareContactsActivity.class);
    // Waits for the contact's name to show before tapping its row.
    phone.until(contact, 20, () -> phone.shows(contact)).tapRow(contact);
    return phone.until(ConversationActivity.class);
  }

  @Test
  public void sharesRecommendsAndTakesShares() throws Exception {
    SsmsServer server = LoginTest.server();
    Phone.contact("Anna Zander", "0151 1111111");
    Phone.contact("Bert Albers", "0160 2222222");
    Phone phone = LoginTest.logIn();
    phone.until("the address book synced", 20, () -> contact("01511111111") != null && contact("01602222222") != null);

    phone.press("Menü").press("Weiterempfehlen").press("sayHEY teilen");
    Intent share = phone.outside.get(phone.outside.size() - 1);
    // Sharing goes through a chooser, and the actual text intent is wrapped in its EXTRA_INTENT.
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", text.getType());
    assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("www.messenger.example"));

    phone.press("sayHEY an Kontakte empfehlen").until(MassRecommendationActivity.class);
    phone.until("the contacts", 20, () -> phone.shows("Anna Zander")).tapRow("Anna Zander").press("Empfehlen");
    phone.until(MainActivity.class);
    // The invitation is an SMS from the user's number to the chosen contact's number in
    // international form.
    phone.until("the invitation", 20, () -> server.sentSms().stream()
        .anyMatch(s -> s.to.equals("491511111111") && s.from.equals(LoginTest.NUMBER)));
    phone.until("marked recommended", 20, () -> contact("01511111111").isRecommendationAlreadySent());
    // Only the selected contact was invited; the second entry's number got nothing.
    assertTrue(server.sentSms().stream().noneMatch(s -> s.to.equals("491602222222")));

    ConversationActivity conversation = shareTo(phone,
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Schau mal"), "Bert Albers");
    // The shared text is put into the message input, not sent.
    assertEquals("Schau mal", ((TextView) conversation.findViewById(R.id.newMessageInput)).getText().toString());

    File jpeg = new File(phone.app.getCacheDir(), "bild.jpg");
    try (FileOutputStream out = new FileOutputStream(jpeg)) {
      // An 8 by 8 bitmap is written as a JPEG at quality 90, which gives a real image file in the
      // cache directory.
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    conversation = shareTo(phone,
        new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg)), "Anna Zander");
    AttachPreviewPanel preview = conversation.findViewById(R.id.attach_preview);
    // The preview holds an image attachment pointing at the shared file's URI.
    assertEquals(Uri.fromFile(jpeg), ((ImageAttachment) preview.getAttachment()).getUri());
  }
}
