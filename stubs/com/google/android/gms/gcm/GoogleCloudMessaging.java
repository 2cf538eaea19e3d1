/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), a service that is shut down
 * and whose library no public registry serves. Registering hands out a fresh random registration
 * id, which the app sends to its server as the device's push token; no push ever arrives.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        // The sender ids are ignored, while the library sends them and can throw IOException.
        return "gcm-" + UUID.randomUUID();
    }
}
