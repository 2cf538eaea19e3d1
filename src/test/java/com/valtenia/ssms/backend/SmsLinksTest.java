/*
 * Opens a number's conversation in two ways on a logged-in phone with SMS integration on. One is
 * an ACTION_SENDTO smsto: intent resolved against the app; the other is the contacts menu entry
 * send_sms_by_phone_inner, given a typed number that is no contact. Both must show the number in
 * international form and leave the message input enabled.
 */
package com.valtenia.ssms.backend;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.valtenia.ssms.MainActivity;
import com.valtenia.ssms.R;
import com.valtenia.ssms.ui.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: an smsto: link from another app, and "SMS an Nummer", open the number's conversation. */
@RunWith(RobolectricTestRunner.class)
public class SmsLinksTest {

  @Test
  public void aLinkAndAnyNumberOpenTheirConversation() throws Exception {
    SmsPhone phone = new SmsPhone();
    phone.loggedIn();
    phone.smsOn();

    // another app's smsto: link, resolved by the phone
    Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+4917044444444"));
    // Setting the resolved component makes the intent explicit, so open starts the app's own
    // activity for the link.
    link.setComponent(link.resolveActivity(phone.app.getPackageManager()));
    phone.open(link);
    ConversationActivity conversation = phone.until(ConversationActivity.class);
    phone.until("the number's conversation", 20, () -> phone.texts().contains("+4917044444444"));
    assertTrue(conversation.findViewById(R.id.newMessageInput).isEnabled());

    // "SMS an Nummer" in the contacts menu, with a number that is no contact
    phone.back().until(MainActivity.class);
    phone.tap(R.id.send_sms_by_phone_inner).type(R.id.phoneInput, "0170 5555555").press("OK");
    conversation = phone.until(ConversationActivity.class);
    // The typed 0170 5555555 appears as +491705555555: the leading 0 is replaced by +49.
    phone.until("the number's conversation", 20, () -> phone.texts().contains("+491705555555"));
    assertTrue(conversation.findViewById(R.id.newMessageInput).isEnabled());
  }
}
