/*
 * Starts one native backend thread per process and exposes the native library's entry points as
 * static methods. start stores the data directory and event handler in static fields. It then
 * launches a thread that loads two native libraries and runs native main, and blocks until the
 * chickenReady latch is released; only then is running set. The other static native methods carry
 * requests into native code. Results come back through callback objects passed as arguments or
 * through the stored EventHandler.
 */
package com.valtenia.ssms.backend;

import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.MessageLength;
import com.valtenia.ssms.domain.News;
import com.valtenia.ssms.utils.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Wraps access to the backend as implemented in native code
 *
 * Encapsulates communication with the ssms backend.
 * Guarantees that there is only one actual backend in place per process. */
class NativeBackend implements Runnable {
  private static final String TAG = NativeBackend.class.getName();
  /**
   * Count of one, awaited by start. Once it reaches zero, every later await returns at once, and
   * nothing in this class resets it.
   */
  public static CountDownLatch chickenReady = new CountDownLatch(1);

  /**
   * Read and written only inside the synchronized start, so a second caller waits for the first
   * and then returns at once. Set only after the latch wait succeeds.
   */
  private static boolean running = false;

  public static synchronized void start(String dataDir, EventHandler eventHandler) {
    if (running)
      return;
    NativeBackend.dataDir = dataDir;
    NativeBackend.eventHandler = eventHandler;
    new Thread( new NativeBackend() ).start();
    try {
      // If the waiting thread is interrupted, start throws a RuntimeException and running stays
      // false, while the already-started backend thread keeps going.
      chickenReady.await();
    } catch (InterruptedException exn) {
      throw new RuntimeException(exn);
    }
    Log.d(TAG, "backend started");
    running = true;
  }

  public static boolean isRunning() {
    return running;
  }

  /**
   * Runs on the thread start creates. Both libraries are loaded, ssms-log first, before native
   * main is entered on this thread.
   */
  public void run() {
    System.loadLibrary("ssms-log");
    System.loadLibrary("ssms");
    main();
  }

  private native void main();

  // native methods
  public static EventHandler eventHandler;
  /**
   * Written by start before Thread.start, which makes both values visible to the new backend
   * thread.
   */
  public static String dataDir;

  /**
   * Calling any of these native methods before run has loaded the libraries throws
   * UnsatisfiedLinkError.
   */
  static native void suspend();
  static native void resume();

  static native void continueStartup();

  static native boolean isLoggedIn();
  static native boolean hasCredentials();

  static native void notificationTokenStore(String token);

  static native void reconnect();
  static native void cancelTransaction();
  static native void cancelAsyncOperation();
  static native boolean isContinuousContactSyncEnabled();
  static native void setContinuousContactSync(boolean enable);

