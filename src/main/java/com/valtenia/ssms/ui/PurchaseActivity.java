/*
 * Sets up an In-App Billing helper in onCreate, and subclasses learn through
 * dealWithIabSetupSuccess or dealWithIabSetupFailure whether billing can be used. purchaseItem
 * launches the flow, whose result comes back through onActivityResult to the helper, which then
 * calls purchaseFinishedListener. A success is posted to the backend as a ready-to-consume message
 * and closes the activity with RESULT_OK; anything else goes to dealWithPurchaseFailed. The helper
 * is disposed and cleared in onDestroy.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.ui.base.SSMSActivity;
import com.valtenia.ssms.utils.Log;

/**
 * Base of the activities that buy an item by In-App Billing. It sets up billing, runs the purchase
 * flow and hands a bought purchase to the backend, which books and then consumes it.
 */
public abstract class PurchaseActivity extends SSMSActivity {

    private static final String TAG = PurchaseActivity.class.getName();

    private IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // The helper is given the key together with this activity.
        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup runs asynchronously; its result decides which of the two abstract callbacks runs.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    dealWithIabSetupSuccess();
                } else {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    dealWithIabSetupFailure();
                }
            }
        });
    }

    protected abstract void dealWithIabSetupFailure();

    protected abstract void dealWithIabSetupSuccess();

    /**
     * The flow's request code is the one the caller started this activity with (Navigator.buyIntent).
     */
    protected void purchaseItem(String sku, String developerPayload) {
        // Falls back to 10001 when the starting intent carries no REQUEST_CODE extra.
        int requestCode = getIntent().getIntExtra("REQUEST_CODE", 10001); //NON-NLS
        // The same request code returns in onActivityResult, where the helper recognizes its own
        // flow.
        iabHelper.launchPurchaseFlow(this, sku, requestCode, purchaseFinishedListener, developerPayload);
    }

    /**
     * Called for every purchase that did not succeed.
     */
    protected void dealWithPurchaseFailed(IabResult result) {
        // Only logs by default; overriding it is how a subclass reacts to a failure.
        Log.d(TAG, "purchase failed: " + result);
    }

    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess()) {
                Log.d(TAG, "purchase successful: " + purchase);
                // The backend books the purchase with the server and then consumes it.
                Bundle bundle = new Bundle();
                // The purchase is put under the key purchase in the bundle the backend message
                // carries.
                bundle.putParcelable("purchase", purchase);
                Backend.onEvent(Backend.SystemMessage.MSG_READY_TO_CONSUME.obtain(bundle));
                // A caller that started this activity for a result sees RESULT_OK; the failure
                // branch sets no result here.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                dealWithPurchaseFailed(result);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper returns false for results of other requests, which then go to the usual
        // handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (iabHelper != null) {
            // dispose releases the helper's connection to the billing service.
            iabHelper.dispose();
        }
        iabHelper = null;
    }
}
