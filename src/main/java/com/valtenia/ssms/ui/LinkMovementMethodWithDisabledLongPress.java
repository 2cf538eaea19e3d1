/*
 * One shared instance replaces a TextView's movement method and filters its touch events. A
 * release that comes at least the long-press timeout after its press is swallowed; every other
 * event goes to LinkMovementMethod, which handles link taps.
 */
package com.valtenia.ssms.ui;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Keeps links in a message clickable while a long press still belongs to the list: the long press
 * opens the list's context menu (the text view passes it up to its parent), and the release that
 * ends it must not open the link as well.
 */
public class LinkMovementMethodWithDisabledLongPress extends LinkMovementMethod {

    /**
     * Created lazily by getInstance and shared by all text views; it has no fields of its own,
     * since each call receives its widget and buffer.
     */
    private static LinkMovementMethodWithDisabledLongPress instance = null;

    /**
     * Applied on every Android version: the plain LinkMovementMethod fires a link on any release,
     * also on the one that ends a long press.
     */
    public static void setMovementMethodDependingOnAndroidVersion(TextView textView) {
        textView.setMovementMethod(getInstance());
    }

    public static LinkMovementMethodWithDisabledLongPress getInstance() {
        if (instance == null) {
            instance = new LinkMovementMethodWithDisabledLongPress();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // A touch held for the long-press timeout has opened the context menu; its release only
        // clears the link highlight.
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
            // Example: if the timeout were 500 ms, a release 600 ms after the press would be
            // dropped here, while one after 200 ms would reach the link.
            Selection.removeSelection(buffer);
            // Returning true marks the event handled, so the superclass never sees it and fires no
            // link.
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
