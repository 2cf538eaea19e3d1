/*
 * Ties an activity to ConnectionMixin. onCreate builds the mixin with this activity as listener,
 * context and message target, and pause, resume, result and destroy are forwarded to it.
 * Backend-ready events come in through onBackendReady(boolean, boolean); the mixin then calls back
 * onBackendReady() or onCacheReady(), depending on requireCache. Wait dialogs are shown through
 * the mixin, and cancelling one calls onDialogCanceled.
 */
package com.valtenia.ssms.ui.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.Settings;

/**
 * Abstract base class for SSMS activities.  It hooks into the SSMS lifecycle.
 *
 */
public abstract class SSMSActivity extends Activity implements ConnectionMixin.ConnectionMixinListener, SSMSContext {
    private static final String TAG = SSMSActivity.class.getName();

    private ConnectionMixin mConnectionMixin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses may override createConnectionMixin. Building the mixin starts the backend.
        mConnectionMixin = createConnectionMixin();
        mConnectionMixin.onCreate();
    }

    public void onBackendReady(boolean loadContactsCache, boolean loadConversationsCache) {
        mConnectionMixin.onBackendReady(loadContactsCache, loadConversationsCache);
    }

    public void onCacheReady() {
    }

    public void onBackendReady() {
        // Overrides that skip super leave the crash reporter contact unset.
        mConnectionMixin.setupHockeyContact();
    }

    @Override
    public void onPause() {
        super.onPause();
        mConnectionMixin.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mConnectionMixin.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        mConnectionMixin.onActivityResult(this, requestCode, resultCode, intent);
    }

    public void showButtonCancelableWaitDialog(View lock, String title, String msg) {
        // A null id tells onDialogCanceled that no particular dialog was meant.
        showButtonCancelableWaitDialog(lock, null, title, msg);
    }

    public void showButtonCancelableWaitDialog(View lock, final Integer id, String title, String msg) {
        mConnectionMixin.showButtonCancelableWaitDialog(lock, title, msg,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        onDialogCanceled(id, dialog);
                    }
                });

    }

    public void dismissWaitDialog() {
        mConnectionMixin.dismissWaitDialog();
    }

    public Settings getSettings() {
        return Backend.getSettings();
    }

    protected void onDialogCanceled(Integer id, DialogInterface dialog) {
        // By default the cancel button aborts the running backend operation; overrides can use id
        // to tell dialogs apart.
        Backend.cancelAsyncOperation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The mixin is torn down after the platform's own destroy handling.
        mConnectionMixin.onDestroy();
    }

    protected ConnectionMixin createConnectionMixin() {
        return new ConnectionMixin(this, this, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When onBackKeyPressed returns true, the back key is consumed and super is not called.
        return (keyCode == KeyEvent.KEYCODE_BACK && onBackKeyPressed()) || super.onKeyDown(keyCode, event);
    }

    public boolean onBackKeyPressed() {
        return false;
    }
}
