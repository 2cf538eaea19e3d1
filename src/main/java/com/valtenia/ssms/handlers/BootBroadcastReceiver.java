/*
 * Starts WakeUpIntentService under a wake lock for any broadcast it receives, ignoring the
 * incoming intent's contents.
 */
package com.valtenia.ssms.handlers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BootBroadcastReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent unused)
    {
        Intent intent = new Intent(context, WakeUpIntentService.class);
        startWakefulService(context, intent);
    }
}
