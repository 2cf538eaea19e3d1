/*
 * Starts a dedicated looper thread and hands out a Handler bound to it, so messages sent through
 * handler() are processed on that thread by handleMessage, which subclasses override.
 */
package com.valtenia.ssms.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

public class HandlerCreator {

    private static final String TAG = HandlerCreator.class.getName();

    private Handler handler;
    private CountDownLatch handlerReady = new CountDownLatch(1);

    public HandlerCreator() {
        create();
    }

    public synchronized HandlerCreator create() {
        new Thread() {
            public void run() {
                Looper.prepare();
                // The Handler is built after Looper.prepare on the new thread, so it attaches to
                // that thread's looper.
                handler = createHandler();
                handlerReady.countDown();
                Looper.loop();
            }
        }.start();
        try {
            // Blocks the caller until the handler field is set, so handler() returns it right
            // after construction.
            handlerReady.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return this;
    }
    
    public synchronized Handler handler() {
        return handler;
    }

    protected Handler createHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                HandlerCreator.this.handleMessage(this, msg);
            }
        };
    }

    public void handleMessage(Handler handler, Message msg) {
    }

}
