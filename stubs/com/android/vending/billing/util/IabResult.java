/*
 * Stand-in for the in-app billing helper's IabResult (com.android.vending.billing.util), the
 * sample code for Google Play billing v3 that no registry serves. It carries the response code and
 * message of a billing call.
 */
package com.android.vending.billing.util;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // The message is kept as given, while the library's class adds the response's description.
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
