/*
 * Stand-in for the in-app billing helper's IabException (com.android.vending.billing.util): a
 * billing call that failed, with its result.
 */
package com.android.vending.billing.util;

public class IabException extends Exception {

    public IabException(IabResult result) {
        // The message comes from toString, while the library's class uses the result's message.
        super(result.toString());
    }
}
