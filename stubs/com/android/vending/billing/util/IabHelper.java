/*
 * Stand-in for the in-app billing helper IabHelper (com.android.vending.billing.util), the sample
 * code for Google Play billing v3 that no registry serves, in the form the project calls (public
 * consume, dispose without checked exceptions). No store is bound: setup always succeeds, and a
 * purchase flow ends as cancelled by the user, so nothing is ever paid. Only a test's own call to
 * setPaidForTests makes flows end paid; such a purchase stays owned, and so in the inventory,
 * until it is consumed.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** The store's side, shared by every helper: whether flows end paid, and the owned purchases. */
    private static volatile boolean paid = false;
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    private boolean debugLog = false;
    private String debugTag = "IabHelper";

    /**
     * The context and key are ignored, while the library's helper keeps the key to verify purchase
     * signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * For tests only: makes the following purchase flows end paid (true) or cancelled (false).
     */
    public static void setPaidForTests(boolean paidForTests) {
        paid = paidForTests;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // The listener runs before startSetup returns, while the library's helper binds the
        // billing service and reports later.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Answers at once: no store screen is started, so the request code is not used and no activity
     * result follows.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        Purchase purchase = null;
        // No call checks for setup or disposal here, while the library throws
        // IllegalStateException before setup or after dispose.
        synchronized (owned) {
            if (owned.containsKey(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
            } else if (paid) {
                purchase = newPurchase(act.getPackageName(), sku, extraData);
                owned.put(sku, purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
            } else {
                result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
            }
        }
        logDebug("Purchase of " + sku + " finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * No store screen is ever started, so no activity result belongs to the helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Both arguments are ignored and no SKU details are fetched, while the library queries the
     * details when asked.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        synchronized (owned) {
            return new Inventory(owned);
        }
    }

    public void consume(Purchase purchase) throws IabException {
        synchronized (owned) {
            Purchase held = owned.get(purchase.getSku());
            if (held == null || !held.getToken().equals(purchase.getToken())) {
                throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                        "Item not owned: " + purchase.getSku()));
            }
            owned.remove(purchase.getSku());
        }
        logDebug("Consumed " + purchase.getSku());
    }

    /**
     * Nothing is bound, so there is nothing to release.
     */
    public void dispose() {
    }

    private static Purchase newPurchase(String packageName, String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("orderId", "stand-in." + UUID.randomUUID());
        info.put("packageName", packageName);
        info.put("productId", sku);
        info.put("purchaseTime", System.currentTimeMillis());
        info.put("purchaseState", 0);
        info.put("developerPayload", developerPayload);
        info.put("purchaseToken", token);
        String json = new JSONObject(info).toString();
        return new Purchase(sku, developerPayload, token, json, sign(json));
    }

    /**
     * There is no store key to sign with; the signature is the Base64 SHA-256 digest of the data.
     */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(debugTag, msg);
        }
    }
}
