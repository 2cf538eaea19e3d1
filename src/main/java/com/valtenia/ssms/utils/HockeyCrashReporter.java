/*
 * Registers crash reporting that uploads reports automatically, with a contact string built from
 * static fields and the log data from Log as the description.
 */
package com.valtenia.ssms.utils;

import android.content.Context;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class HockeyCrashReporter {
    
    private static final String TAG = HockeyCrashReporter.class.getName();

    private static String phoneno;
    private static String name;

    public static void checkForCrashes(final Context context) {
        CrashManager.register(context, "YOUR_HOCKEYAPP_APP_ID", new CrashManagerListener() {

            public boolean shouldAutoUploadCrashes() {
                return true;
            }

            public String getContact() {
                return HockeyCrashReporter.getContact();
            }
            
            public String getDescription() {
                return Log.getLogData();
            }
            
        });
    }

    public static void setContact(String number) {
        phoneno = number;
    }

    public static void setContact(String number, String name) {
        phoneno = number;
        HockeyCrashReporter.name = name;
    }

    public static String getContact() {
        // A field that was never set appears as "null"; for the number "600" and no name, the
        // contact is "600, null".
        String contact = phoneno + ", " + name;
        // Capped at 255 characters; a longer contact string keeps only its first 255.
        return contact.substring(0, Math.min(contact.length(), 255));
    }

}
