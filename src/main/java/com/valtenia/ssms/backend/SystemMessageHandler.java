/*
 * Receives backend events as Android messages on this handler's thread and routes each one to a
 * single listener object, calling only the callbacks of the listener interfaces that object
 * implements. The event type comes from msg.what, and the payload comes from arg1, arg2 or named
 * Bundle keys. Many events also raise one of three coarse notifications: conversation, contacts or
 * contact groups. Between MSG_BATCH_BEGIN and MSG_BATCH_END those coarse notifications are
 * collected in a set and replayed once each at the end, while per-item callbacks still fire at
 * once. Subclasses can hook in before and after every dispatched message.
 */
package com.valtenia.ssms.backend;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.ui.FragmentDetachedException;
import com.valtenia.ssms.utils.BulkUpdateHelper;
import com.valtenia.ssms.utils.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The no-argument Handler constructor binds to the Looper of the constructing thread, so this must
 * be created on a thread that has one; every handleMessage call, including all use of the batch
 * state below, then runs on that thread without locking.
 */
public class SystemMessageHandler extends Handler {
  private static final String TAG = SystemMessageHandler.class.getName();

  /**
   * Used only to give the bundle a class loader in the change-password failure case.
   */
  private Context mContext;
  /**
   * Typed as Object so one handler can serve any mix of the interfaces below; each case tests
   * instanceof before casting, so events the listener has no interface for are dropped without
   * error.
   */
  private Object listener;
  /**
   * True between MSG_BATCH_BEGIN and MSG_BATCH_END. Batches do not nest: a second BEGIN changes
   * nothing, and the first END closes the batch.
   */
  private boolean onBatch = false;
  /**
   * A set, so each coarse notification type is queued at most once per batch however many events
   * raised it; it never holds more than three entries.
   */
  private Set<Backend.SystemMessage> batchedMessages = new HashSet<Backend.SystemMessage>();

  public SystemMessageHandler(Context ctx, Object listener) {
    super();
    this.mContext = ctx;
    this.listener = listener;
  }

