/*
 * A LinearLayout row that fills its child views from one conversation's values in initialize.
 * Every call sets every child, visibility included, because a recycled row otherwise keeps the
 * previous conversation's state.
 */
package com.valtenia.ssms.ui;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtenia.ssms.R;

/**
 * Root view of one conversation overview row (layout conversation_overview_row), filled by
 * ConversationOverviewAdapter.
 */
public class ConversationOverviewRow extends LinearLayout {

    /**
     * The two-argument constructor is the one layout inflation uses, so the row can be the root of
     * its XML layout.
     */
    public ConversationOverviewRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A groupSize above 0 marks a group conversation. The unread count shows only when above 0.
     */
    public void initialize(Uri avatar, String name, String displayTime, SpannableString overviewText,
                           int unreadCount, int groupSize) {
        // A recycled row may have been hidden for a message that was gone.
        setVisibility(VISIBLE);

        ((ImageView) findViewById(R.id.overview_avatar)).setImageURI(avatar);
        ((TextView) findViewById(R.id.overview_name)).setText(name);
        ((TextView) findViewById(R.id.overview_time)).setText(displayTime);
        ((TextView) findViewById(R.id.overview_text)).setText(overviewText);

        TextView unread = (TextView) findViewById(R.id.overview_unread);
        // The count is set even when it will be hidden; with 0 the view is gone, so a recycled row
        // never shows a stale number.
        unread.setText(String.valueOf(unreadCount));
        unread.setVisibility(unreadCount > 0 ? VISIBLE : GONE);

        findViewById(R.id.overview_group).setVisibility(groupSize > 0 ? VISIBLE : GONE);
    }
}
