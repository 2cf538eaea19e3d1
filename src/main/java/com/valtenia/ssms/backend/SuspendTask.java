/*
 * Suspends the native backend after five minutes of idleness and resumes it on demand.
 * enqueueSuspend schedules a delayed check on the handler. resume posts message 0, which cancels
 * any pending check and resumes the backend if it was suspended. Both run on the handler's thread,
 * so only that thread changes the suspended flag.
 */
package com.valtenia.ssms.backend;

import android.os.Handler;
import android.os.Message;

import com.valtenia.ssms.utils.HandlerCreator;
import com.valtenia.ssms.utils.Log;

class SuspendTask {
    private static final String TAG = SuspendTask.class.getName();

    /**
     * 300000 ms.
     */
    private final static long IDLE_TIME_TO_SUSPEND = 1000*60*5;

    private Boolean suspended = false;

    private Runnable suspendTask = new Runnable() {
        @Override
        public void run() {
            // Suspension is skipped while a resume message is queued or a transaction is pending.
            // A skipped check is not rescheduled.
            if (!suspended &&
                    !handlerCreator.handler().hasMessages(0) &&
                    !NativeBackend.isTxPending()) {
                Log.d(TAG, "suspend");
                NativeBackend.suspend();
                suspended = true;
            }
        }
    };

    private HandlerCreator handlerCreator = new HandlerCreator() {
        @Override
        public void handleMessage(Handler handler, Message msg) {
            // Always remove suspend handlers
            handler.removeCallbacks(suspendTask);
            if (suspended) {
                Log.d(TAG, "resume");
                NativeBackend.resume();
                suspended = false;
            }
        }
    };

    public void resume() {
        handlerCreator.handler().sendEmptyMessage(0);
    }

    public void enqueueSuspend() {
        handlerCreator.handler().postDelayed(suspendTask, IDLE_TIME_TO_SUSPEND);
    }
}