  @Override
  public void handleMessage(Message msg) {
    // A FragmentDetachedException thrown by any callback is swallowed below, which also skips
    // afterMessageProcessed for that message.
    try {
    // Maps the integer msg.what back to its enum constant, which the switch then runs on.
    Backend.SystemMessage m = Backend.SystemMessage.get(msg.what);
    Log.d(TAG, "Received Message, type: " + m.name() + " Listener: " + listener.toString());
    // Runs for every message, including batch markers and each message replayed at a batch end.
    beforeMessageProcessed(msg);
    Bundle bundle = msg.getData();
    switch (m) {
        case MSG_BATCH_BEGIN:
            onBatch = true;
            break;
        case MSG_BATCH_END:
            // The flag is cleared before replaying, so the re-entrant handleMessage calls below
            // deliver directly instead of adding to the set while it is being iterated.
            onBatch = false;
            // Each queued type is replayed as a fresh message through this method. For example, a
            // batch with five MSG_NEW_MESSAGE and two MSG_CONTACT_UPDATED leaves
            // {CONVERSATION_CHANGED, CONTACTS_CHANGED} here, so each coarse callback fires once.
            // Replay order follows HashSet iteration, not arrival order.
            for (Backend.SystemMessage batched : batchedMessages) {
                handleMessage(batched.obtain());
            }
            // Emptied only after the loop has finished, ready for the next batch.
            batchedMessages.clear();
            break;
        // These three cases are the replay targets: outside a batch they deliver at once, and
        // inside one they queue themselves again.
        case MSG_CONVERSATION_CHANGED:
            onConversationChanged();
            break;
        case MSG_CONTACTS_CHANGED:
            onContactsChanged();
            break;
        case MSG_CONTACT_GROUPS_CHANGED:
            onContactGroupChanged();
            break;
        case MSG_LOCATION_FOUND:
            // The location is read as a Serializable under the key "location" and cast to
            // LocationAttachment.
            if (listener instanceof LocationListener) {
                ((LocationListener) listener).onLocationFound(
                        (LocationAttachment) bundle.getSerializable("location"));
            }
            break;
        case MSG_LOCATION_PROVIDER_UNAVAILABLE:
            if (listener instanceof LocationListener) {
                ((LocationListener) listener).onProvidersUnavailable();
            }
            break;
        case MSG_BACKEND_READY:
            if (listener instanceof BackendListener) {
                ((BackendListener) listener).onBackendReady(
                        bundle.getBoolean("contactsCacheReady"),
                        bundle.getBoolean("conversationCacheReady"));
            }
            break;
        // arg1 carries the message id. The specific callback fires at once, while the coarse
        // conversation notification follows the batch rules.
        case MSG_NEW_MESSAGE:
            if (listener instanceof MessageListener) {
                ((MessageListener) listener).onNewMessage(msg.arg1);
            }
            onConversationChanged();
            break;
        case MSG_CHANGED_MESSAGE:
            if (listener instanceof MessageListener) {
                ((MessageListener) listener).onMessageChanged(msg.arg1);
            }
            onConversationChanged();
            break;
        case MSG_STATUS_CHANGED:
            // A true status also prompts a gateway SMS refresh for listeners of that interface; a
            // false status does not.
            boolean loggedIn = bundle.getBoolean("status");
            if (listener instanceof StatusListener) {
                ((StatusListener) listener).onStatusChanged(loggedIn);
            }
            if (loggedIn && listener instanceof GatewaySmsListener) {
                ((GatewaySmsListener) listener).onGatewaySmsUpdated();
            }
            break;
        case MSG_GATEWAY_SMS_UPDATE:
            if (listener instanceof GatewaySmsListener) {
                ((GatewaySmsListener) listener).onGatewaySmsUpdated();
            }
            break;
        case MSG_REGISTRATION_SUCCESS:
            if (listener instanceof RegistrationListener) {
                ((RegistrationListener) listener).onRegistrationSuccess();
            }
            break;
        case MSG_REGISTRATION_FAILURE:
            if (listener instanceof RegistrationListener) {
                ((RegistrationListener) listener).onRegistrationFailure();
            }
            break;
        case MSG_REGISTRATION_ABORT:
            if (listener instanceof RegistrationListener) {
                ((RegistrationListener) listener).onRegistrationAbort();
            }
            break;
        case MSG_INITIATE_PHONE_NUMBER_VERIFICATION_SUCCESS:
            if (listener instanceof InitiatePhoneNumberVerificationListener) {
                ((InitiatePhoneNumberVerificationListener) listener).onInitiatePhoneNumberVerificationSuccess();
            }
            break;
        case MSG_INITIATE_PHONE_NUMBER_VERIFICATION_FAILURE:
            if (listener instanceof InitiatePhoneNumberVerificationListener) {
                ((InitiatePhoneNumberVerificationListener) listener).onInitiatePhoneNumberVerificationFailure();
            }
            break;
        case MSG_INITIATE_PHONE_NUMBER_VERIFICATION_ABORT:
            if (listener instanceof InitiatePhoneNumberVerificationListener) {
                ((InitiatePhoneNumberVerificationListener) listener).onInitiatePhoneNumberVerificationAbort();
            }
            break;
        case MSG_COMPLETE_PHONE_NUMBER_VERIFICATION_SUCCESS:
            if (listener instanceof CompletePhoneNumberVerificationListener) {
                ((CompletePhoneNumberVerificationListener) listener).onCompletePhoneNumberVerificationSuccess();
            }
            break;
        case MSG_COMPLETE_PHONE_NUMBER_VERIFICATION_FAILURE:
            if (listener instanceof CompletePhoneNumberVerificationListener) {
                ((CompletePhoneNumberVerificationListener) listener).onCompletePhoneNumberVerificationFailure();
            }
            break;
        case MSG_COMPLETE_PHONE_NUMBER_VERIFICATION_ABORT:
            if (listener instanceof CompletePhoneNumberVerificationListener) {
                ((CompletePhoneNumberVerificationListener) listener).onCompletePhoneNumberVerificationAbort();
            }
            break;
        case MSG_NEW_CONTACT:
            // arg1 is a contact id resolved through the backend. If no contact is found the
            // per-contact callback is skipped, but the coarse contacts notification is still
            // raised.
            SingleContactRef contactRef = getSingleContactRef(msg.arg1);
            if (contactRef != null && listener instanceof ContactListener) {
                ((ContactListener) listener).onNewContact(contactRef);
            }
            onContactsChanged();
            break;
        case MSG_CONTACT_UPDATED:
            contactRef = getSingleContactRef(msg.arg1);
            if (contactRef != null && listener instanceof ContactListener) {
                ((ContactListener) listener).onContactUpdated(contactRef);
            }
            onContactsChanged();
            break;
        case MSG_CONTACT_PRESENCE_UPDATED:
            // Unlike the new and updated cases, the reference is passed on without a null check,
            // so the listener can receive null when the id has no contact.
            contactRef = getSingleContactRef(msg.arg1);
            if (listener instanceof ContactListener) {
                ((ContactListener) listener).onContactPresenceUpdated(contactRef);
            }
            onContactsChanged();
            break;
        case MSG_CONTACT_REFRESH:
            // The bundle holds the constant's name under "reason"; Enum.valueOf throws if the name
            // is absent or unknown, and that exception is not caught here.
            Backend.ContactsRefreshReason reason =
                    Backend.ContactsRefreshReason.valueOf(bundle.getString("reason"));
            if (listener instanceof ContactListener) {
                ((ContactListener) listener).onContactsRefresh(reason);
            }
            onContactsChanged();
            break;
        case MSG_NEW_GROUP:
            // Group events build a ChatContactRef straight from the group id in arg1, with no
            // backend lookup.
            if (listener instanceof ContactGroupListener) {
                ((ContactGroupListener) listener).onNewContactGroup(
                        new ChatContactRef(msg.arg1));
            }
            onContactGroupChanged();
            break;
        case MSG_GROUP_UPDATED:
            if (listener instanceof ContactGroupListener) {
                ((ContactGroupListener) listener).onContactGroupUpdated(
                        new ChatContactRef(msg.arg1));
            }
            onContactGroupChanged();
            break;
        // The braces scope the local g. arg1 is the group id and arg2 the member's contact id,
        // whose reference may be null, as in the presence case.
        case MSG_GROUP_NEW_MEMBER: {
            contactRef = getSingleContactRef(msg.arg2);
            if (listener instanceof ContactGroupListener) {
                ChatContactRef g = new ChatContactRef(msg.arg1);
                ((ContactGroupListener) listener).onNewGroupMember(g, contactRef);
            }
            onContactGroupChanged();
            break;
        }
        case MSG_GROUP_MEMBER_UPDATED: {
            contactRef = getSingleContactRef(msg.arg2);
            if (listener instanceof ContactGroupListener) {
                ChatContactRef g = new ChatContactRef(msg.arg1);
                ((ContactGroupListener) listener).onGroupMemberUpdated(g, contactRef);
            }
            onContactGroupChanged();
            break;
        }
        case MSG_LOGIN_SUCCESS:
            if (listener instanceof LoginListener) {
                ((LoginListener) listener).onLoginSuccess();
            }
            break;
        case MSG_LOGIN_FAILURE:
            if (listener instanceof LoginListener) {
                ((LoginListener) listener).onLoginFailure();
            }
            break;
        case MSG_LOGIN_ABORT:
            if (listener instanceof LoginListener) {
                ((LoginListener) listener).onLoginAbort();
            }
            break;
        case MSG_LOGOUT_SUCCESS:
            if (listener instanceof LogoutListener) {
                ((LogoutListener) listener).onLogoutSuccess();
            }
            break;
        case MSG_LOGOUT_FAILURE:
            if (listener instanceof LogoutListener) {
                ((LogoutListener) listener).onLogoutFailure();
            }
            break;
        case MSG_LOGOUT_ABORT:
            if (listener instanceof LogoutListener) {
                ((LogoutListener) listener).onLogoutAbort();
            }
            break;
        case MSG_DELETE_ACCOUNT_SUCCESS:
            if (listener instanceof DeleteAccountListener) {
                ((DeleteAccountListener) listener).onDeleteAccountSuccess();
            }
            break;
        case MSG_DELETE_ACCOUNT_FAILURE:
            if (listener instanceof DeleteAccountListener) {
                ((DeleteAccountListener) listener).onDeleteAccountFailure(bundle.getBoolean("wrongPassword?"));
            }
            break;
        case MSG_DELETE_ACCOUNT_ABORT:
            if (listener instanceof DeleteAccountListener) {
                ((DeleteAccountListener) listener).onDeleteAccountAbort();
            }
            break;
        case MSG_OBLITERATE_COMPLETE:
            // These three authentication events share one interface, which extends AsyncListener.
            if (listener instanceof AuthenticationListener) {
                ((AuthenticationListener) listener).onObliterateComplete();
            }
            break;
        case MSG_OBLITERATING:
            if (listener instanceof AuthenticationListener) {
                ((AuthenticationListener) listener).onObliterating();
            }
            break;
        case MSG_AUTHENTICATION_ERROR:
            if (listener instanceof AuthenticationListener) {
                ((AuthenticationListener) listener).onAuthenticationError();
            }
            break;
        case MSG_CHANGE_PASSWORD_SUCCESS:
            if (listener instanceof ChangePasswordListener) {
                ((ChangePasswordListener) listener).onChangePasswordSuccess();
            }
            break;
        case MSG_CHANGE_PASSWORD_FAILURE:
            // Sets the app's class loader on the bundle before it is read in this case.
            bundle.setClassLoader(mContext.getClassLoader());
            if (listener instanceof ChangePasswordListener) {
                ((ChangePasswordListener) listener).onChangePasswordFailure(bundle.getBoolean("wrongPassword?"));
            }
            break;
        case MSG_CHANGE_PASSWORD_ABORT:
            if (listener instanceof ChangePasswordListener) {
                ((ChangePasswordListener) listener).onChangePasswordAbort();
            }
            break;
        case MSG_PURCHASE_INITIATED:
            if (listener instanceof PurchaseListener) {
                ((PurchaseListener) listener).onPurchaseInitiated(bundle.getString("payload"));
            }
            break;
        case MSG_CONSUME_SUCCESS:
            if (listener instanceof ConsumeListener) {
                ((ConsumeListener) listener).onConsumeSuccess();
            }
            break;
        case MSG_CONSUME_FAIL:
            if (listener instanceof ConsumeListener) {
                ((ConsumeListener) listener).onConsumeFailure();
            }
            break;
        case MSG_VOUCHER_REDEEM_SUCCESS:
            if (listener instanceof VoucherRedeemListener) {
                ((VoucherRedeemListener) listener).onVoucherRedeemSuccess();
              }
            break;
        case MSG_VOUCHER_REDEEM_ABORT:
            if (listener instanceof VoucherRedeemListener) {
                ((VoucherRedeemListener) listener).onVoucherRedeemAbort();
              }
            break;
        case MSG_VOUCHER_REDEEM_FAILURE:
            // Bundle.getString yields null for an absent key, so either string may reach the
            // listener as null.
            if (listener instanceof VoucherRedeemListener) {
                ((VoucherRedeemListener) listener).onVoucherRedeemFailure(
                        bundle.getString("reason"), bundle.getString("campaign"));
            }
            break;
        case MSG_VERIFICATION_SMS_RECEIVED:
            if (listener instanceof VerificationSmsListener) {
                ((VerificationSmsListener) listener).onVerificationSmsReceived(bundle.getString("code"));
              }
            break;
        case MSG_PROTOCOL_INCOMPATIBLE_RESPONSE:
            // Unlike MSG_PROTOCOL_INCOMPATIBLE, this goes to AsyncListener, which eleven of the
            // interfaces below extend, so a listener waiting on any of those operations receives
            // it.
            onProtocolIncompatibleError(listener, bundle);
            break;
        case MSG_PROTOCOL_INCOMPATIBLE:
            if (listener instanceof ProtocolIncompatibleListener) {
                String text = bundle.getString("msg");
                String uri = bundle.getString("uri");
                ((ProtocolIncompatibleListener) listener).onProtocolIncompatibleNotification(
                        text, uri);
            }
            break;
        case MSG_SUCCESSOR_READY:
            if (listener instanceof SuccessorListener) {
                // The presence of the "successor" key, not its value, decides success; without it
                // the listener is told the operation was cancelled.
                if (bundle.containsKey("successor")) {
                    ((SuccessorListener) listener).onSuccessorSuccess(
                            new SingleContactRef(bundle.getInt("successor")));
                } else {
                    ((SuccessorListener) listener).onSuccessorCancelled();
                }
            }
            break;
        case MSG_VERSION_NEWS:
              if (listener instanceof VersionNewsListener) {
                  ((VersionNewsListener) listener).onVersionNews();
              }
              break;
        case MSG_HANDLE_RESYNC:
            if (listener instanceof HandleResyncListener) {
                ((HandleResyncListener) listener).handleResync();
            }
            break;
      default:
          // Handler's own handleMessage does nothing, so types not listed above are ignored.
          super.handleMessage(msg);
      }
    // Reached only when dispatch finished without a FragmentDetachedException.
    afterMessageProcessed(msg);
    } catch (FragmentDetachedException e) {
      // ignore
    }
  }

