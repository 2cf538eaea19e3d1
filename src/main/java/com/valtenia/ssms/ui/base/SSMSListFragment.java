/*
 * Base list fragment that wires itself to a ConnectionMixin in onCreate and shows an empty list
 * until the backend is ready. It forwards wait-dialog and backend-ready calls to the mixin. The
 * mixin is built with the hosting activity as its context, so createConnectionMixin and the
 * helpers that reach the activity depend on the fragment being attached. Subclasses pass a layout
 * id for the placeholder rows and can override retainInstance, onDialogCanceled and
 * createConnectionMixin.
 */
package com.valtenia.ssms.ui.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.Settings;
import com.valtenia.ssms.ui.FragmentDetachedException;

import java.util.ArrayList;

public abstract class SSMSListFragment extends ListFragment implements
		ConnectionMixin.ConnectionMixinListener, SSMSContext {

	private final static String TAG = SSMSListFragment.class.getName();

	private ConnectionMixin mConnectionMixin;

	private int emptyLayoutId;

	/**
	 * emptyLayoutId is the item layout for the placeholder ArrayAdapter set in onCreate.
	 */
	public SSMSListFragment(int emptyLayoutId) {
		super();
		this.emptyLayoutId = emptyLayoutId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retainInstance hook is read once here, before the mixin exists, so changing its
		// result later has no effect.
		setRetainInstance(retainInstance());

		mConnectionMixin = createConnectionMixin();
		mConnectionMixin.onCreate();

		// Empty placeholder adapter until the backend is ready
		final Activity activity = getActivity();
		// The readiness check and the adapter assignment run under the fragment's own lock. When
		// the backend is not ready, the list gets an adapter with zero items rather than no
		// adapter. When the activity is null, no adapter is set.
		synchronized (this) {
			if (!mConnectionMixin.isBackendReady() && activity != null) {
				setListAdapter(new ArrayAdapter<String>(activity, emptyLayoutId,
						new ArrayList<String>()));
			}
		}
	}

	public boolean retainInstance() {
		return false;
	}

	@Override
	public void onBackendReady(boolean isContactsCacheReady, boolean isConversationCacheReady) {
		mConnectionMixin.onBackendReady(isContactsCacheReady, isConversationCacheReady);
	}

	@Override
	public void onCacheReady() {
	}

	@Override
	public void onBackendReady() {
	}

	@Override
	public void showButtonCancelableWaitDialog(View lock, final String title,
	                                           final String message) {
		// Null id: onDialogCanceled gets null for dialogs opened this way.
		showButtonCancelableWaitDialog(lock, null, title, message);
	}

	@Override
	public void showButtonCancelableWaitDialog(View lock, final Integer id, final String title,
	                                           final String message) {
		mConnectionMixin.showButtonCancelableWaitDialog(lock, title, message,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						SSMSListFragment.this.onDialogCanceled(id, dialog);
					}
				});
	}

	public void dismissWaitDialog() {
		mConnectionMixin.dismissWaitDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Teardown order mirrors the activity: super first, then the mixin.
		mConnectionMixin.onDestroy();
	}

	public Settings getSettings() {
		return Backend.getSettings();
	}

	public View findViewById(int id) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			// Lookups go to the activity's view hierarchy, not the fragment's own view. A detached
			// fragment throws FragmentDetachedException instead of returning null.
			throw new FragmentDetachedException();
		}
		return activity.findViewById(id);
	}

	protected void onDialogCanceled(final Integer id, final DialogInterface dialog) {
		Backend.cancelAsyncOperation();
	}

	protected boolean isBackendReady() {
		return mConnectionMixin.isBackendReady();
	}

	protected boolean isSMSIntegrationEnabled() {
		return Backend.isSMSIntegrationEnabled();
	}

	protected ConnectionMixin createConnectionMixin() {
		// getActivity() is evaluated when this runs from onCreate, so the mixin holds the activity
		// the fragment was attached to at creation.
		return new ConnectionMixin(this, getActivity(), this);
	}

	protected FragmentManager getSupportFragmentManager() {
		// Requires an attached fragment, because getActivity() is dereferenced here without the
		// null check that findViewById makes.
		return getActivity().getSupportFragmentManager();
	}

	protected Activity getNullableActivity() {
		// Returns the host activity, or null when detached, for callers that handle the null
		// themselves.
		return getActivity();
	}
}
