/*
 * Runs one logged-in user through group, user and gateway-SMS sending in turn, each in a
 * conversation opened from the contacts tab. The phone's side is read from the conversation list's
 * adapter through latest and latestIs. The server's side is read from its inbox, its message
 * status and its SMS log. Each step waits for a status before acting on the server, because status
 * changes reach the list only after a while.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.Message.MessageStatus;
import com.valtenia.ssms.ui.ConversationActivity;
import com.valtenia.ssms.ui.SendMessageDialogActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SsmsServer;

/**
 * Job 7, sending: a message to a contact who is a user is sent over the app, delivered once she is
 * online and read when she reads it, and fails when its recipient's account goes; as gateway SMS
 * it is refused while the balance is short and sent, for one unit, once it is enough. A message to
 * a group reaches its members, and a member's answer arrives in the group's conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

  /** The conversation's latest message, as its list shows it. */
  static Message latest(Phone phone) {
    // The adapter is null before the list is filled; a null adapter or an empty list both give
    // null.
    ListAdapter list = ((ListView) phone.front().findViewById(android.R.id.list)).getAdapter();
    return list == null || list.getCount() == 0 ? null : (Message) list.getItem(list.getCount() - 1);
  }

  static boolean latestIs(Phone phone, String body, MessageStatus status) {
    Message m = latest(phone);
    // False for a missing message, so the waits can poll before the list fills.
    return m != null && body.equals(m.getBody()) && m.getStatus() == status;
  }

  /** The latest message the server relayed to the number. */
  static SsmsServer.Msg lastTo(SsmsServer server, String number) {
    List<SsmsServer.Msg> inbox = server.inbox(number);
    // Throws when nothing was relayed to the number, so call it only after a message was seen
    // sent.
    return inbox.get(inbox.size() - 1);
  }

  static void send(Phone phone, String text) {
    // Types the text into the message field, then taps send once the button is ready.
    tapSend(phone.type(R.id.newMessageInput, text));
  }

  /** Taps send once the button takes taps again (a while after the last send). */
  static void tapSend(Phone phone) {
    // A button without a click listener does not send, so an earlier tap would be lost.
    phone.until("send ready", 20, () -> phone.front().findViewById(R.id.send_btn).hasOnClickListeners());
    phone.tap(R.id.send_btn);
  }

  @Test
  public void sendsOverTheAppAndAsGatewaySms() throws Exception {
    SsmsServer server = LoginTest.server();
    Phone phone = ReceiveTest.logIn(server);
    // to a group Anna made: her answer arrives there, and is read
    int group = server.createGroup(ReceiveTest.ANNA, "Ausflug", LoginTest.NUMBER);
    phone.press("Kontakte").press("Gruppen").until("the group", 20, () -> phone.row("Ausflug") != null);
    phone.tapRow("Ausflug").until(ConversationActivity.class);
    send(phone, "Wann geht's los?");
    phone.until("sent to the group", 20, () -> latestIs(phone, "Wann geht's los?", MessageStatus.SENT));
    // The message was relayed to ANNA with the group's id, so it went as a group message.
    assertEquals(Integer.valueOf(group), lastTo(server, ReceiveTest.ANNA).group);
    int answer = server.sendToGroup(ReceiveTest.ANNA, group, "Um acht");
    // The newest row must be the answer and inbound, not the message sent before it.
    phone.until("the answer", 20, () -> latest(phone).getBody().equals("Um acht") && !latest(phone).isOutbound());
    phone.until("read", 20, () -> "read".equals(server.message(answer).status.get(LoginTest.NUMBER)));
    phone.back().until(MainActivity.class);

    // to Bert, offline: his account goes before he got it, and a next one is refused
    phone.press("Kontakte").press("Alle").until("Bert", 20, () -> phone.row("Bert Kahn") != null);
    phone.tapRow("Bert Kahn").until(ConversationActivity.class);
    send(phone, "Bist du da?");
    phone.until("sent", 20, () -> latestIs(phone, "Bist du da?", MessageStatus.SENT));
    // Moving BERT to another number takes away the account this conversation points at, so the
    // pending message turns from SENT to FAILED.
    server.reregister(ReceiveTest.BERT, "491603333333");
    phone.until("failed", 20, () -> latestIs(phone, "Bist du da?", MessageStatus.FAILED));
    send(phone, "Hallo?");
    // A further message to the vanished account fails straight away.
    phone.until("refused", 20, () -> latestIs(phone, "Hallo?", MessageStatus.FAILED));

    phone.back().until(MainActivity.class);
    phone.press("Kontakte").until("Anna", 20, () -> phone.row("Anna Berg") != null);
    phone.tapRow("Anna Berg").until(ConversationActivity.class);

    send(phone, "Hallo Anna 😊");
    phone.until("sent", 20, () -> latestIs(phone, "Hallo Anna 😊", MessageStatus.SENT));
    assertEquals("Hallo Anna 😊", lastTo(server, ReceiveTest.ANNA).text);
    // ANNA coming online lets the server deliver, which the app shows as UNREAD; her reading it
    // then turns it READ.
    server.setOnline(ReceiveTest.ANNA, true);
    phone.until("delivered", 20, () -> latestIs(phone, "Hallo Anna 😊", MessageStatus.UNREAD));
    server.read(ReceiveTest.ANNA, LoginTest.NUMBER);
    phone.until("read", 20, () -> latestIs(phone, "Hallo Anna 😊", MessageStatus.READ));

    // as gateway SMS: with no balance the app refuses, with a short one the server
    phone.front().findViewById(R.id.send_btn).performLongClick();
    phone.until(SendMessageDialogActivity.class);
    phone.press("Als sayHEY-SMS senden").until(ConversationActivity.class);
    send(phone, "Ruf mich an");
    phone.until("no balance", 20, () -> phone.shows("Dein SMS-Guthaben ist aufgebraucht. Bitte lade es auf."));
    server.giveBalance(LoginTest.NUMBER, 1);
    // 32 characters repeated 6 times make 192, more than the 160 of one SMS, so it needs two units
    // while the balance holds one.
    String twoParts = "Ruf mich an, wenn Du das liest. ".repeat(6);
    // Waits until the app knows the balance of 1, so the next send passes the app's own check and
    // the server decides.
    phone.until("a balance", 20, () -> Backend.getSettings().getBalance() == 1);
    send(phone, twoParts);
    phone.until("short", 20, () -> latestIs(phone, twoParts, MessageStatus.GATEWAY_SMS_BALANCE_INSUFFICIENT)
        && phone.shows("Dein SMS-Guthaben reicht nicht aus. Diese SMS wurde nicht gesendet."));
    // 1 plus 9 makes 10 for the one-part message.
    server.giveBalance(LoginTest.NUMBER, 9);
    phone.until("the balance", 20, () -> Backend.getSettings().getBalance() == 10);
    send(phone, "Ruf mich an");
    phone.until("sent by SMS", 20, () -> latestIs(phone, "Ruf mich an", MessageStatus.SENT));
    SsmsServer.Sms sms = server.sentSms().get(server.sentSms().size() - 1);
    // The gateway SMS goes to ANNA's number with the bare text.
    assertEquals(ReceiveTest.ANNA + ": Ruf mich an", sms.to + ": " + sms.text);
    // 10 minus one unit for the one-part SMS; the refused two-part message cost nothing.
    assertEquals(9, server.balance(LoginTest.NUMBER));
    phone.back().until(MainActivity.class);
    phone.press("Menü").press("Guthaben");
    // The account section shows the same 9 as the server.
    phone.until("the balance", 20, () -> "9 SMS".equals(
        ((TextView) phone.front().findViewById(R.id.settings_account_current_amount)).getText().toString()));
  }
}
