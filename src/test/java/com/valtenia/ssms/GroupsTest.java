/*
 * Drives one group scenario through the app's screens against a local SsmsServer, which holds the
 * accounts and also acts for other members. The helpers read what the user sees. pick taps a
 * contact row once it appears. header turns the open group conversation into one comparable
 * string. showsGroup waits for that string and then checks that it still holds. Each change the
 * user makes is checked twice: as rows of text in the conversation and as the server's group
 * state. Changes made on the server for other members are checked only on the phone.
 */
package com.valtenia.ssms;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.ui.AddOrEditGroupActivity;
import com.valtenia.ssms.ui.ConversationActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.SsmsServer;

/**
 * Job 10: a group is created with members, renamed, given and rid of a member, changed by another
 * member, left by another and by the user, each change shown as a row of its conversation and in
 * its header, and made on the server; a group that another user creates arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
  /**
   * A third account that is not picked at creation, so it can be added later and leave on its own.
   */
  static final String CARL = "4917544444444";

  /** Taps the contact's row once the list shows it. */
  private static Phone pick(Phone phone, String name) {
    // Waits up to 20 s for a row whose text equals the name exactly, then taps it. It returns the
    // phone, so two picks chain as pick(pick(phone, a), b).
    return phone.until(name, 20, () -> phone.row(name) != null).tapRow(name);
  }

  /** The header's name and member count, with the member names that the group's rows show. */
  private static String header(Phone phone) {
    // Reads the group from the front activity, so this only works while a group conversation is in
    // front.
    Activity a = phone.front();
    ChatContactRef group = a.getIntent().getParcelableExtra("contactRef");
    // Names are split on ", " and sorted, so member order does not matter. The expected "Gipfel
    // (4)" with three names shows that the count includes the user while the names leave the user
    // out.
    String[] names = group.getContactGroup().getMembersDisplay().split(", ");
    Arrays.sort(names);
    return ((TextView) a.findViewById(R.id.title)).getText() + " ("
        + ((TextView) a.findViewById(R.id.members_size)).getText() + ") " + String.join(", ", names);
  }

  /** The conversation shows the group so, and still does once later events are in. */
  private static void showsGroup(Phone phone, String group) {
    // After the header first matches, the phone runs one more second and the check is repeated. A
    // later event that changes the header then fails the test instead of passing unseen.
    phone.until(group, 20, () -> header(phone).equals(group)).idle(1000);
    assertEquals(group, header(phone));
  }

  @Test
  public void createRenameAddRemoveAndLeave() throws Exception {
    SsmsServer server = LoginTest.server();
    server.createAccount(ContactsTest.ANNA, "pw", "Anna", null);
    server.createAccount(ContactsTest.BERT, "pw", "Bert", null);
    server.createAccount(CARL, "pw", "Carl", null);
    Phone phone = ContactsTest.logIn(true, "Anna Berg", "01511 1111111", "Bert Kahn", "0160 2222222", "Carl Rot", "0175 44444444");
    // The third contact must be marked as a user in the list before the group screen can offer it.
    phone.press("Kontakte").until("users", 20, () -> ContactsTest.rowShows(phone, "Carl Rot", R.id.icSayHeyUserInactive));

    phone.press("Gruppen").press("Neue Gruppe").until(AddOrEditGroupActivity.class);
    phone.type(R.id.groupName, "Wandern");
    // Two members are picked; the creator joins too, which gives the three numbers expected below.
    pick(pick(phone, "Anna Berg"), "Bert Kahn").press("Speichern");
    phone.until(ConversationActivity.class);
    phone.until("created", 20, () -> phone.shows("Du hast die Gruppe erstellt") && phone.shows("\"Wandern\""));
    // Waits until the server holds exactly one group of the user's.
    phone.until("created on the server", 20, () -> server.groups(LoginTest.NUMBER).size() == 1);
    // The same Group is polled again below for its name and members, so the test expects this
    // object to show later server changes.
    SsmsServer.Group group = server.groups(LoginTest.NUMBER).get(0);
    assertEquals(Set.of(LoginTest.NUMBER, ContactsTest.ANNA, ContactsTest.BERT), new HashSet<>(group.members()));

    phone.press("Bearbeiten").until(AddOrEditGroupActivity.class);
    // The search narrows the list to the third contact. Clearing it brings the other rows back, so
    // BERT's row can be tapped again to take him out.
    phone.type(R.id.groupName, "Bergwandern").type(R.id.searchBox, "carl");
    pick(phone, "Carl Rot").type(R.id.searchBox, "");
    pick(phone, "Bert Kahn").press("Speichern");
    phone.until(ConversationActivity.class);
    phone.until("changed", 20, () -> phone.shows("Bergwandern") && phone.shows("Du hast Carl Rot hinzugefügt")
        && phone.shows("Du hast Bert Kahn entfernt"));
    phone.until("changed on the server", 20, () -> group.name.equals("Bergwandern")
        && new HashSet<>(group.members()).equals(Set.of(LoginTest.NUMBER, ContactsTest.ANNA, CARL)));
    showsGroup(phone, "Bergwandern (3) Anna Berg, Carl Rot");

    // These calls act as ANNA, which tests that another member's changes reach the phone.
    server.addMember(ContactsTest.ANNA, group.id, ContactsTest.BERT);
    server.renameGroup(ContactsTest.ANNA, group.id, "Gipfel");
    phone.until("Anna's change", 20, () -> phone.shows("Anna Berg hat Bert Kahn hinzugefügt") && phone.shows("Gipfel"));
    showsGroup(phone, "Gipfel (4) Anna Berg, Bert Kahn, Carl Rot");
    // Leaving as CARL drops the count from 4 to 3.
    server.leaveGroup(CARL, group.id);
    phone.until("Carl's leave", 20, () -> phone.shows("Carl Rot hat die Gruppe verlassen"));
    showsGroup(phone, "Gipfel (3) Anna Berg, Bert Kahn");

    phone.press("Bearbeiten").until(AddOrEditGroupActivity.class);
    // OK confirms the dialog that leaving brings up.
    phone.press("Gruppe verlassen").press("OK").until(ConversationActivity.class);
    // Both must hold: the row in the conversation, and no group left for the user on the server.
    phone.until("left", 20, () -> phone.shows("Du hast die Gruppe verlassen") && server.groups(LoginTest.NUMBER).isEmpty());

    // A group made by BERT with the user in it must reach the phone without any action there.
    server.createGroup(ContactsTest.BERT, "Skat", LoginTest.NUMBER, CARL);
    phone.back().until(MainActivity.class);
    phone.press("Kontakte").until("Bert's group", 20, () -> phone.shows("Skat"));
    phone.tapRow("Skat").until("its conversation", 20, () -> phone.shows("Bert Kahn hat die Gruppe erstellt"));
  }
}
