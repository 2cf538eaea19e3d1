/*
 * Runs the app's messaging back end as an Android service and exposes it through static methods
 * that the rest of the app calls without binding. Events from the native layer, from request
 * callbacks, from the contacts observer and from the location and network receivers are all turned
 * into SystemMessage-tagged Messages and posted through onEvent. They go to a single handler that
 * keeps the system SMS store and notifications in step and then copies each message out to every
 * registered Client. Startup is staged: onCreate sets the static service reference and builds the
 * cache and handler, then starts the native layer. The native layer's obliterate-complete event
 * either ends a wipe or, when no wipe is running, completes startup in onObliterateComplete. Most
 * static methods dereference the static service or cache fields, so they need the service to have
 * been created first.
 */
package com.valtenia.ssms.backend;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.android.vending.billing.util.Purchase;
import com.valtenia.ssms.R;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.domain.ImageAttachment;
import com.valtenia.ssms.domain.LocationAttachment;
import com.valtenia.ssms.domain.MessageLength;
import com.valtenia.ssms.domain.NameGroupedContacts;
import com.valtenia.ssms.domain.News;
import com.valtenia.ssms.domain.PhoneNumber;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.utils.HandlerCreator;
import com.valtenia.ssms.utils.HockeyCrashReporter;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Notificator;
import com.valtenia.ssms.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.valtenia.ssms.backend.Backend.SystemMessage.*;

public class Backend extends Service {

    private static final String TAG = Backend.class.getName();

    /**
     * Created when the class loads, so settings can be read and written before the service exists
     * and are shared by every caller in the process.
     */
    private static Settings settings;

    static {
        settings = new Settings();
    }

    /**
     * Stays null until onServiceStarted runs. Methods such as getContactById or search dereference
     * it without a check, while isCacheReady and registerClient test for null first.
     */
    private static SSMSCache mSSMSCache = null;
    /**
     * Becomes true only in onBackendReady, after startup has finished. stop and onDestroy set it
     * back to false. It decides whether start() launches the service or only resumes, and whether
     * enqueueSuspend does anything.
     */
    private static boolean started = false;
    /**
     * Ensures NativeBackend.start runs at most once per process, even if the service is destroyed
     * and created again.
     */
    private static boolean nativeBackendStarted = false;
    /**
     * Copy-on-write, so broadcast iterates a snapshot. A client may register or unregister during
     * a broadcast, even from inside its own onEvent, without disturbing the loop in progress.
     */
    private static final CopyOnWriteArrayList<Client> mClients = new CopyOnWriteArrayList<Client>();
    /**
     * The running instance, assigned in onCreate before anything else reads it. The handler built
     * in onServiceStarted and many static methods reach instance fields through it.
     */
    private static Backend service = null;
    /**
     * Holds messages posted through onEvent while handlerCreator is still null. onBackendReady
     * replays them into the handler.
     */
    private static CopyOnWriteArrayList<Message> pendingMessagesQueue = new CopyOnWriteArrayList<Message>();
    private static SuspendTask suspendTask = new SuspendTask();
    /**
     * True from obliterate or from the native state read in onNativeBackendStarted until
     * onObliterateComplete clears it. It decides whether that call ends a wipe or finishes
     * startup.
     */
    private static boolean obliterating = false;
    /**
     * A null value is how onEvent tells that the handler does not exist yet and queues the message
     * instead of sending it.
     */
    private static HandlerCreator handlerCreator = null;
    /**
     * Kept in a field so onDestroy can unregister the observer that onBackendReady registers.
     */
    private static ContentObserver contactsObserver = null;

    /**
     * This field and the other startup-only fields below are assigned only in the startup branch
     * of onObliterateComplete, so they are null until then. That is why onDestroy and
     * setSMSIntegrationEnabled check them for null.
     */
    private InventoryMonitor inventoryMonitor;
    private SSMSLocator locator;
    private BroadcastReceiver screenOffReceiver = null;
    private BroadcastReceiver networkStateReceiver = null;
    private RelocateAttachmentTask relocateAttachmentTask;

    private SMSBackend smsBackend;

    private SyncContactsTask syncContactsTask;
    /**
     * Holds the new-message notification state. afterMessageProcessed routes dismissals with id 1
     * here and every other id to permanentErrorNotification.
     */
    private NewMessageNotification newMessageNotification = new NewMessageNotification();
    private PermanentErrorNotification permanentErrorNotification = new PermanentErrorNotification();

    /**
     * Each call receives its own copy of the message, made in broadcast. The call runs on whatever
     * thread broadcast runs on: the handler for processed events, or the startup worker thread for
     * the later readiness messages.
     */
    public interface Client {
        void onEvent(Message m);
    }

    /**
     * Each constant's ordinal travels as Message.what, and get turns it back into a constant. Both
     * directions use this same enum inside one process, so constants can be added anywhere as long
     * as senders and readers both go through obtain and get.
     */
    public enum SystemMessage {
        MSG_BATCH_BEGIN,
        MSG_BATCH_END,
        MSG_CONVERSATION_CHANGED,
        MSG_CONTACTS_CHANGED,
        MSG_CONTACT_GROUPS_CHANGED,
        MSG_LOCATION_FOUND,
        MSG_LOCATION_PROVIDER_UNAVAILABLE,
        MSG_AUTHENTICATION_ERROR,
        MSG_BACKEND_READY,
        MSG_NEW_MESSAGE,
        MSG_SMS_RECEIVED,
        MSG_CHANGED_MESSAGE,
        MSG_SMS_DELETED,
        MSG_STATUS_CHANGED,
        MSG_GATEWAY_SMS_UPDATE,
        MSG_REGISTRATION_SUCCESS,
        MSG_REGISTRATION_FAILURE,
        MSG_REGISTRATION_ABORT,
        MSG_NEW_CONTACT,
        MSG_CONTACT_UPDATED,
        MSG_CONTACT_PRESENCE_UPDATED,
        MSG_CONTACT_REFRESH,
        MSG_CONTACT_MERGED,
        MSG_NEW_GROUP,
        MSG_GROUP_UPDATED,
        MSG_GROUP_NEW_MEMBER,
        MSG_GROUP_MEMBER_UPDATED,
        MSG_LOGIN_ABORT,
        MSG_LOGIN_FAILURE,
        MSG_LOGIN_SUCCESS,
        MSG_LOGOUT_SUCCESS,
        MSG_LOGOUT_FAILURE,
        MSG_LOGOUT_ABORT,
        MSG_DELETE_ACCOUNT_SUCCESS,
        MSG_DELETE_ACCOUNT_FAILURE,
        MSG_DELETE_ACCOUNT_ABORT,
        MSG_OBLITERATING,
        MSG_OBLITERATE_COMPLETE,
        MSG_CHANGE_PASSWORD_SUCCESS,
        MSG_CHANGE_PASSWORD_FAILURE,
        MSG_CHANGE_PASSWORD_ABORT,
        MSG_PURCHASE_INITIATED,
        MSG_READY_TO_CONSUME,
        MSG_CONSUME_SUCCESS,
        MSG_CONSUME_FAIL,
        MSG_VOUCHER_REDEEM_SUCCESS,
        MSG_VOUCHER_REDEEM_ABORT,
        MSG_VOUCHER_REDEEM_FAILURE,
        MSG_INITIATE_PHONE_NUMBER_VERIFICATION_SUCCESS,
        MSG_INITIATE_PHONE_NUMBER_VERIFICATION_FAILURE,
        MSG_INITIATE_PHONE_NUMBER_VERIFICATION_ABORT,
        MSG_COMPLETE_PHONE_NUMBER_VERIFICATION_SUCCESS,
        MSG_COMPLETE_PHONE_NUMBER_VERIFICATION_FAILURE,
        MSG_COMPLETE_PHONE_NUMBER_VERIFICATION_ABORT,
        MSG_VERSION_NEWS,
        MSG_HANDLE_RESYNC,
        MSG_PROTOCOL_INCOMPATIBLE,
        MSG_PROTOCOL_INCOMPATIBLE_RESPONSE,
        MSG_CONTACT_SYNC_FINISHED,
        MSG_VERIFICATION_SMS_RECEIVED,
        MSG_SUCCESSOR_READY,
        MSG_NOTIFICATION_DISMISSED;

