/*
 * Shows user-facing messages as toasts. Each named notification loads its text from a string
 * resource and shows it with the long duration, while bigToast and shortToast take arbitrary text.
 * Showing a toast needs a thread with a Looper, in practice the main thread.
 */
package com.valtenia.ssms.utils;

import android.content.Context;
import android.widget.Toast;

import com.valtenia.ssms.R;

/**
 *
 * All notificator functions will use Android Toast
 *
 * static void bigToast(Context ctx, String msg);
 * static void shortToast(Context ctx, String msg);
 */
public class Notificator {

    private static final String TAG = Notificator.class.getName();

    /**
     * The named notification methods differ only in the string resource they read.
     */
    static public void genericTryAgainError(Context ctx) {
        String text = ctx.getString(R.string.genericTryAgainError);
        bigToast(ctx, text);
    }

    static public void notSendDueNoServerConnection(Context ctx) {
        String text = ctx.getString(R.string.Notificator_notSendDueNoServerConnection);
        bigToast(ctx, text);
    }

    static public void noDeliveriesChoiceAvailable(Context ctx) {
        String text = ctx.getString(R.string.Notificator_noDeliveriesChoiceAvailable);
        bigToast(ctx, text);
    }

    static public void noEnoughCredit(Context ctx) {
        String text = ctx.getString(R.string.Notificator_noEnoughCredit);
        bigToast(ctx, text);
    }

    static public void messageTooLong(Context ctx) {
        String text = ctx.getString(R.string.Notificator_messageTooLong);
        bigToast(ctx, text);
    }

    static public void sendToStaleContact(Context ctx) {
        String text = ctx.getString(R.string.Notificator_sendToStaleContact);
        bigToast(ctx, text);
    }

    static public void contactNotSyncedYet(Context ctx) {
        String text = ctx.getString(R.string.Notificator_contactNotSyncedYet);
        bigToast(ctx, text);
    }

    static public void bigToast(Context ctx, String msg) {
        makeToast(ctx, msg, Toast.LENGTH_LONG);
    }

    static public void shortToast(Context ctx, String msg) {
        makeToast(ctx, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Creates and shows the toast at once; the instance is not kept, so it cannot be cancelled
     * later.
     */
    static private void makeToast(Context ctx, String msg, int length) {
        Toast toast = Toast.makeText(ctx, msg, length);
        toast.show();
    }
}