  /**
   * Ints named contactId, groupId and seq are a contact id, a group id and a message seq.
   */
  static native void sendGroupMessage(String content, int groupId);
  /**
   * Direct messages take a delivery key and group messages do not. The location variants add
   * latitude and longitude as doubles.
   */
  static native void sendMessage(String content, int contactId, String deliveryKey);
  static native void sendMessageWithLocationAttachment(
          String content, int contactId, String deliveryKey, double latitude, double longitude);
  static native void sendGroupMessageWithLocationAttachment(
          String content, int groupId, double latitude, double longitude);
  static native void attachmentExport(int seq, String path);
  static native int[] getOverviewMessageSeqs();
  /**
   * Takes an array of message seqs and returns Message objects built by native code.
   */
  static native Message[] getOverviewMessages(int[] messageSeqs);
  static native void markMessageRead(int seq);
  static native void deleteMessage(int seq);
  static native void deleteConversation(int contactId);
  static native void deleteGroupConversation(int groupId);
  /**
   * Paging: getContacts takes (afterContactId, limit), the conversation seq methods take
   * (id, start, limit).
   */
  static native Contact[] getContacts(int afterContactId, int limit);
  static native int getContactsCount();
  static native Contact getContact(int contactId);
  static native int getContactId(String phoneNumber);
  static native boolean isContactOnline(int contactId);
  static native ChatContactGroup[] getChatContactGroups();
  static native ChatContactGroup getChatContactGroup(int groupId);
  static native int[] getGroupConversationMessageSeqs(int groupId, int start, int limit);
  static native int getGroupConversationMessagesCount(int groupId);
  static native int getGroupConversationUnreadCount(int groupId);
  static native int[] getConversationMessageSeqs(int contactId, int start, int limit);
  static native int getConversationMessagesCount(int contactId);
  static native int getConversationUnreadCount(int contactId);
  static native boolean conversationEmpty(int contactId);
  static native boolean conversationsEmpty();
  static native Message getMessage(int seq);
  static native Message[] getMessages(int contactSeq);
  /**
   * Takes a deliveryKey string of the same kind sendMessage takes, along with the text.
   */
  static native MessageLength getMessageLength(String deliveryKey, String text);
  static native String getDraft(int contactId);
  static native void saveDraft(int contactId, String text);
  static native String getGroupDraft(int groupId);
  static native void saveGroupDraft(int groupId, String text);
  static native UnreadData getUnreadMessages();
  static native String makeAttachmentPath();
  static native int createGroup(String name, List<Integer> contactIds);
  static native void leaveGroup(int groupId);
  static native void updateGroup(int groupId, String name, List<Integer> addedIds, List<Integer> removedIds);
  /**
   * Reports through RefreshContactCallback, whose onContactRefreshed receives an Integer
   * identifier. cancelRefreshContact is a separate entry point.
   */
  static native void refreshContact(int contactId, RefreshContactCallback callback);
  static native void cancelRefreshContact();
  static native void hideContact(int cid);
  static native void updateContact(int cid, String name);
  /**
   * Settings are read by name as a String or an int, with getIntSetting taking a default, but are
   * always written as a String value.
   */
  static native String getStringSetting(String name);
  static native void setSetting(String name, String value);
  static native int getIntSetting(String name, int defaultValue);
  static native int addContact(boolean local, String name, String number);
  static native void sendRecommendation(int contactId);
  static native void setDefaultDeliveryMethod(int contactId, String deliveryKey);
  static native String getDefaultDeliveryMethod(int contactId);
  static native void obliterate();
  static native boolean isObliterating();
  static native boolean sendFeedback(String text, int happy);
  static native boolean sendSupportMessage(String text);
  static native News getNews();
  static native boolean isRecommendationHintCollapsed();
  static native void setRecommendationHintCollapsed(boolean isCollapsed);
  static native String hideNews(int version);
  /**
   * The SMS id is a long here, the same type isSmsRead, smsExists and EventHandler.smsDeleted use.
   */
  static native void storeSms(
          long smsId, String externalIdHash, long dateSec, String statusKey,
          boolean normalized, String number, boolean sentByMe, String body);
  static native boolean pendingTransaction();
  static native boolean isTxPending();
  /**
   * initiatePurchase reports its data through onPurchaseInitiated. consumePurchase takes a
   * purchase split into sku, developer payload, JSON and signature.
   */
  static native void initiatePurchase(InitiatePurchaseCallback callback);
  static native void consumePurchase(String sku, String developerPayload, String purchaseJson, String signature, Callback callback);
  static native void redeemVoucher(String voucher, RedeemVoucherCallback callback);
  static native void sendSMSMessage(String text, int contactId, long smsTimeSec, String externalIdHash);
  static native void markSmsDelivered(int messageSeq, boolean success);
  static native String[] getExternalSMSIdsForContact(int contactId);
  static native String[] getExternalSMSIdsForGroup(int groupId);
  static native Integer[] getAllPendingSmsMessages();
  /**
   * Account calls report through callbacks. changePassword also returns a boolean directly.
   */
  static native void createAccount(String password, String phoneno, String name,
          String email, Callback callback);
  static native void logout(Callback callback);
  static native boolean changePassword(
          String currentPassword, String newPassword, String confirmation, ChangePasswordCallback callback);
  static native void deleteAccount(String password, DeleteAccountCallback callback);
  static native void createDevice(String password, String phoneno,
      Callback callback);
  static native String phonenoVerificationPhoneno();
  static native void initiatePhoneNumberVerification(String phone, Callback callback);
  static native void completePhoneNumberVerification(String code, Callback callback);

  static native boolean isSmsRead(long id);
  static native boolean smsExists(long id);

  /**
   * A shared success, failure and abort outcome for calls with no extra result. Protocol
   * incompatibility comes from BaseCallback.
   */
  public static interface Callback extends BaseCallback {
    public void onSuccess();
    public void onFailure();
    public void onAbort();
  }

  /**
   * Every callback interface here extends this, so any callback-taking call can report an
   * incompatible protocol with a message and a URI.
   */
  public static interface BaseCallback {
    public void onProtocolIncompatible(String msg, String uri);
  }

  /**
   * Failure carries a flag marking a wrong password.
   */
  public static interface ChangePasswordCallback extends BaseCallback {
    public void onChangePasswordSuccess();
    public void onChangePasswordFailure(boolean bogusPassword);
    public void onChangePasswordAbort();
  }

  public static interface DeleteAccountCallback extends BaseCallback {
    public void onDeleteAccountSuccess();
    public void onDeleteAccountFailure(boolean bogusPassword);
    public void onDeleteAccountAbort();
  }

  public static interface InitiatePurchaseCallback extends BaseCallback {
    public void onPurchaseInitiated(String data);
  }

  /**
   * Failure reports a code and a campaign string.
   */
  public static interface RedeemVoucherCallback extends BaseCallback {
    public void onSuccess();
    public void onFailure(String code, String campaign);
    public void onAbort();
  }

  public static interface RefreshContactCallback extends BaseCallback {
    public void onContactRefreshed(Integer identifier);
  }

  /**
   * Receives events from native code through the handler stored by start. Int arguments identify
   * messages, contacts and groups by seq.
   */
  public static interface EventHandler {
    public void onVersionNews();
    public void onBatchBegin();
    public void onBatchEnd();
    public void onIdle();
    public void gatewaySmsUpdate();
    public void smsDeleted(long id);

    public void statusChanged(boolean connected);

    public void newMessage(int seq);
    public void messageChanged(int seq);

    public void contactUpdated(int seq);
    public void contactStatusChanged(int seq);
    public void newContact(int seq);

    public void groupUpdated(int seq);
    /**
     * Member events carry both the group seq and the member seq.
     */
    public void groupMemberUpdated(int groupSeq, int memberSeq);
    public void newGroup(int seq);
    public void newGroupMember(int groupSeq, int memberSeq);

    public void authenticationFailure();

    public void protocolIncompatible(String msg, String uri);

    public void obliterateComplete();

    public void handleResync();

    /**
     * Gets two contact seqs: the existing one first, then the obsolete one.
     */
    public void contactMerged(int existingSeq, int obsoleteSeq);
  }
}
