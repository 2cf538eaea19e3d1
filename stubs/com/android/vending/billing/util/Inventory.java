/*
 * Stand-in for the in-app billing helper's Inventory (com.android.vending.billing.util): the
 * purchases the store holds as owned and not yet consumed, by SKU, at the time of the query.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        // Holds only purchases, while the library's Inventory also holds SKU details.
        this.purchases = new HashMap<String, Purchase>(purchases);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
