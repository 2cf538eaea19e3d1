/*
 * Drives the expand and collapse of the left menu. Opening an item slides away the titles above it
 * one after another and grows its content view to fill the scroll view; closing reverses this. The
 * open item is kept in the static expanded_view_id, shared by all callers, with -1 meaning none,
 * and toggleLeftMenu picks its branch from that value alone. Heights come from fixed dip values
 * per title position.
 */
package com.valtenia.ssms.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valtenia.ssms.MainActivity;
import com.valtenia.ssms.R;
import com.valtenia.ssms.ui.components.LockableScrollView;

public class LeftMenuHelper {

    /**
     * Holds the title id of the open item, or -1 while the menu is collapsed.
     */
    public static int expanded_view_id = -1;

    /**
     * Listed top to bottom; a title's index here matches the position returned by positionOf.
     */
    private static final int[] leftMenuItemTitleIds = new int[] {
        R.id.left_menu_item_home_title,
        R.id.left_menu_item_account_title,
        R.id.left_menu_item_settings_title,
        R.id.left_menu_item_info_title,
        R.id.left_menu_item_sharing_title
    };

    /**
     * Only the four titles after home have content and close views; getContentViewIdFor and
     * getCloseViewIdFor map any other id to -1.
     */
    private static final int[] leftMenuItemContentIds = new int[] {
        R.id.left_menu_item_account_content,
        R.id.left_menu_item_settings_content,
        R.id.left_menu_item_info_content,
        R.id.left_menu_item_sharing_content
    };

    private static final int[] leftMenuItemCloseIds = new int[] {
        R.id.left_menu_item_account_close,
        R.id.left_menu_item_settings_close,
        R.id.left_menu_item_info_close,
        R.id.left_menu_item_sharing_close
    };

    public static void collapseAllContentViews(FragmentActivity activity) {
        for (int id : leftMenuItemContentIds) {
            View v = activity.findViewById(id);
            if (v != null) {
                // Sets the layout height directly; content views not found in the activity are
                // skipped.
                v.getLayoutParams().height = 0;
            }
        }
    }

    public static void hideAllCloseViews(FragmentActivity activity) {
        for (int id : leftMenuItemCloseIds) {
            View v = activity.findViewById(id);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * With nothing open, opens the given item; otherwise closes the open item, whatever id is
     * passed in.
     */
    public static void toggleLeftMenu(MainActivity activity, int leftMenuItemTitleId) {

        LockableScrollView parentScrollView = ((LockableScrollView) activity.findViewById(R.id.parent_scrollview));
        // The scroll view's measured height is the full height the content grows to, less its own
        // title's height.
        int parentViewHeight = parentScrollView.getMeasuredHeight();

        if(expanded_view_id == -1) {
            parentScrollView.scrollToStartAndLock();
            int idx = positionOf(leftMenuItemTitleId);
            // The title animations share 300 ms. Example: the info item at position 3 gives 75 ms
            // each, so titles 2, 1 and 0 collapse at delays 0, 75 and 150, nearest first, while
            // the content grows over 300 ms from time 0.
            int duration = (300 / (idx + 1));
            int currDelay = 0;
            for (int i = idx - 1; i >= 0; i--) {
                View v = activity.findViewById(leftMenuItemTitleIds[i]);
                new LeftMenuAnimation(v, calculateMenuHeight(activity, i), 0, duration, currDelay);
                currDelay += duration;
            }

            View v = activity.findViewById(getContentViewIdFor(leftMenuItemTitleId));
            // The content ends at the scroll view's height minus the title's height, so the title
            // and its content together fill the scroll view.
            new LeftMenuAnimation(v, 0, parentViewHeight - calculateMenuHeight(activity, idx), 300, 0);
            activity.findViewById(getCloseViewIdFor(leftMenuItemTitleId)).setVisibility(View.VISIBLE);
            expanded_view_id = leftMenuItemTitleId;

        } else {
            parentScrollView.unlock();
            int idx = positionOf(expanded_view_id);
            int duration = 300 / (idx + 1);
            int currDelay = 0;
            // Titles reappear top to bottom, the reverse of the collapse order, with the same
            // duration per title.
            for (int i = 0; i < idx; i++) {
                View v = activity.findViewById(leftMenuItemTitleIds[i]);
                new LeftMenuAnimation(v, 0, calculateMenuHeight(activity, i), duration, currDelay);
                currDelay += duration;
            }

            View v = activity.findViewById(getContentViewIdFor(expanded_view_id));
            new LeftMenuAnimation(v, parentViewHeight - calculateMenuHeight(activity, idx), 0, 300, 0);
            activity.findViewById(getCloseViewIdFor(expanded_view_id)).setVisibility(View.GONE);

            // Resets the activity's settings and info panels before the menu state is cleared.
            activity.showDefaultSettings(null);
            activity.showDefaultInfo(null);

            expanded_view_id = -1;
        }
    }

    private static int positionOf(int id) {
        int pos = -1;

        if(id == R.id.left_menu_item_home_title) {
            pos = 0;
        } else if(id == R.id.left_menu_item_account_title) {
            pos = 1;
        } else if(id == R.id.left_menu_item_settings_title) {
            pos = 2;
        } else if(id == R.id.left_menu_item_info_title) {
            pos = 3;
        } else if(id == R.id.left_menu_item_sharing_title) {
            pos = 4;
        }

        return pos;
    }

    private static int getContentViewIdFor(int id) {
        int content_view_id = -1;

        if(id == R.id.left_menu_item_account_title) {
            content_view_id = R.id.left_menu_item_account_content;
        } else if(id == R.id.left_menu_item_settings_title) {
            content_view_id = R.id.left_menu_item_settings_content;
        } else if(id == R.id.left_menu_item_info_title) {
            content_view_id = R.id.left_menu_item_info_content;
        } else if(id == R.id.left_menu_item_sharing_title) {
            content_view_id = R.id.left_menu_item_sharing_content;
        }

        return content_view_id;
    }

    private static int getCloseViewIdFor(int id) {
        int close_view_id = -1;

        if(id == R.id.left_menu_item_account_title) {
            close_view_id = R.id.left_menu_item_account_close;
        } else if(id == R.id.left_menu_item_settings_title) {
            close_view_id = R.id.left_menu_item_settings_close;
        } else if(id == R.id.left_menu_item_info_title) {
            close_view_id = R.id.left_menu_item_info_close;
        } else if(id == R.id.left_menu_item_sharing_title) {
            close_view_id = R.id.left_menu_item_sharing_close;
        }

        return close_view_id;
    }

    private static int calculateMenuHeight(Context ctx, int i) {
        // The first title (home) is 101 dip high and all others are 62 dip, converted to pixels
        // for the current display.
        return UIUtils.dipsToPixels(ctx, (i == 0) ? 101.0f : 62.0f);
    }
}
