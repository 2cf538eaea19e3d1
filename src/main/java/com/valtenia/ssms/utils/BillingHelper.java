/*
 * Wraps an in-app billing helper so that purchases are consumed on a background thread and owned
 * items found in the inventory are handed to the subclass. Setup runs on its own thread and
 * reports to onIabSetupFinished, which starts the queue processor and sets ready. consume only
 * enqueues a purchase; the processor thread takes purchases off the queue and consumes them
 * through the helper. An IllegalStateException from the helper, in processInventory or in the
 * processor, makes initHelper rebuild it, and destroy stops the loop and disposes the helper.
 */
package com.valtenia.ssms.utils;

import android.content.Context;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.valtenia.ssms.domain.SmsPack;

import java.util.concurrent.ArrayBlockingQueue;

public abstract class BillingHelper implements IabHelper.OnIabSetupFinishedListener  {
    
    private static final String TAG = BillingHelper.class.getName();

    private IabHelper iabHelper;
    private Context ctx;
    
    /**
     * Holds at most 300 purchases; consume blocks while the queue is full.
     */
    private ArrayBlockingQueue<Purchase> consumingPurchases = new ArrayBlockingQueue<Purchase>(300);
    private boolean stop = false;
    private boolean ready = false;
    
    public BillingHelper(Context ctx) {
        this.ctx = ctx;
        initHelper(ctx);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if ( ! result.isSuccess() ) {
            Log.d(TAG, "Problem setting up In-app Billing: " + result);
            onSetupFailed();
        } else {
            Log.d(TAG, "In-app Billing set up" + result);
            startQueueProcessor();
            ready = true;
        }
    }

    public void consume(Purchase purchase) {
        try {
            consumingPurchases.put(purchase);
        } catch (InterruptedException e) {}
    }
    
    public void processInventory() {
        try {
            if (ready) {
                Log.d(TAG, "check inventory");
                // Queries owned purchases only, without product details; each SKU from SmsPack
                // that has a purchase goes to backendConsume rather than being consumed here.
                Inventory inv = iabHelper.queryInventory(false, null);           
                if (inv != null) {
                    String[] skus = SmsPack.findAllSkus();
                    for (String sku : skus) {
                        Purchase p = inv.getPurchase(sku);
                        if (p != null) {
                            backendConsume(p);
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "error processing inventory, restart helper", e);
            // Rebuilding sets ready to false, so inventory processing and consumption pause until
            // setup succeeds again.
            initHelper(ctx);
        } catch (IabException e) {
            Log.e(TAG, "error query inventary", e);
        }
    }
    
    public synchronized void destroy() {
        stop = true;
        ready = false;
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = null;
    }
    
    private void initHelper(final Context ctx) {
        // Cleared before the new helper exists, so no caller uses the old helper or the half-built
        // one while setup runs.
        ready = false;
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
                iabHelper = new IabHelper(ctx, base64EncodedPublicKey);
                iabHelper.startSetup(BillingHelper.this);
                iabHelper.enableDebugLogging(true, "SSMS: IabHelper");
            }
        }).start();
    }

    private void startQueueProcessor() {
        stop = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!stop) {
                        Purchase purchase = null;
                        try {
                            if (ready) {
                                // take blocks this thread until a purchase is queued; an
                                // interruption here ends the loop through the outer catch.
                                purchase = consumingPurchases.take();
                                Log.d(TAG, "consuming purchase: " + purchase);
                                iabHelper.consume(purchase);
                            }
                        } catch (IabException e) {
                            Log.e(TAG, "error consuming purchase", e);
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "error consuming purchase, restart helper", e);
                            if (purchase != null) {
                                try {
                                    // The failed purchase goes back on the queue so it is retried
                                    // after the helper restarts.
                                    consumingPurchases.put(purchase);
                                } catch (InterruptedException _e) {}
                            }
                            initHelper(ctx);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "", e);
                }
            }
        }).start();
    }
    
    public abstract void backendConsume(Purchase purchase);
    public abstract void onSetupFailed();
    
}
