/*
 * Resumes the backend from the background on the service's worker thread, then releases the wake
 * lock that the starting wakeful receiver acquired.
 */
package com.valtenia.ssms.handlers;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valtenia.ssms.backend.Backend;

public class WakeUpIntentService extends IntentService
{
    private final static String TAG = WakeUpIntentService.class.getName();
    public WakeUpIntentService()
    {
        super("WakeUpIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        resumeBackend();
        // Runs after the resume so the device stays awake until it finishes; without it the wake
        // lock would stay held.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    public void resumeBackend()
    {
        Backend.resumeFromBackground(this);
    }
}