  /**
   * The body forwards the coarse conversation notification when the listener implements
   * ConversationChangeListener. It returns null because the helper is typed with Void. It is
   * reached only through execute in onConversationChanged.
   */
  private BulkUpdateHelper.SimpleBulkUpdateHelper conversationUpdater = new BulkUpdateHelper.SimpleBulkUpdateHelper<Void>() {
        @Override
        protected Void update() {
            if (listener instanceof ConversationChangeListener) {
                ((ConversationChangeListener) listener).onConversationChanged();
            }
            return null;
        }
    };

    /**
     * Same pattern as conversationUpdater, for the contacts notification.
     */
    private BulkUpdateHelper.SimpleBulkUpdateHelper contactsUpdater = new BulkUpdateHelper.SimpleBulkUpdateHelper<Void>() {
        @Override
        protected Void update() {
            if (listener instanceof ContactsChangedListener) {
                ((ContactsChangedListener) listener).onContactsChanged();
            }
            return null;
        }
    };

    /**
     * Same pattern, for the contact-groups notification.
     */
    private BulkUpdateHelper.SimpleBulkUpdateHelper contactGroupsUpdater = new BulkUpdateHelper.SimpleBulkUpdateHelper<Void>() {
        @Override
        protected Void update() {
            if (listener instanceof ContactGroupChangedListener) {
                ((ContactGroupChangedListener) listener).onContactGroupChanged();
            }
            return null;
        }
    };

