/*
 * Turns a notification-cancelled broadcast into a dismissal event for the backend, passing the
 * intent's extras along; any other action is ignored.
 */
package com.valtenia.ssms.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valtenia.ssms.backend.Backend;

public class StatusBarNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        Bundle data = intent.getExtras();

        if (intent.getAction().equals("com.valtenia.ssms.notification_cancelled"))
        {
            // Started first so the backend can handle the event posted next.
            Backend.start(ctx);
            Backend.onEvent(Backend.SystemMessage.MSG_NOTIFICATION_DISMISSED.obtain(data));
        }
    }
}
