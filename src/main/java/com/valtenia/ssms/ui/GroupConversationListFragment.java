/*
 * Shows the message thread of one group chat, with input controls that depend on whether the group
 * is active. Setup happens in onCacheReady. That reads the "contactRef" intent extra, caches the
 * group's active flag, and fills the header, adapter and send icon. Group events from the system
 * message handler refresh the title and member count, but only when they concern this fragment's
 * group. Drafts and outgoing messages are keyed by the same contactRef.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.MessageAttachment;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Notificator;
import com.valtenia.ssms.utils.UIUtils;
import com.valtenia.ssms.utils.Utils;

public class GroupConversationListFragment extends AbstractConversationListFragment
    implements SystemMessageHandler.ContactGroupListener, SystemMessageHandler.ConversationChangeListener {

  private static final String TAG = GroupConversationListFragment.class.getName();
  /**
   * Snapshot of group.isActive() taken in onCacheReady. When false, input, attach, send and emoji
   * controls are disabled. Later group updates only refresh name and size, not this flag.
   */
  private boolean active;
  /**
   * Null until onCacheReady runs. Events arriving earlier match nothing, because equals(null) is
   * false.
   */
  private ChatContactRef contactRef;

  public GroupConversationListFragment() {
    active = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.group_conversation_listfragment, container, false);
  }

  @Override
  public void onCacheReady(Activity activity) {
    Log.d(TAG, "onCacheReady");
    contactRef = activity.getIntent().getParcelableExtra("contactRef");
    ChatContactGroup group = contactRef.getContactGroup();
    this.active = group.isActive();
    this.setupHeader(group);
    ConversationAdapter.setAdapter(this, activity, contactRef);
    ImageView sendBtn = (ImageView) findViewById(R.id.send_btn);
    // Group chats always use the SAY_HEY delivery icon; updateSendBtnIcon and canSend use the same
    // delivery type.
    sendBtn.setImageResource(Message.MessageDelivery.SAY_HEY.imageResource);
  }

  @Override
  public void onConversationChanged() {
    Log.d(TAG, "conversation changed");
    refresh();
  }

  @Override
  public void onNewContactGroup(ChatContactRef contactGroupRef) {
  }

  @Override
  public void onContactGroupUpdated(ChatContactRef contactGroupRef) {
    if (contactGroupRef.equals(contactRef)) {
      updateGroupData();
    }
  }

  @Override
  public void onNewGroupMember(ChatContactRef contactGroupRef, SingleContactRef memberRef) {
    if (contactGroupRef.equals(contactRef)) {
      updateGroupData();
    }
  }

  @Override
  public void onGroupMemberUpdated(ChatContactRef contactGroupRef, SingleContactRef memberRef) {
    if (contactGroupRef.equals(contactRef)) {
      updateGroupData();
    }
  }

  @Override
  protected void onMessageSent(Message.MessageDelivery md, Activity a, boolean success) {
    super.onMessageSent(md, a, success);
    // Failed group sends get a retry prompt after the base handling.
    if (!success) Notificator.genericTryAgainError(a);
  }

  @Override
  protected boolean saveDraft(String lastDraft, String currentMessage) {
    boolean saved = false;
    // Returns false when the backend is not ready, so nothing is written in that case.
    if (isBackendReady()) {
      Backend.saveDraft(contactRef, currentMessage);
      saved = true;
    }
    return saved;
  }

  @Override
  protected String getDraft() {
    return Backend.getDraft(contactRef);
  }

  @Override
  protected void send(String message) {
    // An empty text with no attachment is replaced by the configured default message rather than
    // being dropped.
    if (Utils.isEmpty(message) && getAttachment() == null)
      message = getSettings().getDefaultMessage();

    ChatContactGroup group = contactRef.getContactGroup();
    // Copied into a final local so the anonymous task can use it on its background thread without
    // touching contactRef.
    final int groupId = group.getId();

    // send message backend
    new SendSSMSMessageTask(message) {
      @Override
      protected void sendMessage(String msg, LocationAttachment loc) {
        Backend.sendGroupMessage(msg, groupId, loc);
      }

      @Override
      protected void sendMessage(String msg) {
        Backend.sendGroupMessage(msg, groupId);
      }
    }.launch(getActivity().getApplicationContext(), new MessageAttachment[]{getAttachment()});
  }

  @Override
  protected boolean canSend(String msg) {
    // Length is measured against the SAY_HEY delivery limits. An overlong message shows a hint and
    // is not sent.
    boolean valid = Backend.getMessageLength(Message.MessageDelivery.SAY_HEY, msg).valid;
    if (!valid) {
      Notificator.messageTooLong(getActivity());
    }
    return valid;
  }

  @Override
  protected void setupAttachButton(final ImageView btn) {
    if (active) super.setupAttachButton(btn);
    else {
      UIUtils.disable(btn);
    }
  }

  @Override
  protected void setupSendButton(final ImageView btn) {
    // For an inactive group, the base setup is skipped, so the send button gets no handler;
    // updateSendBtnIcon also disables it.
    if (active) super.setupSendButton(btn);
  }

  @Override
  protected void updateSendBtnIcon() {
    ImageView btn = (ImageView) findViewById(R.id.send_btn);
    this.updateSendBtnIcon(btn, Message.MessageDelivery.SAY_HEY);
  }

  @Override
  protected void updateSendBtnIcon(ImageView btn, Message.MessageDelivery md) {
    // Disabling happens before the base call, so the base icon logic runs on an already disabled
    // button.
    if (!active) UIUtils.disable(btn);
    super.updateSendBtnIcon(btn, md);
  }


  @Override
  protected void setupEmojiKeyboard(final ImageView btn) {
    if (active) super.setupEmojiKeyboard(btn);
    else {
      hideEmojiKeyboard();
      UIUtils.disable(btn);
    }
  }

  private void setupHeader(ChatContactGroup group) {
    if (!active) {
      getMessageInput().setEnabled(false);
    }

    updateGroupData(group);

    findViewById(R.id.linearLayoutOverviewBtn).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Returns to the main screen and closes this one, so Back does not lead back into the
        // group.
        Navigator.redirectToMain(getActivity());
        getActivity().finish();
      }
    });

    findViewById(R.id.editGroup).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        contactRef.getContactGroup();
        Navigator.redirectToEditGroupActivity(getActivity(), contactRef);
      }
    });
  }

  private void updateGroupData() {
    this.updateGroupData(contactRef.getContactGroup());
  }

  /**
   * Writes the group name and its size, converted to text by concatenation, into the header.
   */
  private void updateGroupData(ChatContactGroup group) {
    ((TextView) findViewById(R.id.title)).setText(group.getName());
    ((TextView) findViewById(R.id.members_size)).setText("" + group.groupSize());
  }
}