  /**
   * Shared by the direct conversation event and the new and changed message cases. Inside a batch
   * it only records the type for replay at MSG_BATCH_END.
   */
  private void onConversationChanged() {
      if (onBatch) {
          batchedMessages.add(Backend.SystemMessage.MSG_CONVERSATION_CHANGED);
      } else {
          conversationUpdater.execute(null);
      }
  }

  /**
   * Called by the four contact events and the direct contacts event, with the same batch rule.
   */
  private void onContactsChanged() {
      if (onBatch) {
          batchedMessages.add(Backend.SystemMessage.MSG_CONTACTS_CHANGED);
      } else {
          contactsUpdater.execute(null);
      }
  }

  /**
   * Called by the four group events and the direct group event, with the same batch rule.
   */
  private void onContactGroupChanged() {
      if (onBatch) {
          batchedMessages.add(Backend.SystemMessage.MSG_CONTACT_GROUPS_CHANGED);
      } else {
          contactGroupsUpdater.execute(null);
      }
  }

  // Can be overridden by subclasses; does nothing by default
  public void beforeMessageProcessed(Message m) {
  }

  // Can be overridden by subclasses; does nothing by default
  public void afterMessageProcessed(Message m) {
  }

  /**
   * Reads the same "msg" and "uri" keys as MSG_PROTOCOL_INCOMPATIBLE but targets AsyncListener;
   * missing keys arrive as null strings.
   */
  private void onProtocolIncompatibleError(Object listener, Bundle bundle) {
    if (listener instanceof AsyncListener) {
        String text = bundle.getString("msg");
        String uri = bundle.getString("uri");
        ((AsyncListener) listener).onProtocolIncompatibleError(
                text, uri);
    }
  }

