/*
 * Feeds the conversation overview list from an array of message sequence numbers, one per row.
 * UpdateOverviewTask loads the array in the background through a repeatable executor and then
 * replaces it and notifies the list. Each row looks up its message in the backend when drawn.
 * Until the first load finishes, the count is zero. destroy stops the executor.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.domain.ChatContactGroup;
import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.ContactRef;
import com.valtenia.ssms.domain.IContact;
import com.valtenia.ssms.domain.Message;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.utils.AsyncTaskRepetibleExecutor;
import com.valtenia.ssms.utils.CustomFontSpan;
import com.valtenia.ssms.utils.SSMSServiceAsyncTask;
import com.valtenia.ssms.utils.Utils;

public class ConversationOverviewAdapter extends BaseAdapter {
    private final static String TAG = ConversationOverviewAdapter.class.getName();
    private Activity activity;
    private AsyncTaskRepetibleExecutor<Void> repetibleExecutor = new AsyncTaskRepetibleExecutor<Void>();
    /**
     * Null until the first load completes; each entry doubles as the row's item id.
     */
    private int[] messageSeqs = null;

    public ConversationOverviewAdapter(Activity activity) {
        this.activity = activity;
        // The list starts empty and fills once the background load finishes.
        refresh();
    }

    public static ConversationOverviewAdapter setAdapter(ListFragment listFragment, Activity activity) {
        ConversationOverviewAdapter adapter = new ConversationOverviewAdapter(activity);
        listFragment.setListAdapter(adapter);

        ListView listview = listFragment.getListView();
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return adapter;
    }

    public void refresh() {
        // Every call launches a new UpdateOverviewTask through the same executor.
        repetibleExecutor.launch(activity.getApplicationContext(), new UpdateOverviewTask());
    }

    public void destroy() {
        repetibleExecutor.destroy();
    }

    @Override
    public int getCount() {
        return messageSeqs == null ? 0 : messageSeqs.length;
    }

    @Override
    public Message getItem(int position) {
        // The message is fetched from the backend on each call and may be null, in which case
        // getView hides the row.
        return Backend.getMessage((int) getItemId(position));
    }

    @Override
    public long getItemId(int position) {
        return messageSeqs[position];
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Single contacts are counted by contact id and chat groups by group id; any other ref type
     * gives 0.
     */
    public int getUnreadCount(ContactRef contactRef) {
        int count = 0;
        if (contactRef instanceof SingleContactRef) {
            count = Backend.getConversationUnreadCount(((SingleContactRef) contactRef).getContactId());
        }
        if (contactRef instanceof ChatContactRef) {
            count = Backend.getGroupConversationUnreadCount(((ChatContactRef)contactRef).getGroupId());
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getViewTypeCount is 1, so any recycled view is a row inflated from this same layout.
        ConversationOverviewRow row = (ConversationOverviewRow) convertView;
        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = (ConversationOverviewRow) inflater.inflate(R.layout.conversation_overview_row, parent, false);
        }
        Message message = getItem(position);

        if (message == null) {
            row.setVisibility(View.GONE);
        } else {
            row.setVisibility(View.VISIBLE);
            IContact recipient = message.getRecipient().getIContact();
            IContact author = message.getAuthor() == null
                    ? null
                    : message.getAuthor().getIContact();
            int groupSize = 0;

            // Only a ChatContactGroup with at least one member counts as a group for the overview
            // text.
            if (recipient instanceof ChatContactGroup) {
                groupSize = ((ChatContactGroup) recipient).size();
            }
            String name = recipient.getName();
            name = (name == null) ? "" : name;

            row.initialize(
                    recipient.getAvatar(),
                    name,
                    Utils.getDisplayTime(message.getTime()),
                    getOverviewText(message, groupSize > 0),
                    getUnreadCount(message.getRecipient()),
                    groupSize
            );
        }

        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    private SpannableString getOverviewText(Message lastMessage, boolean isGroup) {
        // Newlines become spaces and carriage returns are replaced, so the preview stays on one
        // line.
        SpannableString message = new SpannableString(
                lastMessage.getOverview(activity).replace("\n", " ").replace("\r", "\uFEFF")
        );

        // Action messages are italicised as a whole. Inbound group messages get the author as a
        // bold prefix: author "Ana" and text "hi" give "Ana: hi", with bold over the first 5
        // characters. A null author name gives no prefix.
        if (lastMessage.getAction() != null) {
            SpannableString style = new SpannableString(message);
            style.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, style.length(), 0);
            message = style;
        } else if (isGroup && lastMessage != null && !lastMessage.isOutbound()) {
            IContact authorContact = lastMessage.getAuthor().getIContact();
            String authorName = authorContact.getName();
            authorName = authorName == null ? "" : authorName + ": ";

            SpannableString style = new SpannableString(authorName + message);
            style.setSpan(new CustomFontSpan(activity, CustomFontSpan.SupportedTypeface.BOLD), 0, authorName.length(), 0);
            message = style;
        }

        return message;
    }

    private class UpdateOverviewTask extends SSMSServiceAsyncTask<Void, Void, int[]> {
        @Override
        public int[] onSafeBackground(Void... param) {
            return Backend.getOverviewMessageSeqs();
        }

        @Override
        public void onSafePostExecute(int[] r) {
            // This runs after the background load; the array is swapped and the list redrawn
            // together.
            messageSeqs = r;
            ConversationOverviewAdapter.this.notifyDataSetChanged();
        }
    }
}
