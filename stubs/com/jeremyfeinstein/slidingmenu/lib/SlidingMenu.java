/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry
 * serves. Here it is a plain FrameLayout that takes over the activity's content view and holds the
 * content, the left menu and the right (secondary) menu, showing one of the three at a time. It
 * neither slides nor animates; menus open and close through the show methods only.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private int mode;
    private int touchModeAbove;
    private float behindScrollScale;
    private int behindOffset;

    private View content;
    private View menu;
    private View secondaryMenu;
    private View showing;

    private OnCloseListener onCloseListener;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        // Mode, touch mode and scroll scale are only stored and never read here, whereas in the
        // library they choose the menu sides and where a drag may open a menu.
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setBehindScrollScale(float behindScrollScale) {
        this.behindScrollScale = behindScrollScale;
    }

    /**
     * The offset is the part of the screen an open menu leaves free, as in the library. It is kept
     * as the menus' margin toward the content side.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        if (menu != null) {
            menu.setLayoutParams(menuParams(true));
        }
        if (secondaryMenu != null) {
            secondaryMenu.setLayoutParams(menuParams(false));
        }
    }

    /**
     * Moves the activity's content view into this menu and puts the menu in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored and the content view is always taken, as the library does for
        // SLIDING_CONTENT. The library takes the window's decor for SLIDING_WINDOW and refuses
        // other values.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = contentParent.getChildAt(0);
        if (content != null) {
            contentParent.removeView(content);
            addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        show(content);
    }

    public void setMenu(int layoutResId) {
        removeView(menu);
        menu = inflateMenu(layoutResId, true);
    }

    public void setSecondaryMenu(int layoutResId) {
        removeView(secondaryMenu);
        secondaryMenu = inflateMenu(layoutResId, false);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public void showContent() {
        show(content);
    }

    public void showMenu() {
        show(menu);
    }

    public void showSecondaryMenu() {
        show(secondaryMenu);
    }

    public boolean isMenuShowing() {
        // This is true for the left menu only, whereas the library's isMenuShowing is also true
        // while the secondary menu shows.
        return showing != null && showing == menu;
    }

    public boolean isSecondaryMenuShowing() {
        return showing != null && showing == secondaryMenu;
    }

    /**
     * Inflated through the activity's inflater, so fragment tags in a menu layout are added to the
     * activity's fragment manager.
     */
    private View inflateMenu(int layoutResId, boolean left) {
        View view = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        view.setVisibility(View.GONE);
        addView(view, menuParams(left));
        return view;
    }

    private LayoutParams menuParams(boolean left) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        if (left) {
            params.rightMargin = behindOffset;
        } else {
            params.leftMargin = behindOffset;
        }
        return params;
    }

    private void show(View view) {
        if (view == null || view == showing) {
            return;
        }
        // Leaving a menu closes it, also when the other menu opens next.
        boolean closing = showing != null && showing != content;
        if (closing && onCloseListener != null) {
            onCloseListener.onClose();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child == view ? View.VISIBLE : View.GONE);
        }
        showing = view;
        if (closing && onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }
}
