/*
 * Fragment version of the activity base. It builds its own ConnectionMixin in onCreate, with the
 * host activity as context and itself as listener and message target, so its readiness follows its
 * own requireCache. Unlike the activity base, it forwards neither pause nor resume to the mixin,
 * so it never suspends or resumes the backend. Its onBackendReady does nothing.
 */
package com.valtenia.ssms.ui.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.Settings;
import com.valtenia.ssms.ui.FragmentDetachedException;

public abstract class SSMSFragment extends Fragment implements ConnectionMixin.ConnectionMixinListener, SSMSContext {
    private static final String TAG = SSMSFragment.class.getName();

    private ConnectionMixin mConnectionMixin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity must be non-null at this point, since it becomes the mixin's context.
        mConnectionMixin = createConnectionMixin();
        mConnectionMixin.onCreate();
    }

    public void showButtonCancelableWaitDialog(View lock, String title, String msg) {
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

    public void onBackendReady(boolean loadContactsCache, boolean loadConversationsCache) {
        mConnectionMixin.onBackendReady(loadContactsCache, loadConversationsCache);
    }

    public void onCacheReady() {
    }

    /**
     * Unlike the activity base, does not set the crash reporter contact.
     */
    public void onBackendReady() { }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mConnectionMixin.onDestroy();
    }

    public Settings getSettings() {
        return Backend.getSettings();
    }

    protected void onDialogCanceled(Integer id, DialogInterface dialog) {
        Backend.cancelAsyncOperation();
    }

    protected boolean isBackendReady() {
        return mConnectionMixin.isBackendReady();
    }

    protected ConnectionMixin createConnectionMixin() {
        return new ConnectionMixin(this, getActivity(), this);
    }

    /**
     * Searches the host activity's whole view hierarchy, not only this fragment's view, and throws
     * FragmentDetachedException when the fragment has no activity.
     */
    protected View findViewById(int id) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return activity.findViewById(id);
        }
        throw new FragmentDetachedException();
    }
}
