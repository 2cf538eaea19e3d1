/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), which no
 * public registry serves. Here it only names the result code for "services available".
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
