/*
 * Follows an SMS reply on a phone whose integration was switched on, off, refused twice and
 * switched on again. The reply to Anna must go out through SmsManager, be recorded once as SENT
 * with an SMS id, and be written once to the phone's sent box. A respond-via-message intent to the
 * app's service must then send an SMS without changing the screen.
 */
package com.valtenia.ssms.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;

import com.valtenia.ssms.MainActivity;
import com.valtenia.ssms.R;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.ui.ConversationActivity;
import com.valtenia.ssms.ui.SendMessageDialogActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** Job 11: SMS sent from a conversation, and by respond-via-message without a screen. */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {

  @Test
  public void anSmsGoesOutOnceAndIsRecordedAsSent() throws Exception {
    SmsPhone phone = new SmsPhone();
    SmsPhone.contact("Anna Berg", "0151 11111111");
    phone.stored("inbox", "+4915111111111", "Hallo");
    phone.loggedIn();
    // switched off and on again, the app still records each SMS once
    phone.smsOn().smsOff();
    // with contact sync off, the switch-on asks first; refused with Cancel or the back key, it
    // stays off
    MainActivity main = phone.until(MainActivity.class);
    Backend.setContinuousContactSync(false);
    // false refuses with the Cancel button and true with the dialog's back key. Both must leave
    // the toggle unchecked and the contact-sync notice hidden.
    for (boolean back : new boolean[] {false, true}) {
      phone.tap(R.id.toggleSMS).until("the confirmation", 20, () -> phone.dialog() != null);
      if (back) {
        phone.dialog().onBackPressed();
      } else {
        phone.press("Cancel");
      }
      phone.until("refused", 20, () -> phone.dialog() == null);
      assertFalse(((CompoundButton) main.findViewById(R.id.toggleSMS)).isChecked());
      assertFalse(main.findViewById(R.id.contact_sync_red_prefix_text_for_sms_integration).getVisibility() == View.VISIBLE);
    }
    phone.smsOn();

    phone.until("Anna's SMS", 20, () -> phone.texts().contains("Hallo")).tapRow("Hallo");
    ConversationActivity conversation = phone.until(ConversationActivity.class);
    // the delivery picked by long-pressing send
    conversation.findViewById(R.id.send_btn).performLongClick();
    phone.until(SendMessageDialogActivity.class);
    // SMSBtn picks SMS delivery and returns to the conversation before the text is typed.
    phone.tap(R.id.SMSBtn).until(ConversationActivity.class);
    phone.type(R.id.newMessageInput, "Bin unterwegs").tap(R.id.send_btn);

    // Robolectric's ShadowSmsManager records sendTextMessage calls instead of sending them, and
    // its last params stay null until one arrives.
    ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
    phone.until("the SMS handed to the phone", 20, () -> smsManager.getLastSentTextMessageParams() != null);
    ShadowSmsManager.TextSmsParams sent = smsManager.getLastSentTextMessageParams();
    assertEquals("+4915111111111", sent.getDestinationAddress());
    assertEquals("Bin unterwegs", sent.getText());
    // Fires the sent PendingIntent with RESULT_OK, as the radio does on success, so the message
    // can turn SENT.
    sent.getSentIntent().send(phone.app, Activity.RESULT_OK, null);

    int anna = Backend.getContactByPhone(new PhoneNumber("+4915111111111")).getContactId();
    phone.until("the SMS sent and in the phone's sent box", 20, () -> {
      // Index 1 is the reply, after Anna's Hallo at index 0.
      Message m = Backend.getMessage(Backend.getConversationMessageSeq(anna, 1));
      return m != null && m.getStatus() == Message.MessageStatus.SENT && m.hasSmsId();
    });
    // A count of 2 and a single sentBox entry show that switching off and on again left one record
    // of the SMS, not two.
    assertEquals(2, Backend.getConversationMessagesCount(anna));
    assertEquals(Collections.singletonList("Bin unterwegs"), phone.sentBox);

    // respond-via-message: the phone asks the app's service to answer a caller by SMS
    smsManager.clearLastSentTextMessageParams();
    Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+4917033333333"))
        .putExtra(Intent.EXTRA_TEXT, "Ich rufe zurück");
    // resolveService finds the app's service for this action and smsto: data, and setting its
    // component makes startService explicit.
    respond.setComponent(phone.app.getPackageManager().resolveService(respond, 0).getComponentInfo().getComponentName());
    phone.app.startService(respond);
    phone.until("the answer handed to the phone", 20, () -> smsManager.getLastSentTextMessageParams() != null);
    assertEquals("+4917033333333", smsManager.getLastSentTextMessageParams().getDestinationAddress());
    assertEquals("Ich rufe zurück", smsManager.getLastSentTextMessageParams().getText());
    // The conversation is still in front, so answering the caller opened no screen.
    assertSame(conversation, phone.front());
  }
}
