/*
 * Runs a billing helper that processes the store inventory through a task queue. Purchases ready
 * to be consumed are forwarded to the backend as MSG_READY_TO_CONSUME events carrying the purchase
 * under "purchase". start must run before consume or stop has anything to act on.
 */
package com.valtenia.ssms.backend;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.util.Purchase;
import com.valtenia.ssms.utils.BillingHelper;
import com.valtenia.ssms.utils.TaskQueue;

/** Fetches android billing server inventory */
class InventoryMonitor {
  private static final String TAG = InventoryMonitor.class.getName();

  private BillingHelper billingHelper;
  private TaskQueue taskQueue = new TaskQueue();

  public synchronized InventoryMonitor start(Context ctx) {
    billingHelper = new BillingHelper(ctx) {
      @Override
      public void onSetupFailed() {
        // Nulling the helper makes the queued task and consume skip it after a failed setup.
        billingHelper = null;
      }

      @Override
      public void backendConsume(Purchase purchase) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("purchase", purchase);
        Backend.onEvent(Backend.SystemMessage.MSG_READY_TO_CONSUME.obtain(bundle));
      }
    };
    // The task is built with 10*60*1000 ms, which is ten minutes.
    taskQueue.post(new TaskQueue.Task(10*60*1000) {
      public void run() {
        if (billingHelper != null)
          billingHelper.processInventory();
      }
    });
    return this;
  }

  public void consume(Purchase purchase) {
    if (billingHelper != null)
      billingHelper.consume(purchase);
  }

  public synchronized void stop() {
    // Drops every pending task on the queue's handler before the helper is destroyed.
    taskQueue.handler().removeCallbacksAndMessages(null);
    if (billingHelper != null)
      billingHelper.destroy();
  }
}
