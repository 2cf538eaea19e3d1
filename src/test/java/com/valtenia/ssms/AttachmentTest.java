/*
 * One test walks the attachment paths end to end on a logged-in phone. It covers a gallery image
 * sent with text, a location fix sent through the attach dialog, a later choice between two last
 * known fixes, and an incoming image. Each step waits on the latest message or the attach preview,
 * then checks both what the conversation holds and what the server received.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.valtenia.ssms.domain.ImageAttachment;
import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.Message.MessageStatus;
import com.valtenia.ssms.ui.AttachDialogActivity;
import com.valtenia.ssms.ui.ConversationActivity;
import com.valtenia.ssms.ui.components.AttachPreviewPanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import server.SsmsServer;

/**
 * Job 8: a picked image and the current location go to a contact over the app, the server
 * relays them (the image as JPEG, the location as latitude and longitude) and the conversation
 * shows them; an image the contact sends arrives with the message.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

  /**
   * The newest message of the open conversation as SendTest reads it; it can be null before any
   * message exists.
   */
  private static Message latest(Phone phone) {
    return SendTest.latest(phone);
  }

  @Test
  public void sendsAnImageAndTheLocation() throws Exception {
    SsmsServer server = LoginTest.server();
    Phone phone = ReceiveTest.logIn(server);
    // Waits until the contact list has loaded the row before tapping it.
    phone.press("Kontakte").until("Anna", 20, () -> phone.row("Anna Berg") != null);
    phone.tapRow("Anna Berg").until(ConversationActivity.class);

    // an image from the gallery: the picker answers with a small JPEG
    File picked = new File(phone.app.getCacheDir(), "bild.jpg");
    // A blank 40 by 30 image, written as a JPEG file into the app's cache directory, serves as the
    // picked file.
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picked);
    phone.tap(R.id.attachment_btn).until(AttachDialogActivity.class);
    phone.press("Bild auswählen");
    // The picker leaves the app, so its intent is the last one recorded in phone.outside.
    Intent picker = phone.outside.get(phone.outside.size() - 1);
    assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
    // Answering with the file's Uri plays the picker's result back to the app.
    phone.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    phone.until(ConversationActivity.class);
    SendTest.send(phone, "Schau mal");
    phone.until("the image sent", 20, () -> latest(phone) != null && latest(phone).getAttachment() instanceof ImageAttachment
        && latest(phone).getStatus() == MessageStatus.SENT);
    SsmsServer.Msg image = SendTest.lastTo(server, ReceiveTest.ANNA);
    assertEquals("Schau mal", image.text);
    // The bytes 0xFF 0xD8 open every JPEG, so this shows the server got the image as JPEG data.
    assertEquals(0xFF, image.image[0] & 0xFF);   // a JPEG
    assertEquals(0xD8, image.image[1] & 0xFF);

    // the current location, once the phone has a fix
    ShadowLocationManager locations = shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE));
    // The GPS provider is enabled before the location is requested.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    phone.tap(R.id.attachment_btn).until(AttachDialogActivity.class);
    phone.press("Standort senden").until(ConversationActivity.class);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(52.52);
    fix.setLongitude(13.405);
    fix.setTime(System.currentTimeMillis());
    fix.setAccuracy(50);
    // The fix arrives only after the request, and the preview panel is polled until it holds it.
    locations.simulateLocation(fix);
    phone.until("the location attached", 20, () ->
        ((AttachPreviewPanel) phone.front().findViewById(R.id.attach_preview)).getAttachment() instanceof LocationAttachment);
    SendTest.tapSend(phone);
    phone.until("the location sent", 20, () -> latest(phone).getAttachment() instanceof LocationAttachment
        && latest(phone).getStatus() == MessageStatus.SENT);
    LocationAttachment shown = (LocationAttachment) latest(phone).getAttachment();
    // Checked to 1e-9: the coordinates pass unchanged into the shown message and to the server.
    assertEquals(52.52, shown.getLatitude(), 1e-9);
    assertEquals(13.405, shown.getLongitude(), 1e-9);
    SsmsServer.Msg location = SendTest.lastTo(server, ReceiveTest.ANNA);
    assertEquals(52.52, location.latitude, 1e-9);
    assertEquals(13.405, location.longitude, 1e-9);

    // later the phone holds a recent fix of the network and an older, more accurate one of the
    // GPS: the recent one is sent
    Location recent = new Location(LocationManager.NETWORK_PROVIDER);
    recent.setLatitude(48.137);
    recent.setLongitude(11.575);
    recent.setAccuracy(30);
    recent.setTime(System.currentTimeMillis());
    // The same GPS fix is made an hour older (3,600,000 ms) and more accurate, 5 against the
    // network's 30.
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis() - 3_600_000);
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, recent);
    phone.tap(R.id.attachment_btn).until(AttachDialogActivity.class);
    phone.press("Standort senden").until(ConversationActivity.class);
    phone.until("the location attached", 20, () ->
        ((AttachPreviewPanel) phone.front().findViewById(R.id.attach_preview)).getAttachment() instanceof LocationAttachment);
    SendTest.tapSend(phone);
    // Waits for a new server message object, since the last one recorded was the first location.
    phone.until("the recent location sent", 20, () -> SendTest.lastTo(server, ReceiveTest.ANNA) != location);
    // The network fix wins despite its worse accuracy because it is an hour newer.
    assertEquals(48.137, SendTest.lastTo(server, ReceiveTest.ANNA).latitude, 1e-9);

    // Anna's image arrives with her message
    byte[] jpeg = Files.readAllBytes(picked.toPath());
    // The server sends the very bytes that were picked, so the stored file can be compared byte
    // for byte.
    server.sendImage(ReceiveTest.ANNA, LoginTest.NUMBER, "Und hier", jpeg);
    phone.until("Anna's image", 20, () -> !latest(phone).isOutbound() && latest(phone).getAttachment() instanceof ImageAttachment);
    Uri got = ((ImageAttachment) latest(phone).getAttachment()).getUri();
    // The image's Uri is a file path, and that file's content must equal what was sent.
    assertArrayEquals(jpeg, Files.readAllBytes(new File(got.getPath()).toPath()));
    assertEquals("Und hier", latest(phone).getBody());
  }
}