  /**
   * Looks up the contact in Backend by id and unwraps its reference. It returns null when no
   * contact has that id, and each caller treats that case differently.
   */
  private SingleContactRef getSingleContactRef(int id) {
      Contact c = Backend.getContactById(id);
      return c == null ? null : c.contactRef;
  }

  // Interfaces

  public interface BackendListener {
      /**
       * Both flags are read from the bundle, and Bundle.getBoolean gives false when a key is
       * absent.
       */
      void onBackendReady(boolean contactsCacheReady, boolean conversationCacheReady);
  }

  /**
   * Ids are the message ids from arg1; each callback is followed by a coarse conversation
   * notification.
   */
  public interface MessageListener {
      void onNewMessage(int id);
      void onMessageChanged(int id);
  }

  public interface ConversationChangeListener {
      void onConversationChanged();
  }

  public interface ContactsChangedListener {
      void onContactsChanged();
  }

  public interface ContactGroupChangedListener {
      void onContactGroupChanged();
  }

  public interface LocationListener {
      void onLocationFound(LocationAttachment l);
      void onProvidersUnavailable();
  }

  public interface ProtocolIncompatibleListener {
    void onProtocolIncompatibleNotification(String msg, String uri);
  }

  /**
   * Presence updates can deliver a null reference; new-contact and updated-contact callbacks never
   * do.
   */
  public interface ContactListener {
      void onNewContact(SingleContactRef contactRef);
      void onContactUpdated(SingleContactRef contactRef);
      void onContactPresenceUpdated(SingleContactRef contactRef);
      void onContactsRefresh(Backend.ContactsRefreshReason reason);
  }

