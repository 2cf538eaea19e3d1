/*
 * Base activity that hands its connection work to a ConnectionMixin. The mixin is built in
 * onCreate through the overridable createConnectionMixin. It then receives the pause, resume,
 * destroy, activity-result and backend-ready callbacks, and it backs the wait-dialog methods. The
 * mixin field is set only in onCreate, so every other method assumes onCreate already ran. A
 * resync request shows a dialog whose OK button restarts the app, but only when Backend reports
 * stored credentials. Subclasses adjust behaviour through onDialogCanceled, onBackKeyPressed and
 * createConnectionMixin.
 */
package com.valtenia.ssms.ui.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.Settings;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.utils.Utils;

public abstract class SSMSFragmentActivity extends FragmentActivity implements
        SystemMessageHandler.HandleResyncListener, ConnectionMixin.ConnectionMixinListener, SSMSContext {

    private final static String TAG = SSMSFragmentActivity.class.getName();

    private ConnectionMixin mConnectionMixin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mConnectionMixin = createConnectionMixin();
        // Every delegating method below dereferences this field, so it must be set here before any
        // other callback uses it.
        mConnectionMixin.onCreate();
    }

    @Override
    public void onBackendReady(boolean isContactsCacheReady, boolean isConversationCacheReady) {
        // Both cache flags are passed through unchanged; the mixin keeps the readiness state that
        // isBackendReady later reports.
        mConnectionMixin.onBackendReady(isContactsCacheReady, isConversationCacheReady);
    }

    @Override
    public void onCacheReady() {
    }

    @Override
    public void onBackendReady() {
        // Unlike the list fragment, whose no-argument onBackendReady is empty, the activity asks
        // the mixin to run setupHockeyContact here.
        mConnectionMixin.setupHockeyContact();
    }

    @Override
    public void onPause() {
        super.onPause();
        // On both pause and resume the mixin receives this activity, and each call comes after
        // super.
        mConnectionMixin.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mConnectionMixin.onResume(this);
    }

    @Override
    public void handleResync() {
        // Only offer the resync dialog when the user is logged in
        if (Backend.hasCredentials()) {
            showResyncDialog();
        }
    }

    private void showResyncDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.handle_resync_dialog_title);
        builder.setMessage(R.string.handle_resync_dialog_body);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirming restarts the whole app through Utils.fullRestart; the dialog has no
                // negative button.
                Utils.fullRestart(SSMSFragmentActivity.this, 0, 700);
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the mixin and to the fragments, through super.
        mConnectionMixin.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showWaitDialog(final String title, final String message) {
        mConnectionMixin.showWaitDialog(title, message);
    }

    @Override
    public void showButtonCancelableWaitDialog(View lock, final String title,
                                               final String message) {
        // Delegates with a null id, so onDialogCanceled receives null for dialogs opened through
        // this overload.
        showButtonCancelableWaitDialog(lock, null, title, message);
    }

    @Override
    public void showButtonCancelableWaitDialog(View lock, final Integer id, final String title,
                                               final String message) {
        // The cancel listener forwards the caller's id, so an override of onDialogCanceled can
        // tell several dialogs apart.
        mConnectionMixin.showButtonCancelableWaitDialog(lock, title, message,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        SSMSFragmentActivity.this.onDialogCanceled(id, dialog);
                    }
                });
    }

    public void dismissWaitDialog() {
        mConnectionMixin.dismissWaitDialog();
    }

    public Settings getSettings() {
        return Backend.getSettings();
    }

    protected void onDialogCanceled(final Integer id, final DialogInterface dialog) {
        // Default reaction to a cancelled wait dialog is to abort the backend's pending async
        // operation; an override that skips super leaves that operation running.
        Backend.cancelAsyncOperation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The mixin is torn down after super.onDestroy, the reverse of onCreate, where super ran
        // first.
        mConnectionMixin.onDestroy();
    }

    protected boolean isBackendReady() {
        return mConnectionMixin.isBackendReady();
    }

    protected ConnectionMixin createConnectionMixin() {
        // The activity fills all three constructor roles. Subclasses may return a different mixin;
        // this is called once, from onCreate.
        return new ConnectionMixin(this, this, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when onBackKeyPressed returns true; otherwise the default
        // key handling proceeds.
        if (keyCode == KeyEvent.KEYCODE_BACK && onBackKeyPressed()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * to be overridden
     */
    public boolean onBackKeyPressed() {
        // Returning false keeps the normal back behaviour.
        return false;
    }
}
