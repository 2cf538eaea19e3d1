/*
 * Forwards each SMS broadcast to the backend: the broadcast's extras are tagged with the intent's
 * action, the backend is started, and the extras are posted as a received-SMS system message.
 */
package com.valtenia.ssms.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.SMSBackend;

/**
 * Hands an incoming SMS to the backend: the "pdus" with the action, since the backend takes
 * SMS_DELIVER from API 19 on and SMS_RECEIVED below it.
 */
public class SmsReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        Bundle data = intent.getExtras();
        data.putString(SMSBackend.ACTION_KEY, intent.getAction());
        // Called before onEvent, so the backend has been started by the time the message is
        // posted.
        Backend.start(ctx);
        Backend.onEvent(Backend.SystemMessage.MSG_SMS_RECEIVED.obtain(data));
    }
}
