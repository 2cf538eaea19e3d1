/*
 * Registers the device for Google Cloud Messaging in the background and hands the resulting
 * registration id to the backend. Work runs in onSafeBackground after launch(), which passes the
 * stored context to the base task. Registration is attempted only when Google Play Services
 * reports success. An IOException from registration is logged and otherwise ignored.
 */
package com.valtenia.ssms.ui;

import android.content.Context;

import com.valtenia.ssms.backend.Backend;
import com.valtenia.ssms.utils.Log;
import com.valtenia.ssms.utils.SSMSServiceAsyncTask;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegistrationTask extends SSMSServiceAsyncTask<Void, Void,Void> {
    private Context mContext;
    private static final String TAG = GcmRegistrationTask.class.getName();

    public GcmRegistrationTask(Context context) {
        mContext = context;
    }

    public void launch() {
    super.launch(mContext);
    }

    @Override
    protected Void onSafeBackground(Void... params) {
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            register();
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
        return null;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Recoverable errors return false without a
     * log line; only unrecoverable ones log that the device is unsupported.
     */
    private boolean checkPlayServices() {
        boolean result = false;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i(TAG, "This device is not supported.");
            }
        } else {
            result = true;
            Log.d(TAG, "error code " + resultCode);
        }
        return result;
    }

    /**
     * Register blocks on network I/O, which is why it only runs on the background path. On
     * IOException, no id reaches the backend.
     */
    private void register() {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
            String regid = gcm.register("YOUR_GCM_SENDER_ID");
            sendRegistrationIdToBackend(regid);
        } catch (IOException ex) {
            Log.e(TAG, "error trying to register gcm", ex);
        }
    }

    private void sendRegistrationIdToBackend(String regid) {
        Log.d(TAG, "sendRegistrationIdToBackend");
        Backend.sendNotificationToken(regid);
    }
}
