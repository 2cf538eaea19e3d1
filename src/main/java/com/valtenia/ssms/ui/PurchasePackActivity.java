package com.valtenia.ssms.ui;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.util.IabResult;
import com.valtenia.ssms.R;
import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.backend.SystemMessageHandler;
import com.valtenia.ssms.ui.base.ConnectionMixin;
import com.valtenia.ssms.ui.dialog.ProtocolIncompatibleDialog;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.Notificator;

/**
 * Activity used to start an In-App Purchase.
 *
 */
public class PurchasePackActivity extends PurchaseActivity
        implements SystemMessageHandler.PurchaseListener {

    private static final String TAG = PurchaseActivity.class.getName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Canceled is the default, so every finish() before an explicit RESULT_OK reports a cancel
        // to the buyIntent caller.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void dealWithIabSetupFailure() {
        // Billing could not be set up, so the activity finishes with the canceled result set in
        // onCreate.
        finish();
    }

    @Override
    protected void dealWithIabSetupSuccess() {
        // Fetch from backend an order to be able to do a purchase
        Backend.initiatePurchase();
    }

    @Override
    public void onProtocolIncompatibleError(String message, String url) {
        new ProtocolIncompatibleDialog().show(this, message, url);
        dismissWaitDialog();
    }

    /**
     * Callback when an order has been initiation and an initiation message is received from Gateway
     */
    @Override
    public void onPurchaseInitiated(final String developerPayload) {
        Log.d(TAG, "starting purchase for with payload: " + developerPayload);
        // A null payload means no order was initiated. The user sees the retry message and the
        // activity finishes as canceled.
        if (developerPayload != null) {
            // The SKU comes from the extra set by Navigator.buyIntent.
            String sku = getIntent().getStringExtra("SKU"); //NON-NLS
            purchaseItem(sku, developerPayload);
        } else {
            Notificator.bigToast(this, getString(R.string.genericTryAgainError));
            finish();
        }
    }

    @Override
    public ConnectionMixin.CacheDependency requireCache() {
        return ConnectionMixin.CacheDependency.NO_CACHE;
    }


    @Override
    protected void dealWithPurchaseFailed(final IabResult result) {
        // The base handling runs first. The result is then chosen, and the activity always
        // finishes afterwards.
        super.dealWithPurchaseFailed(result);

        // response 7: item already owned, reported as a successful result
        if (result.getResponse() == 7) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }
}
