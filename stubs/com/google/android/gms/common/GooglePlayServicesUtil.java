/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), which
 * no public registry serves. The stand-in GoogleCloudMessaging beside it is always there, so the
 * services always report as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No other code than SUCCESS is ever reported, and there is no services app that the user
     * could install or update, so no error is recoverable.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }
}
