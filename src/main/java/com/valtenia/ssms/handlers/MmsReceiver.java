/*
 * Receives broadcasts and takes no action on them, so any intent delivered here is dropped.
 */
package com.valtenia.ssms.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        // Noop
    }
}