        /**
         * Cached once because values() returns a fresh array on every call, and get is called for
         * every processed message.
         */
        private static SystemMessage[] ms = SystemMessage.values();

        /**
         * Builds a message with arg1 and arg2 both set to 0. Listeners that need an id use the int
         * overloads instead.
         */
        public Message obtain() {
            return obtain(0, 0);
        }

        public Message obtain(int arg1) {
            return obtain(arg1, 0);
        }

        /**
         * Carries its payload only in the Bundle. arg1 and arg2 stay 0.
         */
        public Message obtain(Bundle data) {
            Message m = obtain();
            m.setData(data);
            return m;
        }

        public Message obtain(int arg1, int arg2) {
            // Built with a null target. Handler.sendMessage in onEvent sets the target, while
            // broadcast hands clients copies and never sends them through a handler.
            return Message.obtain(null, this.ordinal(), arg1, arg2);
        }

        /**
         * Expects an ordinal produced by obtain. For example, Message.what equal to
         * MSG_NEW_MESSAGE.ordinal() maps back to MSG_NEW_MESSAGE.
         */
        public static SystemMessage get(int ordinal) {
            return ms[ordinal];
        }
    }


    /**
     * Travels as its name() string under the "reason" key of MSG_CONTACT_REFRESH and is read back
     * with valueOf.
     */
    public enum ContactsRefreshReason {
        PHONE_CONTACTS_CHANGE,
        /**
         * see com.valtenia.ssms.domain.Contact.Sort
         */
        SORT_CHANGE
    }

    public Backend() {
        super();
    }

    /**
     * Before startup finishes, it asks Android to start the service. A repeated startService on a
     * live service does not call onCreate again. Once startup is done, it only cancels any pending
     * suspend through resume.
     */
    public static synchronized void start(Context mContext) {
        if (!started)
            mContext.startService(new Intent(mContext, Backend.class));
        else
            resume();
    }

    /**
     * Runs inside onCreate with service already set. The cache and handlerCreator are built before
     * startNativeBackend, so native events that arrive after that point go straight to the handler
     * instead of the pending queue.
     */
    private static void onServiceStarted() {
        Log.d(TAG, "onServiceStarted");

        mSSMSCache = new SSMSCache(service);
        handlerCreator = new HandlerCreator() {
            @Override
            protected Handler createHandler() {
                // The handler shares the service and cache created just above. Its two overrides
                // add Android-side side effects around SystemMessageHandler's own handling of each
                // message.
                return new SystemMessageHandler(service, mSSMSCache) {
                    @Override
                    public void beforeMessageProcessed(Message m) {
                        // Only SMS-store side effects live in this hook. Everything else happens
                        // in afterMessageProcessed.
                        Bundle bundle = m.getData();
                        switch (SystemMessage.get(m.what)) {
                            case MSG_CHANGED_MESSAGE:
                                // Reads the message back from the native store by the sequence
                                // number carried in arg1.
                                com.valtenia.ssms.domain.Message msg = NativeBackend.getMessage(m.arg1);
                                // Copies the read state to the system SMS store only for messages
                                // linked to an SMS that are no longer unread. Messages that are
                                // still unread are left alone there.
                                if (msg != null && msg.hasSmsId() && !msg.isUnread()) {
                                    SMSBackend.markMessageRead(service, msg);
                                }
                                break;
                            case MSG_SMS_DELETED:
                                // The system SMS row id that the native smsDeleted callback put
                                // into the bundle.
                                long externalId = bundle.getLong("externalId");
                                SMSRepository.deleteSMS(service, externalId);
                        }
                    }

                    @Override
                    public void afterMessageProcessed(Message m) {
                        // Every message goes on to clients unless one case below clears this flag.
                        // Only MSG_OBLITERATE_COMPLETE can do that, through onObliterateComplete's
                        // return value.
                        boolean broadcast = true;

                        Bundle bundle = m.getData();
                        switch (SystemMessage.get(m.what)) {
                            case MSG_CHANGED_MESSAGE:
                                service.newMessageNotification.onChange(service);
                                break;
                            case MSG_OBLITERATE_COMPLETE:
                                // During startup this same event runs the rest of the startup
                                // sequence. In that case it returns false, so clients never see
                                // it.
                                broadcast = service.onObliterateComplete();
                                break;
                            case MSG_NEW_MESSAGE:
                                com.valtenia.ssms.domain.Message message = NativeBackend.getMessage(m.arg1);
                                // A null or encrypted message gets no notification, no SMS
                                // delivery and no attachment relocation.
                                if (message != null && !message.isEncrypted()) {
                                    service.newMessageNotification.onNewMessage(service, message);

                                    if (message.getSmsDeliver()) {
                                        // Hands messages flagged for SMS delivery to the sender by
                                        // their sequence number.
                                        SMSSender.deliver(message.getSeq());
                                    }
                                    // Does nothing until the cache reports ready, because
                                    // relocateAttachment checks isCacheReady.
                                    relocateAttachment(m.arg1);
                                }
                                break;
                            case MSG_NOTIFICATION_DISMISSED:
                                // Id 1 identifies the new-message notification. Any other id is
                                // treated as the permanent-error notification.
                                if (bundle.getInt("id") == 1) {
                                    service.newMessageNotification.onDismissed(service, bundle);
                                } else {
                                    service.permanentErrorNotification.onDismissed(service, bundle);
                                }
                                break;
                            case MSG_SMS_RECEIVED:
                                service.smsBackend.onSmsReceived(m.getData());
                                break;
                            case MSG_CONTACT_MERGED:
                                // A merge can change which contact owns existing SMS, so the
                                // system SMS store is synced again.
                                syncSms();
                                break;
                            case MSG_CONTACT_REFRESH:
                                String reasonS = bundle.getString("reason");
                                // A missing reason leaves reason null, and neither refresh type
                                // matches. A string that is not a constant name makes valueOf
                                // throw IllegalArgumentException.
                                ContactsRefreshReason reason = reasonS == null ? null
                                        : ContactsRefreshReason.valueOf(reasonS);
                                // Only changes in the phone's address book start a contact sync. A
                                // SORT_CHANGE refresh is just passed on to clients.
                                if (reason == ContactsRefreshReason.PHONE_CONTACTS_CHANGE) {
                                    syncContacts();
                                }
                                break;
                            case MSG_LOGOUT_SUCCESS:
                            case MSG_DELETE_ACCOUNT_SUCCESS:
                                // Both a successful logout and a successful account deletion wipe
                                // local data. The wipe later finishes with
                                // MSG_OBLITERATE_COMPLETE.
                                obliterate();
                                break;
                            case MSG_DELETE_ACCOUNT_FAILURE:
                                // The flag comes from the deleteAccount failure callback and picks
                                // which localized error text is shown.
                                boolean isWrongPassword =
                                        bundle.getBoolean("wrongPassword?");
                                String wrongPasswordError =
                                        service.getString(R.string.SSMSService_wrongPassword);
                                String tryAgainError =
                                        service.getString(R.string.SSMSService_accountDeletionFailure_tryAgain);
                                String msg = isWrongPassword ? wrongPasswordError : tryAgainError;
                                Notificator.bigToast(service, msg);
                                break;
                            case MSG_CONTACT_SYNC_FINISHED:
                                service.smsBackend.onContactSyncFinished();
                                break;
                            case MSG_READY_TO_CONSUME:
                                // The parcelable put under "purchase" by whoever posted
                                // MSG_READY_TO_CONSUME. consume reports the purchase to the native
                                // side.
                                consume((Purchase) bundle.getParcelable("purchase"));
                                break;
                        }

                        if (broadcast) {
                            // Copied because the original message belongs to the handler that is
                            // dispatching it. broadcast then makes one more copy for each client.
                            Backend.broadcast(Message.obtain(m));
                        }
                    }
                };
            }
        };

        // Native data lives under the app's private files directory.
        startNativeBackend(service.getFilesDir().getPath());
    }

