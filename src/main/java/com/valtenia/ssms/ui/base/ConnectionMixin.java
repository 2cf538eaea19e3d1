/*
 * Shared lifecycle helper for the activity and fragment bases. Constructing it starts the backend
 * and registers a client whose events are posted to a SystemMessageHandler built for the given
 * listener. The owner then forwards its lifecycle calls here. Readiness is a one-way flag, set
 * once the caches named by requireCache have loaded; setting it dismisses the wait dialog and lets
 * pause and resume suspend or resume the backend. There is one progress-dialog slot and one
 * optional locked view, and showing any dialog first dismisses the previous one.
 */
package com.valtenia.ssms.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.Settings;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.utils.HockeyCrashReporter;
import com.valtenia.ssms.utils.Utils;

public class ConnectionMixin {
    private static final String TAG = ConnectionMixin.class.getName();

    /**
     * NO_CACHE becomes ready on the first backend-ready event, CONVERSATION_ONLY needs the
     * conversation cache, and ALL needs both caches.
     */
    public static enum CacheDependency {NO_CACHE, CONVERSATION_ONLY, ALL}

    public interface ConnectionMixinListener extends SystemMessageHandler.BackendListener {
        void onBackendReady();

        void onCacheReady();

        CacheDependency requireCache();
    }

    /**
     * Only ever changes from false to true.
     */
    public boolean backendStarted = false;
    private ProgressDialog dialog = null;
    private ConnectionMixinListener connectionListener;
    private SystemMessageHandler handler;
    private Object listener = null;
    private Context mContext = null;
    /**
     * Guards handler, so onEvent never posts to a handler that onDestroy is clearing.
     */
    private Object lock = new Object();
    private View waitLockView = null;
    private boolean showDialog;

    public ConnectionMixin(ConnectionMixinListener connectionListener, Context context, Object listener) {
        this(connectionListener, context, listener, true);
    }

    // If showDialog is false, no wait dialog is shown while the backend is starting
    public ConnectionMixin(ConnectionMixinListener connectionListener, Context context, Object listener, boolean showDialog) {
        mContext = context;
        this.listener = listener;
        this.showDialog = showDialog;
        this.connectionListener = connectionListener;

        // The handler exists before the client is registered, so early events have somewhere to
        // go.
        handler = new SystemMessageHandler(context, listener);
        Backend.start(context);
        Backend.registerClient(mSSMSClient);
    }

    public void setupHockeyContact() {
        HockeyCrashReporter.setContact(getSettings().getPhonenoVerificationPhoneno(), getSettings().getAccountName());
    }

    /**
     * Only one of the two listener callbacks fires: onBackendReady for NO_CACHE, onCacheReady
     * otherwise. For example, with ALL, a call with the contacts cache false and the conversation
     * cache true does nothing and waits for a later call. Any call after readiness is ignored.
     */
    public synchronized void onBackendReady(boolean hasLoadedContactsCache, boolean hasLoadedConversationCache) {
        if (!isBackendReady()) {
            CacheDependency cacheDependency = connectionListener.requireCache();

            if (cacheDependency == CacheDependency.NO_CACHE) {
                setBackendReady();
                connectionListener.onBackendReady();
            } else {

                if (hasLoadedConversationCache &&
                        ((cacheDependency == CacheDependency.CONVERSATION_ONLY) ||
                                (cacheDependency == CacheDependency.ALL && hasLoadedContactsCache))) {
                    setBackendReady();
                    connectionListener.onCacheReady();
                }
            }
        }
    }

    public boolean isBackendReady() {
        return backendStarted;
    }

    public void onCreate() {
        if (!backendStarted) {
            if (showDialog) {
                showWaitDialog();
            }
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
    }

    public void onPause(Activity activity) {
        if (isBackendReady()) {
            // Suspends only when the whole app is in the background, so moving between the app's
            // own screens does not suspend the backend.
            if (Utils.isAppOnBackground(mContext)) {
                Backend.enqueueSuspend();
            }
        }
    }

    public void onResume(Activity activity) {
        if (isBackendReady()) {
            Backend.resume();
        }
    }

    public void setBackendReady() {
        // Idempotent, so repeated ready events dismiss the dialog only once.
        if (!backendStarted) {
            backendStarted = true;

            dismissWaitDialog();
        }
    }

    public void onDestroy() {
        synchronized (lock) {
            // Drops queued messages so none reach a destroyed owner. With handler null, later
            // onEvent calls discard their messages.
            handler.removeCallbacksAndMessages(null);
            handler = null;
            Backend.unregisterClient(mSSMSClient);
        }

        dismissWaitDialog();
    }

    public void showWaitDialog() {
        showWaitDialog("Loading", "Please wait...");
    }

    public void showWaitDialog(String title, String msg) {
        dismissWaitDialog();
        // Indeterminate, and it cannot be cancelled by the user.
        dialog = ProgressDialog.show(mContext, title, msg, true, false);
    }

    public void showButtonCancelableWaitDialog(View lockedView, String title, String msg, final DialogInterface.OnCancelListener cancelListener) {
        dismissWaitDialog();

        waitLockView = lockedView;
        // The locked view stays disabled until dismissWaitDialog runs.
        if (waitLockView != null) {
            waitLockView.setEnabled(false);
        }

        dialog = new ProgressDialog(mContext);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        // Back does not close the dialog; only the negative button does, and it forwards to
        // cancelListener.
        dialog.setCancelable(false);
        dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelListener.onCancel(dialog);
            }
        });
        dialog.show();
    }

    public void dismissWaitDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Re-enables the locked view even if no dialog is currently shown.
        if (waitLockView != null) {
            waitLockView.setEnabled(true);
            waitLockView = null;
        }
    }

    public Settings getSettings() {
        return Backend.getSettings();
    }

    private Backend.Client mSSMSClient = new Backend.Client() {
        @Override
        public void onEvent(Message message) {
            synchronized (lock) {
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
        }
    };
}
