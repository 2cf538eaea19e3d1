/*
 * Shows the conversation list only once the conversation cache is ready. onCacheReady creates the
 * adapter and wires the long-press menu. onResume and conversation-change events reload the list
 * through refresh. The adapter field is the shared state, and every path checks it for null
 * because resume and change events can arrive before the cache is ready. onDestroy releases the
 * adapter if one was made.
 */
package com.valtenia.ssms.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.base.SSMSListFragment;
import com.valtenia.ssms.ui.dialog.ConversationMenuDialog;
import com.valtenia.ssms.utils.Log;

/**
 * Main content of MainActivity: one row per conversation with its latest message. A tap opens the
 * conversation, a long press offers to delete it. The list reloads on every conversation change.
 */
public class ConversationOverviewFragment extends SSMSListFragment
        implements SystemMessageHandler.ConversationChangeListener {

    private static final String TAG = ConversationOverviewFragment.class.getName();

    /**
     * Null until the conversation cache is ready.
     */
    private ConversationOverviewAdapter adapter;

    public ConversationOverviewFragment() {
        // The base list fragment is given the layout of one conversation row.
        super(R.layout.conversation_overview_row);
    }

    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        // Only the conversation cache is requested; the null adapter until onCacheReady follows
        // from this.
        return ConnectionMixin.CacheDependency.CONVERSATION_ONLY;
    }

    /**
     * Like its host MainActivity, it shows no wait dialog; the list stays empty until ready.
     */
    @Override
    protected ConnectionMixin createConnectionMixin() {
        return new ConnectionMixin(this, getActivity(), this, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conversation_overview, container, false);
    }

    @Override
    public void onCacheReady() {
        Log.d(TAG, "onCacheReady");
        // The returned adapter is kept so that refresh, onDestroy and both click handlers work on
        // the same instance.
        adapter = ConversationOverviewAdapter.setAdapter(this, getActivity());

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item opens no menu, yet the press is still consumed below.
                Message message = adapter.getItem(position);
                if (message != null) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // The dialog is built for the conversation's recipient; the tag names it in
                    // the fragment manager.
                    ft.add(ConversationMenuDialog.newInstance(message.getRecipient()), "conversationMenu");
                    // Allowing state loss lets the menu open after the activity saved its state,
                    // but the dialog is then not restored.
                    ft.commitAllowingStateLoss();
                }
                // Returning true consumes the long press, so no regular item click follows it.
                return true;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows of messages that are gone are hidden and open nothing.
        Message message = adapter == null ? null : adapter.getItem(position);
        if (message != null) {
            Navigator.redirectToConversation(getActivity(), message.getRecipient());
        }
    }

    @Override
    public void onConversationChanged() {
        Log.d(TAG, "conversation changed");
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current after coming back from another screen,
        // not only on change events.
        refresh();
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Lets the adapter release what it holds; this is skipped when the cache never became
            // ready.
            adapter.destroy();
        }
        super.onDestroy();
    }

    /**
     * Does nothing before onCacheReady has set the adapter.
     */
    private void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
    }
}