    /**
     * Must only be called after onServiceStarted, since handlerCreator is null before then.
     */
    private static Handler handler() {
        return handlerCreator.handler();
    }

    /**
     * Called only from the startup branch of onObliterateComplete. The readiness messages go out
     * in three stages: nothing ready, conversations ready, then both ready. Clients can therefore
     * show conversations before contacts finish loading.
     */
    private static void onBackendReady() {
        started = true;

        sendBackendReady(false, false);

        // Cache syncing runs on its own thread, so readiness messages two and three are broadcast
        // from that thread and not from the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSSMSCache.syncConversations();
                sendBackendReady(false, true);
                mSSMSCache.syncContacts();
                sendBackendReady(true, true);
                // Runs after both cache syncs, so isCacheReady can pass and the contact sync task
                // actually starts.
                syncContacts();
            }
        }).start();


        // Replays every message that arrived before the handler existed, through onEvent, which
        // now sends to the handler.
        for (Message m : pendingMessagesQueue) {
            onEvent(m);
        }

        // Watches the whole contacts tree, descendants included. Every change is posted as a
        // PHONE_CONTACTS_CHANGE refresh, which afterMessageProcessed turns into syncContacts.
        service.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                contactsObserver = new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        Bundle bundle = new Bundle();
                        bundle.putString("reason",
                                ContactsRefreshReason.PHONE_CONTACTS_CHANGE.name());
                        onEvent(MSG_CONTACT_REFRESH.obtain(bundle));
                    }
                });
        // Startup ends by cancelling any suspend that was queued earlier.
        resume();
    }

    /**
     * Has no effect before startup completes, because started is still false.
     */
    public static void enqueueSuspend() {
        if (started) {
            suspendTask.enqueueSuspend();
        }
    }

    public static void resume() {
        suspendTask.resume();
    }

    /**
     * Brings the back end up, or cancels a suspend, then queues a new suspend at once if no app
     * screen is in the foreground. A background wake-up therefore runs only until the suspend task
     * acts.
     */
    public static void resumeFromBackground(Context mContext) {
        start(mContext);
        resume();
        if (Utils.isAppOnBackground(mContext)) {
            enqueueSuspend();
        }
    }

    /**
     * Clears started first, so a start() that follows launches the service again instead of only
     * resuming.
     */
    public static synchronized void stop(Context mContext) {
        started = false;
        mContext.stopService(new Intent(mContext, Backend.class));
    }

    public static synchronized void registerClient(Client client) {
        mClients.add(client);
        // Before startup finishes nothing is sent, since onBackendReady will broadcast readiness
        // itself. Afterwards the current cache state is sent right away. Note that broadcast
        // delivers it to every client, not only the new one.
        if (started) {
            if (mSSMSCache != null)
                sendBackendReady(mSSMSCache.isContactsCacheReady(), mSSMSCache.isConversationCacheReady());
            else
                sendBackendReady(false, false);
        }
    }

    public static void unregisterClient(Client client) {
        mClients.remove(client);
    }

    /**
     * Synchronized on the class, so a message cannot slip between the null check and the queue
     * while the handler is being created.
     */
    public static synchronized void onEvent(Message m) {
        if (handlerCreator != null) {
            handler().sendMessage(m);
        } else {
            pendingMessagesQueue.add(m);
        }
    }

    /**
     * Null-safe, so it is false both before the service exists and while the cache is still
     * filling.
     */
    public static boolean isCacheReady() {
        return mSSMSCache != null && mSSMSCache.isReady();
    }

    /**
     * Turning sync on starts one contact sync at once. That sync still needs isCacheReady,
     * otherwise nothing happens.
     */
    public static void setContinuousContactSync(boolean on) {
        getSettings().setContinuousContactSync(on);
        if (on) {
            syncContacts();
        }
    }

    /**
     * Requires startup to have finished, because locator is created in onObliterateComplete.
     * Results come back as MSG_LOCATION_FOUND or MSG_LOCATION_PROVIDER_UNAVAILABLE.
     */
    public static void requestLocation() {
        service.locator.requestLocation();
    }

    public static boolean isEmptyLocationProviders() {
        return service.locator.isEmptyProviders();
    }

    public static boolean isContinuousContactSyncEnabled() {
        return getSettings().isContinuousContactSyncEnabled();
    }

    public static void setSMSIntegrationEnabled(boolean enabled) {
        setSMSIntegrationEnabled(enabled, false);
    }

    /**
     * Forced calls apply the setting even when the stored value already matches.
     * onObliterateComplete uses this to push the stored value into a newly created SMSBackend.
     * Example: stored true, (true, false) does nothing, while (true, true) toggles integration on
     * again.
     */
    static void setSMSIntegrationEnabled(boolean enabled, boolean forced) {
        if (forced || getSettings().isSMSIntegrationEnabled(service) != enabled) {
            getSettings().setSMSIntegration(service, enabled);
            // SMSBackend exists only after startup, so before then only the stored setting
            // changes.
            if (service.smsBackend != null) {
                service.smsBackend.toggleSMSIntegration(enabled);
            }
            if (!enabled) {
                // Disabling SMS integration always turns continuous contact sync off as well,
                // which also updates the stored setting.
                setContinuousContactSync(false);
            }
        }
    }

    public static boolean isSMSIntegrationEnabled() {
        return getSettings().isSMSIntegrationEnabled(service);
    }

    public static void setContactSort(Contact.Sort sort) {
        // Setting the current sort again does nothing. A change first re-sorts the cache and then
        // posts a SORT_CHANGE refresh, so clients reload lists that are already re-sorted.
        if (sort != getSettings().getContactSort()) {
            getSettings().setContactSort(sort);
            mSSMSCache.onContactSortChange(sort);
            Bundle bundle = new Bundle();
            bundle.putString("reason", ContactsRefreshReason.SORT_CHANGE.name());
            onEvent(MSG_CONTACT_REFRESH.obtain(bundle));
        }
    }

    public static Contact.Sort getContactSort() {
        return getSettings().getContactSort();
    }

    public static Date getLastChargeDate() {
        long r = getSettings().getLastChargeDate();
        // The stored value -1 means no charge has been recorded, and the method returns null for
        // it.
        return r != -1 ? new Date(r) : null;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static boolean hasCredentials() {
        return NativeBackend.hasCredentials();
    }

    public static boolean isLoggedIn() {
        return NativeBackend.isLoggedIn();
    }


    public static boolean isContactOnline(SingleContactRef c) {
        return NativeBackend.isContactOnline(c.getContactId());
    }

    public static boolean isContactSyncActive() {
        return mSSMSCache.isContactSyncActive();
    }

    /**
     * Both outcomes arrive through the callback. MSG_SUCCESSOR_READY carries "successor" only when
     * the native side returned an id, so readers must treat a missing key as no successor.
     */
    public static void refreshContact(int contactId) {
        NativeBackend.refreshContact(contactId, new NativeBackend.RefreshContactCallback() {
            @Override
            public void onContactRefreshed(Integer contactId) {
                Bundle bundle = new Bundle();
                if (contactId != null) {
                    bundle.putInt("successor", contactId);
                }
                onEvent(MSG_SUCCESSOR_READY.obtain(bundle));
            }

            @Override
            public void onProtocolIncompatible(String msg, String uri) {
                sendIncompatibleProtocolResponse(msg, uri);
            }
        });
    }

    public static void cancelRefreshContact() {
        NativeBackend.cancelRefreshContact();
    }

    /**
     * The guard starts the native layer and registers the event handler only once.
     * onNativeBackendStarted still runs on every call, so a recreated service re-reads the native
     * wipe state.
     */
    public static void startNativeBackend(String path) {
        if (!nativeBackendStarted) {
            // Every callback except onIdle becomes a message posted through onEvent. Integer ids
            // travel in arg1 and arg2, and other data in the Bundle.
            NativeBackend.start(path, new NativeBackend.EventHandler() {
                @Override
                public void onBatchBegin() {
                    Log.d(TAG, "batch begin");
                    onEvent(MSG_BATCH_BEGIN.obtain());
                }

                @Override
                public void onBatchEnd() {
                    Log.d(TAG, "batch end");
                    onEvent(MSG_BATCH_END.obtain());
                }

                @Override
                public void statusChanged(boolean isOnline) {
                    Log.d(TAG, "status changed!");
                    Bundle bundle = new Bundle();
                    // Listeners read the online state from the "status" key.
                    bundle.putBoolean("status", isOnline);
                    onEvent(MSG_STATUS_CHANGED.obtain(bundle));
                }

                @Override
                public void gatewaySmsUpdate() {
                    Log.d(TAG, "gatewaySmsUpdate");
                    onEvent(MSG_GATEWAY_SMS_UPDATE.obtain());
                }

                @Override
                public void newMessage(int messageSeq) {
                    Log.d(TAG, "new message!");
                    onEvent(MSG_NEW_MESSAGE.obtain(messageSeq));
                }

                @Override
                public void messageChanged(int messageSeq) {
                    Log.d(TAG, "changed message!");
                    onEvent(MSG_CHANGED_MESSAGE.obtain(messageSeq));
                }

                @Override
                public void smsDeleted(long externalId) {
                    Log.d(TAG, "sms deleted!");
                    Bundle bundle = new Bundle();
                    bundle.putLong("externalId", externalId);
                    onEvent(MSG_SMS_DELETED.obtain(bundle));
                }

                @Override
                public void newContact(int id) {
                    Log.d(TAG, "new contact!");
                    onEvent(MSG_NEW_CONTACT.obtain(id));
                }

                @Override
                public void contactUpdated(int id) {
                    Log.d(TAG, "update contact!");
                    onEvent(MSG_CONTACT_UPDATED.obtain(id));
                }

                @Override
                public void contactMerged(int newId, int successor) {
                    Log.d(TAG, "merged contact!");
                    onEvent(MSG_CONTACT_MERGED.obtain(newId, successor));
                }

                @Override
                public void newGroup(int id) {
                    Log.d(TAG, "new group!");
                    onEvent(MSG_NEW_GROUP.obtain(id));
                }

                @Override
                public void groupUpdated(int id) {
                    Log.d(TAG, "group updated!");
                    onEvent(MSG_GROUP_UPDATED.obtain(id));
                }

                @Override
                public void newGroupMember(int id, int contactId) {
                    Log.d(TAG, "new group member!");
                    onEvent(MSG_GROUP_NEW_MEMBER.obtain(id, contactId));
                }

                @Override
                public void groupMemberUpdated(int id, int contactId) {
                    Log.d(TAG, "group member updated!");
                    onEvent(MSG_GROUP_MEMBER_UPDATED.obtain(id, contactId));
                }

                @Override
                public void contactStatusChanged(int contactId) {
                    onEvent(MSG_CONTACT_PRESENCE_UPDATED.obtain(contactId));
                }

                @Override
                public void authenticationFailure() {
                    Log.d(TAG, "authenticationFailure");
                    onEvent(MSG_AUTHENTICATION_ERROR.obtain());
                }

                @Override
                public void obliterateComplete() {
                    Log.d(TAG, "obliterateComplete");
                    onEvent(MSG_OBLITERATE_COMPLETE.obtain());
                }

                @Override
                public void onIdle() {
                    Log.d(TAG, "onIdle");
                    if (Utils.isAppOnBackground(service)) {
                        enqueueSuspend();
                    }
                }

                @Override
                public void onVersionNews() {
                    onEvent(MSG_VERSION_NEWS.obtain());
                }

                @Override
                public void handleResync() {
                    onEvent(MSG_HANDLE_RESYNC.obtain());
                }

                @Override
                public void protocolIncompatible(String msg, String uri) {
                    Bundle bundle = new Bundle();
                    bundle.putString("msg", msg);
                    bundle.putString("uri", uri);
                    onEvent(MSG_PROTOCOL_INCOMPATIBLE.obtain(bundle));
                }
            });
            nativeBackendStarted = true;
        }
        service.onNativeBackendStarted();
    }

    /**
     * Copies the image from the attachment's Uri into a fresh path supplied by the native layer.
     * An IOException is logged and turned into false, and no exception escapes.
     */
    public static boolean prepareImageAttachment(Context ctx, ImageAttachment attachment) {
        String imagePath = NativeBackend.makeAttachmentPath();
        boolean result;
        try {
            Uri imageUri = attachment.getUri();
            SSMSImageProvider.prepareForSend(ctx, imageUri, imagePath);
            result = true;
        } catch (IOException e) {
            Log.d(TAG, "error copying image", e);
            result = false;
        }
        return result;
    }

    /**
     * Skipped until the cache is ready. relocateAttachmentTask is created just before
     * onBackendReady, so it exists by then.
     */
    public static void relocateAttachment(int seq) {
        if (isCacheReady()) {
            service.relocateAttachmentTask.relocate(seq);
        }
    }

    /**
     * The "ip" delivery key sends over the app's own channel, while sendGatewaySMSMessage passes
     * "gateway_sms" to the same native call. Group sends take no delivery key.
     */
    public static void sendMessage(String messageText, int contact) {
        NativeBackend.sendMessage(messageText, contact, "ip");
    }

    /**
     * Only latitude and longitude from the attachment are sent.
     */
    public static void sendMessage(String messageText, int contact, LocationAttachment attachment) {
        double lat = attachment.getLatitude();
        double lng = attachment.getLongitude();
        NativeBackend.sendMessageWithLocationAttachment(messageText, contact, "ip", lat, lng);
    }

    public static void sendGroupMessage(String messageText, int group) {
        NativeBackend.sendGroupMessage(messageText, group);
    }

    public static void sendGroupMessage(String messageText, int group, LocationAttachment attachment) {
        double lat = attachment.getLatitude();
        double lng = attachment.getLongitude();
        NativeBackend.sendGroupMessageWithLocationAttachment(messageText, group, lat, lng);
    }

    public static void sendGatewaySMSMessage(String messageText, int contact) {
        NativeBackend.sendMessage(messageText, contact, "gateway_sms");
    }

    /**
     * The timestamp is in whole seconds. For example, 1500000000123 ms becomes 1500000000. The
     * same seconds value and the generated id are passed to the native side, which keeps the two
     * in step.
     */
    public static void sendSMSMessage(Contact c, String messageText) {
        long smsTime = System.currentTimeMillis() / 1000;
        String smsId = SMSRepository.generateId(smsTime, c.getPhoneNumber(), messageText);
        NativeBackend.sendSMSMessage(messageText, c.getContactId(), smsTime, smsId);
    }

    public static void sendRecommendation(SingleContactRef c) {
        // Contacts without a native id are skipped silently. The collection overload relies on
        // this for each contact's ref.
        if (c.hasContactId()) {
            NativeBackend.sendRecommendation(c.getContactId());
        }
    }

    public static void sendRecommendation(Collection<Contact> contactList) {
        for (Contact c : contactList) {
            sendRecommendation(c.contactRef);
        }
    }

    /**
     * The flag is sent as 1 for happy and 0 otherwise.
     */
    public static boolean sendFeedback(String body, boolean happy) {
        return NativeBackend.sendFeedback(body, happy ? 1 : 0);
    }

    public static boolean sendSupportMessage(String body) {
        return NativeBackend.sendSupportMessage(body);
    }

    /**
     * A single contact is saved only if it has a native id, and a group chat is saved by its group
     * id. Any other ContactRef type is ignored.
     */
    public static void saveDraft(ContactRef c, String body) {
        if (c instanceof SingleContactRef) {
            SingleContactRef _c = (SingleContactRef) c;
            if (_c.hasContactId()) {
                NativeBackend.saveDraft(_c.getContactId(), body);
            }
        }
        if (c instanceof ChatContactRef) {
            ChatContactRef _c = (ChatContactRef) c;
            NativeBackend.saveGroupDraft(_c.getGroupId(), body);
        }
    }

    /**
     * Returns null for a single contact without a native id and for any ref type that is neither
     * single nor group.
     */
    public static String getDraft(ContactRef c) {
        String draft = null;
        if (c instanceof SingleContactRef) {
            SingleContactRef _c = (SingleContactRef) c;
            if (_c.hasContactId()) {
                draft = NativeBackend.getDraft(_c.getContactId());
            }
        }
        if (c instanceof ChatContactRef) {
            draft = NativeBackend.getGroupDraft(((ChatContactRef) c).getGroupId());
        }
        return draft;
    }

    public static void setExcludedFromNotifications(ContactRef exclude) {
        service.newMessageNotification.setExcludedFromNotifications(exclude);
    }

    public static String phonenoVerificationPhoneno() {
        return NativeBackend.phonenoVerificationPhoneno();
    }

    /**
     * Sequence number 0 is treated as no message and returns null. Otherwise the cache is tried
     * first and the native store second.
     */
    public static com.valtenia.ssms.domain.Message getMessage(int seq) {
        com.valtenia.ssms.domain.Message message;
        if (seq != 0) {
            message = mSSMSCache.getMessage(seq);
            if (message == null) {
                com.valtenia.ssms.domain.Message _m = NativeBackend.getMessage(seq);
                // Only found messages are cached, so a missing sequence number goes to the native
                // store again on every call.
                if (_m != null) {
                    mSSMSCache.putMessage(seq, _m);
                }
                message = _m;
            }
        } else {
            message = null;
        }
        return message;
    }

    public static int addContact(Context ctx, PhoneNumber phoneno) {
        return addContact(ctx, phoneno, null);
    }

    /**
     * Only whether the address book has an entry for the number matters to the native call; the
     * looked-up id itself is not passed on.
     */
    public static int addContact(Context ctx, PhoneNumber phoneno,
                                 com.valtenia.ssms.domain.Message.MessageDelivery delivery) {
        Long externalId = AddressBook.queryExternalId(ctx, phoneno);
        return addContact(phoneno, externalId, delivery);
    }

    public static int addContact(PhoneNumber phoneno, Long externalId) {
        return addContact(phoneno, externalId, null);
    }

    /**
     * The display name comes from the cached contact for the same normalized number. The default
     * delivery method is stored only when one is given.
     */
    public static int addContact(PhoneNumber phoneno, Long externalId,
                                 com.valtenia.ssms.domain.Message.MessageDelivery delivery) {
        Contact c = getContactByPhone(phoneno);
        String phoneNumber = phoneno.normalizedPhoneNumber;
        // The first argument tells the native side whether the number is in the phone's address
        // book.
        int id = NativeBackend.addContact(externalId != null, c.getName(), phoneNumber);
        if (delivery != null) {
            Backend.setDefaultDeliveryMethod(id, delivery);
        }
        return id;
    }

    public static ChatContactRef createGroup(String name, List<Integer> members) {
        return new ChatContactRef(NativeBackend.createGroup(name, members));
    }

    /**
     * The native update is followed by a local MSG_GROUP_UPDATED for the same group, so clients
     * refresh without waiting for a native event.
     */
    public static void updateGroup(ChatContactRef ref, String name, List<Integer> add,
                                   List<Integer> remove) {
        NativeBackend.updateGroup(ref.getGroupId(), name, add, remove);
        onEvent(MSG_GROUP_UPDATED.obtain(ref.getGroupId()));
    }

    public static void leaveGroup(ChatContactRef c) {
        NativeBackend.leaveGroup(c.getGroupId());
    }

    /**
     * A no-op until the cache is ready. syncContactsTask also exists only after startup.
     */
    public static void syncContacts() {
        if (isCacheReady()) {
            service.syncContactsTask.update();
        }
    }

    /**
     * Requires smsBackend, which exists only after startup. It is reached from setup code and from
     * MSG_CONTACT_MERGED.
     */
    public static void syncSms() {
        service.smsBackend.sync();
    }

    public static MessageLength getMessageLength(com.valtenia.ssms.domain.Message.MessageDelivery deliveryMethod, String body) {
        return NativeBackend.getMessageLength(deliveryMethod.key, body);
    }

    /**
     * An empty or null string from the native side means no default is set, and the method returns
     * null.
     */
    public static com.valtenia.ssms.domain.Message.MessageDelivery getDefaultDeliveryMethod(int contactId) {
        String d = NativeBackend.getDefaultDeliveryMethod(contactId);
        return Utils.isEmpty(d) ? null : com.valtenia.ssms.domain.Message.MessageDelivery.parse(d);
    }

    public static void setDefaultDeliveryMethod(int contactId, com.valtenia.ssms.domain.Message.MessageDelivery deliveryMethod) {
        NativeBackend.setDefaultDeliveryMethod(contactId, deliveryMethod.key);
    }

    public static ChatContactGroup getContactGroup(ChatContactRef ref) {
        return mSSMSCache.getContactGroup(ref);
    }

    public static Contact getContactByPhone(PhoneNumber phoneNumber) {
        return mSSMSCache.getContactByPhone(phoneNumber.normalizedPhoneNumber);
    }

    public static Contact getContactById(int contactId) {
        return mSSMSCache.getContactById(contactId);
    }

    public static List<Contact> getAllContacts() {
        return mSSMSCache.getAllContacts();
    }

    /**
     * Only active groups are returned. A null query keeps every active group, and any other query
     * is trimmed before matching.
     */
    public static List<ChatContactGroup> search(String q) {
        List<ChatContactGroup> result = new ArrayList<ChatContactGroup>();
        ChatContactGroup.Matcher matcher = q == null ? null : new ChatContactGroup.Matcher(q.trim());

        for (ChatContactGroup group : mSSMSCache.getContactGroups()) {
            if (group.isActive() &&
                    (matcher == null || matcher.match(group))) {
                result.add(group);
            }
        }

        return result;
    }

    /**
     * With a null query the cache's list is returned as the same object. With any other query a
     * new filtered list is built from the trimmed query.
     */
    public static List<NameGroupedContacts> search(Contact.ContactGroupFilter filter, String q) {
        List<NameGroupedContacts> rawResult = mSSMSCache.getNameGroupedContacts(filter);

        final List<NameGroupedContacts> result;
        if (q != null) {
            result = new ArrayList<NameGroupedContacts>();

            NameGroupedContacts.Matcher matcher = new NameGroupedContacts.Matcher(q.trim());

            for (NameGroupedContacts group : rawResult) {
                if (matcher.match(group)) {
                    result.add(group);
                }
            }
        } else {
            result = rawResult;
        }

        return result;
    }

    public static int[] getOverviewMessageSeqs() {
        return NativeBackend.getOverviewMessageSeqs();
    }

    public static UnreadData getUnreadMessages() {
        return NativeBackend.getUnreadMessages();
    }

    public static int getConversationUnreadCount(int contactId) {
        return NativeBackend.getConversationUnreadCount(contactId);
    }

    public static int getGroupConversationUnreadCount(int groupId) {
        return NativeBackend.getGroupConversationUnreadCount(groupId);
    }

    public static int getConversationMessagesCount(int contactId) {
        return mSSMSCache.getConversationMessagesCount(contactId);
    }

    public static int getGroupConversationMessagesCount(int groupId) {
        return mSSMSCache.getGroupConversationMessagesCount(groupId);
    }

    /**
     * Position indexes into the cached conversation, whose size getConversationMessagesCount
     * gives.
     */
    public static int getConversationMessageSeq(int contactId, int position) {
        return mSSMSCache.getConversationMessageSeq(contactId, position);
    }

    public static int getGroupConversationMessageSeq(int groupId, int position) {
        return mSSMSCache.getGroupConversationMessageSeq(groupId, position);
    }

    /**
     * Handles single contacts with a native id and group chats. Any other ref, or a contact
     * without an id, leaves everything untouched.
     */
    public static void deleteConversation(Context context, ContactRef contactRef) {
        Log.d(TAG, "delete conversation");
        if (contactRef instanceof SingleContactRef) {
            SingleContactRef _c = (SingleContactRef) contactRef;
            if (_c.hasContactId()) {
                int contactId = _c.getContactId();
                // With SMS integration on, the linked system SMS rows are removed too. They are
                // read while the conversation still exists in the native store, before the native
                // delete below.
                if (getSettings().isSMSIntegrationEnabled(context)) {
                    String[] smsIds = NativeBackend.getExternalSMSIdsForContact(contactId);
                    for (String id : smsIds) {
                        try {
                            // Ids that do not parse as a long are skipped without deleting
                            // anything.
                            long _id = Long.parseLong(id);
                            SMSRepository.deleteSMS(context, _id);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
                NativeBackend.deleteConversation(_c.getContactId());
            }
        }
        if (contactRef instanceof ChatContactRef) {
            int groupId = ((ChatContactRef) contactRef).getGroupId();
            if (getSettings().isSMSIntegrationEnabled(context)) {
                for (String id : NativeBackend.getExternalSMSIdsForGroup(groupId)) {
                    try {
                        long _id = Long.parseLong(id);
                        SMSRepository.deleteSMS(context, _id);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            NativeBackend.deleteGroupConversation(groupId);
        }
    }

    /**
     * Removes the message from the native store by sequence number, then hands it to SMSBackend
     * for the matching system SMS.
     */
    public static void delete(Context ctx, com.valtenia.ssms.domain.Message message) {
        NativeBackend.deleteMessage(message.getSeq());
        SMSBackend.deleteSMS(ctx, message);
    }

    /**
     * Marks the message read in the native store, then hands it to SMSBackend to update the system
     * SMS store as well.
     */
    public static void markMessageRead(Context ctx, com.valtenia.ssms.domain.Message message) {
        NativeBackend.markMessageRead(message.getSeq());
        SMSBackend.markMessageRead(ctx, message);
    }

    /**
     * The boolean comes straight back from the native call. The outcome of the request arrives
     * later as a CHANGE_PASSWORD message, and a failure carries "wrongPassword?" just like an
     * account-deletion failure.
     */
    public static boolean changePassword(String currentPassword, String password,
                                         String passwordConfirmation) {
        return NativeBackend.changePassword(currentPassword, password,
                passwordConfirmation, new NativeBackend.ChangePasswordCallback() {
                    @Override
                    public void onChangePasswordSuccess() {
                        Log.d(TAG, "changePassword Success");
                        onEvent(MSG_CHANGE_PASSWORD_SUCCESS.obtain());
                    }

                    @Override
                    public void onChangePasswordFailure(boolean wrongPassword) {
                        Log.d(TAG, "changePassword failure");
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("wrongPassword?", wrongPassword);
                        onEvent(MSG_CHANGE_PASSWORD_FAILURE.obtain(bundle));
                    }

                    @Override
                    public void onChangePasswordAbort() {
                        onEvent(MSG_CHANGE_PASSWORD_ABORT.obtain());
                    }

                    @Override
                    public void onProtocolIncompatible(String msg, String uri) {
                        sendIncompatibleProtocolResponse(msg, uri);
                    }

                });
    }

    public static void initiatePurchase() {
        NativeBackend.initiatePurchase(new NativeBackend.InitiatePurchaseCallback() {
            @Override
            public void onPurchaseInitiated(String developerPayload) {
                Bundle bundle = new Bundle();
                // The developer payload goes out under "payload" for whoever starts the billing
                // flow.
                bundle.putString("payload", developerPayload);
                onEvent(MSG_PURCHASE_INITIATED.obtain(bundle));
            }

            @Override
            public void onProtocolIncompatible(String msg, String uri) {
                sendIncompatibleProtocolResponse(msg, uri);
            }
        });
    }

    /**
     * Reached from afterMessageProcessed on MSG_READY_TO_CONSUME. The billing Purchase fields are
     * mapped onto the native arguments, with the developer payload serving as the transaction id.
     */
    public static void consume(Purchase purchase) {
        Log.d(TAG, "consume");
        final String product = purchase.getSku();
        final String transactionId = purchase.getDeveloperPayload();
        final String receipt = purchase.getJsonPurchaseInfo();
        final String signature = purchase.getSignature();


        NativeBackend.consumePurchase(product, transactionId, receipt, signature, new NativeBackend.Callback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "consumePurchase Success");
                // Only after the native side accepts the purchase is it handed to
                // inventoryMonitor.consume.
                service.inventoryMonitor.consume(purchase);
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "consumePurchase Failure");
                Bundle bundle = new Bundle();
                // The purchase token is passed so a listener can identify the purchase that
                // failed.
                bundle.putString("token", purchase.getToken());
                onEvent(MSG_CONSUME_FAIL.obtain(bundle));
            }

            // An abort posts nothing, so clients get neither success nor failure.
            @Override
            public void onAbort() {
            }

            @Override
            public void onProtocolIncompatible(String msg, String uri) {
                sendIncompatibleProtocolResponse(msg, uri);
            }
        });
    }


    public static void redeemVoucher(final String code) {
        NativeBackend.redeemVoucher(code, new NativeBackend.RedeemVoucherCallback() {
            @Override
            public void onSuccess() {
                onEvent(MSG_VOUCHER_REDEEM_SUCCESS.obtain());
            }

            @Override
            public void onFailure(String errorCode, String campaignId) {
                // The error code goes under "reason" and the campaign id under "campaign".
                Bundle bundle = new Bundle();
                bundle.putString("reason", errorCode);
                bundle.putString("campaign", campaignId);
                onEvent(MSG_VOUCHER_REDEEM_FAILURE.obtain(bundle));
            }

            @Override
            public void onAbort() {
                onEvent(MSG_VOUCHER_REDEEM_ABORT.obtain());
            }

            @Override
            public void onProtocolIncompatible(String msg, String uri) {
                sendIncompatibleProtocolResponse(msg, uri);
            }
        });
    }

    public static void logout() {
        NativeBackend.logout(new NativeBackend.Callback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "logout Success");
                // afterMessageProcessed answers this by calling obliterate, so a successful logout
                // always ends in a local wipe.
                onEvent(MSG_LOGOUT_SUCCESS.obtain());
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "logout Failure");
                onEvent(MSG_LOGOUT_FAILURE.obtain());
            }

            @Override
            public void onAbort() {
                onEvent(MSG_LOGOUT_ABORT.obtain());
            }

            @Override
            public void onProtocolIncompatible(String msg, String uri) {
                sendIncompatibleProtocolResponse(msg, uri);
            }
        });
    }

    public static void deleteAccount(String password) {
        NativeBackend.deleteAccount(password, new NativeBackend.DeleteAccountCallback() {
            @Override
            public void onDeleteAccountSuccess() {
                Log.d(TAG, "deleteAccount Success");
                // As with logout, this success leads to obliterate in afterMessageProcessed.
                onEvent(MSG_DELETE_ACCOUNT_SUCCESS.obtain());
            }

            @Override
            public void onDeleteAccountFailure(boolean wrongPassword) {
                Log.d(TAG, "deleteAccount Failure");
                Bundle bundle = new Bundle();
                bundle.putBoolean("wrongPassword?", wrongPassword);
                onEvent(MSG_DELETE_ACCOUNT_FAILURE.obtain(bundle));
            }

            @Override
            public void onDeleteAccountAbort() {
                onEvent(MSG_DELETE_ACCOUNT_ABORT.obtain());
            }

            @Override
            public void onProtocolIncompatible(String msg, String uri) {
                sendIncompatibleProtocolResponse(msg, uri);
            }
        });
    }

    /**
     * Marks the wipe in progress and turns off SMS integration before asking the native side to
     * wipe. smsBackend must already exist. The native layer later reports obliterateComplete,
     * which clears the flag in onObliterateComplete.
     */
    public synchronized static void obliterate() {
        Log.d(TAG, "obliterate");

        obliterating = true;

        service.smsBackend.toggleSMSIntegration(false);

        NativeBackend.obliterate();
    }

    synchronized static boolean isObliterating() {
        return obliterating;
    }

    /**
     * Shows a notification only when the service exists and no app screen is in the foreground. In
     * every other case it only logs.
     */
    public static void onPermanentError(String title, String message) {
        Log.d(TAG, "onPermanentError");
        if (service != null && Utils.isAppOnBackground(service)) {
            service.permanentErrorNotification.showNotification(service, title, message);
        }
    }

    /**
     * Account creation reports through the REGISTRATION messages, and the phone number is sent in
     * normalized form.
     */
    public static void createAccount(String password, PhoneNumber phoneno, String name,
                                     String email) {
        Log.d(TAG, "createAccount");
        NativeBackend.createAccount(password, phoneno.normalizedPhoneNumber, name, email,
                new NativeBackend.Callback() {
                    @Override
                    public void onSuccess() {

                        Log.d(TAG, "createAccount Success");
                        onEvent(MSG_REGISTRATION_SUCCESS.obtain());
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, "createAccount Failure");
                        onEvent(MSG_REGISTRATION_FAILURE.obtain());
                    }

                    @Override
                    public void onAbort() {
                        Log.d(TAG, "createAccount Abort");
                        onEvent(MSG_REGISTRATION_ABORT.obtain());
                    }

                    @Override
                    public void onProtocolIncompatible(String msg, String uri) {
                        sendIncompatibleProtocolResponse(msg, uri);
                    }
                });
    }

    /**
     * The code that the SMS delivers is submitted later through completePhoneNumberVerification.
     */
    public static void initiatePhoneNumberVerification(PhoneNumber phoneno) {
        Log.d(TAG, "initiatePhoneNumberVerification");
        NativeBackend.initiatePhoneNumberVerification(phoneno.normalizedPhoneNumber,
                new NativeBackend.Callback() {
                    @Override
                    public void onSuccess() {

                        Log.d(TAG, "initiatePhoneNumberVerification Success");
                        onEvent(MSG_INITIATE_PHONE_NUMBER_VERIFICATION_SUCCESS.obtain());
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, "initiatePhoneNumberVerification Failure");
                        onEvent(MSG_INITIATE_PHONE_NUMBER_VERIFICATION_FAILURE.obtain());
                    }

                    @Override
                    public void onAbort() {
                        Log.d(TAG, "initiatePhoneNumberVerification Abort");
                        onEvent(MSG_INITIATE_PHONE_NUMBER_VERIFICATION_ABORT.obtain());
                    }

                    @Override
                    public void onProtocolIncompatible(String msg, String uri) {
                        sendIncompatibleProtocolResponse(msg, uri);
                    }
                });
    }

    public static void completePhoneNumberVerification(String code) {
        Log.d(TAG, "completePhoneNumberVerification");
        NativeBackend.completePhoneNumberVerification(code,
                new NativeBackend.Callback() {
                    @Override
                    public void onSuccess() {

                        Log.d(TAG, "completePhoneNumberVerification Success");
                        onEvent(MSG_COMPLETE_PHONE_NUMBER_VERIFICATION_SUCCESS.obtain());
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, "completePhoneNumberVerification Failure");
                        onEvent(MSG_COMPLETE_PHONE_NUMBER_VERIFICATION_FAILURE.obtain());
                    }

                    @Override
                    public void onAbort() {
                        Log.d(TAG, "completePhoneNumberVerification Abort");
                        onEvent(MSG_COMPLETE_PHONE_NUMBER_VERIFICATION_ABORT.obtain());
                    }

                    @Override
                    public void onProtocolIncompatible(String msg, String uri) {
                        sendIncompatibleProtocolResponse(msg, uri);
                    }
                });
    }


    /**
     * Signing in on an existing account reports through the LOGIN messages, not the REGISTRATION
     * ones.
     */
    public static void createDevice(String password, PhoneNumber phoneno) {
        Log.d(TAG, "createDevice");
        NativeBackend.createDevice(password, phoneno.normalizedPhoneNumber,
                new NativeBackend.Callback() {
                    @Override
                    public void onSuccess() {

                        Log.d(TAG, "createDevice Success");
                        onEvent(MSG_LOGIN_SUCCESS.obtain());
                    }

                    @Override
                    public void onFailure() {
                        Log.d(TAG, "createDevice Failure");
                        onEvent(MSG_LOGIN_FAILURE.obtain());
                    }

                    @Override
                    public void onAbort() {
                        Log.d(TAG, "createDevice Abort");
                        onEvent(MSG_LOGIN_ABORT.obtain());
                    }

                    @Override
                    public void onProtocolIncompatible(String msg, String uri) {
                        sendIncompatibleProtocolResponse(msg, uri);
                    }
                });
    }

    public static void cancelAsyncOperation() {
        NativeBackend.cancelAsyncOperation();
    }

    public static boolean conversationsEmpty() {
        return NativeBackend.conversationsEmpty();
    }

    public static boolean conversationEmpty(int contactId) {
        return NativeBackend.conversationEmpty(contactId);
    }

    public static void sendNotificationToken(String regid) {
        NativeBackend.notificationTokenStore(regid);
    }

    /**
     * The context is not used. News comes from the native store, and hideNews hides it by version
     * number.
     */
    public static News getNews(Context ctx) {
        return NativeBackend.getNews();
    }

    public static void hideNews(Context ctx, int version) {
        NativeBackend.hideNews(version);
    }

    /**
     * Returns false when the ref has no phone number or no account number is stored. Otherwise it
     * compares both numbers parsed from their normalized form.
     */
    public static boolean isCurrentUser(SingleContactRef c) {
        boolean isCurrentUser = false;
        String accountPhoneno = getSettings().getAccountPhoneno();
        if (c.hasPhoneNumber() && accountPhoneno != null) {
            isCurrentUser = PhoneNumber.fromNormalized(c.getPhoneNumber()).equals(PhoneNumber.fromNormalized(accountPhoneno));
        }
        return isCurrentUser;
    }

    /**
     * Broadcasts straight to clients without going through the handler. onBackendReady relies on
     * this to report progress from its worker thread.
     */
    private static void sendBackendReady(boolean isContactsCacheReady,
                                         boolean isConversationCacheReady) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("contactsCacheReady", isContactsCacheReady);
        bundle.putBoolean("conversationCacheReady", isConversationCacheReady);
        broadcast(MSG_BACKEND_READY.obtain(bundle));
    }

    /**
     * Shared by all request callbacks, so any request's version mismatch reaches clients as
     * MSG_PROTOCOL_INCOMPATIBLE_RESPONSE.
     */
    private static void sendIncompatibleProtocolResponse(String msg, String uri) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putString("uri", uri);
        onEvent(MSG_PROTOCOL_INCOMPATIBLE_RESPONSE.obtain(bundle));
    }

    /**
     * Each client gets its own copy, so a client that changes or recycles its message cannot
     * affect the others. The caller keeps ownership of msg.
     */
    public static void broadcast(Message msg) {
        for (Client client : mClients) {
            client.onEvent(Message.obtain(msg));
        }
    }


    @Override
    public synchronized void onCreate() {
        super.onCreate();

        // Checks for stored crash reports first, before any back-end work starts.
        HockeyCrashReporter.checkForCrashes(this);

        // Must come before onServiceStarted, which hands service to the cache and handler and
        // calls startNativeBackend, which dereferences it.
        service = this;
        onServiceStarted();

        Log.d(TAG, "Service: created");
    }

    /**
     * Runs after every startNativeBackend call. If the native store reports a wipe in progress,
     * clients are told at once and the flag steers the next onObliterateComplete.
     */
    public synchronized void onNativeBackendStarted() {
        obliterating = NativeBackend.isObliterating();
        if (obliterating) {
            broadcast(MSG_OBLITERATING.obtain());
        }
    }

    /**
     * Returns whether MSG_OBLITERATE_COMPLETE is passed on to clients. It is passed on only while
     * a wipe is in progress. When no wipe is in progress, the else-branch finishes startup instead
     * and clients are not told. The order inside matters: smsBackend must exist before the forced
     * setSMSIntegrationEnabled call so the stored setting reaches it. onBackendReady must come
     * last because it relies on syncContactsTask and relocateAttachmentTask being set.
     */
    public synchronized boolean onObliterateComplete() {
        // Captured before the branch because the wipe branch clears the flag.
        boolean broadcast = obliterating;
        if (obliterating) {
            obliterating = false;
        } else {
            // Only this branch continues native startup, and onBackendReady is called only from
            // here. Without an obliterate-complete event that finds no wipe running, startup never
            // completes.
            NativeBackend.continueStartup();
            syncContactsTask = new SyncContactsTask(this);
            smsBackend = new SMSBackend(this);
            inventoryMonitor = new InventoryMonitor().start(this);
            // Without stored credentials integration is forced off. With credentials the stored
            // value is reapplied, and forced=true bypasses the unchanged-value check so the new
            // SMSBackend is toggled.
            setSMSIntegrationEnabled(hasCredentials() ? isSMSIntegrationEnabled() : false, true);
            relocateAttachmentTask = new RelocateAttachmentTask(this);
            // Turning the screen off queues a suspend, which takes effect only once started is
            // true.
            screenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    Backend.enqueueSuspend();
                }
            };
            registerReceiver(screenOffReceiver,
                    new IntentFilter(Intent.ACTION_SCREEN_OFF));
            // Location results and provider loss are turned into messages, so clients receive them
            // through the normal broadcast.
            locator = new SSMSLocator(this) {
                @Override
                public void onLocationFound(Location loc) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("location", new LocationAttachment(loc));
                    onEvent(MSG_LOCATION_FOUND.obtain(bundle));
                }

                @Override
                public void onProvidersUnavailable() {
                    onEvent(MSG_LOCATION_PROVIDER_UNAVAILABLE.obtain());
                }
            };
            networkStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    final boolean isNetworkAvailable = Utils.isNetworkAvailable(ctx);
                    // Loss of connectivity is ignored. When the network returns, the service is
                    // restarted or resumed, the native side reconnects, and the suspend is
                    // cancelled again if the native side still has work pending.
                    if (isNetworkAvailable) {
                        Backend.start(ctx);
                        NativeBackend.reconnect();
                        if (NativeBackend.isTxPending())
                            Backend.resume();
                    }
                }
            };
            registerReceiver(networkStateReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // Runs on every startup but copies the file only once, because the copy is skipped
            // when the tone file already exists.
            setSayHeyNotificationTone();
            onBackendReady();
        }
        return broadcast;
    }

    private void setSayHeyNotificationTone() {
        // Writes to a temporary name and renames it at the end, so an interrupted copy never
        // leaves a partial file under the final name that the exists check would accept.
        File tone = new File(getFilesDir(), "sayHEY.ogg");
        if (!tone.exists()) {
            File tmpTone = new File(getFilesDir(), "sayHEY.ogg.tmp");
            AssetFileDescriptor in = null;
            FileOutputStream out = null;
            try {
                in = getAssets().openFd("sayHEY.ogg");
                FileInputStream is = in.createInputStream();
                out = new FileOutputStream(tmpTone);
                byte[] buf = new byte[300];
                int read;
                // Copies in 300-byte chunks and stops when read returns -1 at the end of the
                // asset.
                while ((read = is.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
                tmpTone.renameTo(tone);
                // Made readable by every user, not just the owner, so the media store and
                // notification playback can open it from the app's private directory.
                tone.setReadable(true, false);
            } catch (IOException e) {
                Log.e(TAG, "setSayHeyNotificationTone", e);
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                    // ignore
                }
                Utils.close(out);
            }
        }
        Uri toneUri = null;
        Cursor c = null;
        try {
            // Looks up an existing media entry by the tone's title so repeated startups reuse one
            // row instead of inserting more.
            c = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{"sayHEY"}, null);

            // A null cursor skips both branches, leaving toneUri null so the setting is not
            // touched.
            if (c != null && c.getCount() == 0) {
                ContentValues values = new ContentValues();
                // The media row points at the copied file's absolute path. It is marked for
                // notifications and alarms but not for ringtones or music.
                values.put(MediaStore.MediaColumns.DATA, tone.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, "sayHEY");
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
                values.put(MediaStore.Audio.Media.ARTIST, "sayHEY");
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                toneUri = getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
            } else if (c != null) {
                // The first matching row is used even if there are several. For example, an _ID of
                // "42" gives the internal audio content URI followed by "/42".
                c.moveToFirst();
                toneUri = Uri.parse(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + "/" + c.getString(0));
            }
        } finally {
            if (c != null) c.close();
        }
        // Fills in the notification sound only when the user has none set, so a user's choice is
        // never overwritten.
        if (getSettings().getNotificationSound() == null && toneUri != null) {
            getSettings().setNotificationSound(toneUri);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not restarted by the system after being killed. The next start() or
        // network change brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. Callers use the static methods and registerClient instead.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first, so a start() during or after teardown launches the service again.
        started = false;
        // Every teardown step is null-checked because these objects exist only if startup reached
        // onObliterateComplete's startup branch.
        if (smsBackend != null) {
            smsBackend.toggleSMSIntegration(false);
        }
        if (inventoryMonitor != null) {
            inventoryMonitor.stop();
        }
        if (screenOffReceiver != null)
            unregisterReceiver(screenOffReceiver);
        if (locator != null) {
            locator.removeListener();
        }
        if (networkStateReceiver != null)
            unregisterReceiver(networkStateReceiver);
        // The observer is registered only in onBackendReady, so it stays null if startup never
        // finished.
        if (contactsObserver != null)
            getContentResolver().unregisterContentObserver(contactsObserver);
        Log.d(TAG, "Service: Stopped!");
    }
}