  public interface StatusListener {
      void onStatusChanged(boolean loggedIn);
  }

  public interface GatewaySmsListener {
      void onGatewaySmsUpdated();
  }

  /**
   * Base of eleven operation listeners, each of which therefore receives
   * MSG_PROTOCOL_INCOMPATIBLE_RESPONSE.
   */
  public interface AsyncListener {
    void onProtocolIncompatibleError(String msg, String uri);
  }

  public interface RegistrationListener extends AsyncListener {
      void onRegistrationSuccess();
      void onRegistrationFailure();
      void onRegistrationAbort();
  }

  public interface InitiatePhoneNumberVerificationListener extends AsyncListener {
      void onInitiatePhoneNumberVerificationSuccess();
      void onInitiatePhoneNumberVerificationFailure();
      void onInitiatePhoneNumberVerificationAbort();
  }

  public interface CompletePhoneNumberVerificationListener extends AsyncListener {
      void onCompletePhoneNumberVerificationSuccess();
      void onCompletePhoneNumberVerificationFailure();
      void onCompletePhoneNumberVerificationAbort();
  }

  public interface LoginListener extends AsyncListener {
      void onLoginSuccess();
      void onLoginFailure();
      void onLoginAbort();
  }

  public interface LogoutListener extends AsyncListener {
      void onLogoutSuccess();
      void onLogoutFailure();
      void onLogoutAbort();
  }

  public interface DeleteAccountListener extends AsyncListener {
      void onDeleteAccountSuccess();
      void onDeleteAccountFailure(boolean wrongPassword);
      void onDeleteAccountAbort();
  }

  public interface AuthenticationListener extends AsyncListener {
      void onObliterateComplete();
      void onObliterating();
      void onAuthenticationError();
  }

  public interface ChangePasswordListener extends AsyncListener {
      void onChangePasswordSuccess();
      void onChangePasswordFailure(boolean wrongPassword);
      void onChangePasswordAbort();
  }

  /**
   * The member argument may be null when its contact id has no backend contact.
   */
  public interface ContactGroupListener {
      void onNewContactGroup(ChatContactRef g);
      void onContactGroupUpdated(ChatContactRef g);
      void onNewGroupMember(ChatContactRef g, SingleContactRef member);
      void onGroupMemberUpdated(ChatContactRef g, SingleContactRef member);
  }

  public interface PurchaseListener extends AsyncListener {
      void onPurchaseInitiated(String payload);
  }

  public interface ConsumeListener extends AsyncListener {
      void onConsumeSuccess();
      void onConsumeFailure();
  }

  public interface VoucherRedeemListener extends AsyncListener {
      void onVoucherRedeemSuccess();
      void onVoucherRedeemAbort();
      void onVoucherRedeemFailure(String reason, String campaign);
  }

  public interface VerificationSmsListener {
      void onVerificationSmsReceived(String code);
  }

  public interface SuccessorListener {
      void onSuccessorSuccess(SingleContactRef contactRef);
      void onSuccessorCancelled();
  }

  public interface VersionNewsListener {
       void onVersionNews();
  }

  public interface HandleResyncListener {
      void handleResync();
  }
}
