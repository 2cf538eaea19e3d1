/*
 * Keeps user and account settings in memory on top of two stores. Most values are read from and
 * written to the native backend through NativeBackend. The SMS integration flag lives in the app's
 * private SharedPreferences file. Each caching getter loads its field on first use and returns the
 * cached value afterwards, and each setter updates the field and writes through to the store.
 * Because null marks a field as not loaded, a setting missing from the store is looked up again on
 * every call. The balance and the last charge date are read afresh on each call.
 */
package com.valtenia.ssms.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.valtenia.ssms.domain.Contact;
import com.valtenia.ssms.domain.SingleContactRef;
import com.valtenia.ssms.ui.dialog.LedColorDialog;
import com.valtenia.ssms.utils.Utils;

public class Settings {
    private static final String TAG = Settings.class.getName();

    /**
     * The fields below are lazily filled caches; null means the value has not yet been read from
     * the backend.
     */
    private Contact.Sort currentContactSort = null;
    private Uri currentNotificationSound = null;
    private Integer ledColor = null;
    private Contact.ContactGroupFilter contactFilter = null;
    private SingleContactRef supportContactRef = null;
    private String accountName = null;
    private String accountPhoneno = null;
    private String accountEmail = null;
    private String phonenoVerificationPhoneno = null;
    private String messageCustomText = null;
    private Boolean isContinuousContactSyncEnabled = null;
    private Boolean isRecommendationHintCollapsed = null;

    public boolean isContinuousContactSyncEnabled() {
        if (isContinuousContactSyncEnabled == null) {
            // Read from the native backend only once; changes made later in the backend alone are
            // not seen here.
            isContinuousContactSyncEnabled = NativeBackend.isContinuousContactSyncEnabled();
        }
        return isContinuousContactSyncEnabled;
    }

    void setContinuousContactSync(boolean on) {
        isContinuousContactSyncEnabled = on;
        NativeBackend.setContinuousContactSync(on);
    }

    public boolean isRecommendationHintCollapsed() {
        if (isRecommendationHintCollapsed == null) {
            isRecommendationHintCollapsed = NativeBackend.isRecommendationHintCollapsed();
        }
        return isRecommendationHintCollapsed;
    }

    public void setRecommendationHintCollapsed(boolean collapsed) {
        isRecommendationHintCollapsed = collapsed;
        NativeBackend.setRecommendationHintCollapsed(collapsed);
    }

    public SingleContactRef getSupportContactRef() {
        if (supportContactRef == null) {
            // If the backend has no such setting, the contact id is 0.
            supportContactRef = new SingleContactRef(NativeBackend.getIntSetting("support-account-contact-id", 0));
        }
        return supportContactRef;
    }

    public long getLastChargeDate() {
        String latestPurchase = getStringSetting("gateway-sms-latest-purchase");
        // The stored value is in seconds and is returned in milliseconds, so "120" gives 120000. A
        // return of -1 means no purchase is recorded.
        return latestPurchase == null ? -1 : Long.parseLong(latestPurchase) * 1000L;
    }

    public void setContactGroupFilter(Contact.ContactGroupFilter filter) {
        contactFilter = filter;
        setStringSetting("device-contact-filter-criteria", filter.name());
    }

    public Contact.ContactGroupFilter getContactGroupFilter() {
        if(contactFilter == null) {
            String key = getStringSetting("device-contact-filter-criteria");
            try {
                // A missing key and a name that matches no enum constant both fall back to ALL.
                contactFilter = key == null ?
                        Contact.ContactGroupFilter.ALL : Contact.ContactGroupFilter.valueOf(key);
            }
            catch(IllegalArgumentException e) {
                contactFilter = Contact.ContactGroupFilter.ALL;
            }
        }
        return contactFilter;
    }

    void setSMSIntegration(Context ctx, boolean enabled) {
        SharedPreferences settings = getSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isSMSIntegrationEnabled", enabled);
        editor.commit();
    }
    public boolean isSMSIntegrationEnabled(Context ctx) {
        SharedPreferences settings = getSharedPreferences(ctx);
        // One-time migration: if the preference has never been written, the backend string is
        // copied into it, with "enabled" meaning true and any other value false. If the backend
        // has no value, nothing is written and the check runs again on the next call.
        if(!settings.contains("isSMSIntegrationEnabled")) {
            String result = getStringSetting("isSMSIntegrationEnabled");
            if(result != null)
                setSMSIntegration(ctx, result.equals("enabled"));
        }
        // Defaults to false when neither store holds a value.
        return settings.getBoolean("isSMSIntegrationEnabled", false);
    }

    public int getBalance() {
        // Not cached: the backend is queried on every call.
        return NativeBackend.getIntSetting("gateway-sms-balance", 0);
    }

    void setContactSort(Contact.Sort sort) {
        setStringSetting("device-contact-sort-criteria", sort.key);
        currentContactSort = sort;
    }
    public Contact.Sort getContactSort() {
        if(currentContactSort == null) {
            String key = getStringSetting("device-contact-sort-criteria");
            // With nothing stored, contacts sort by last name. Any stored key is resolved by
            // Contact.Sort.fromKey.
            currentContactSort = key == null ?
                    Contact.Sort.NAME_LASTNAME : Contact.Sort.fromKey(key);
        }
        return currentContactSort;
    }

    public void setNotificationSound(Uri sound) {
        currentNotificationSound = sound;
        // Setting null stores null. The next getNotificationSound call then reads the backend
        // again.
        setStringSetting("device-notification-sound", sound == null ? null : sound.toString());
    }
    public Uri getNotificationSound() {
        if(currentNotificationSound == null) {
            String uri = getStringSetting("device-notification-sound");
            currentNotificationSound = uri == null ? null : Uri.parse(uri);
        }
        return currentNotificationSound;
    }

    public void setNotificationLedColor(LedColorDialog.LedColor color) {
        this.ledColor = color.color;
        // The color is stored as its decimal integer string and parsed back by
        // getNotificationLedColor.
        setStringSetting("device-notification-led-color", ""+color.color);
    }
    public LedColorDialog.LedColor getNotificationLedColor() {
        if(ledColor == null) {
            String color = getStringSetting("device-notification-led-color");
            // With nothing stored, the color of the NONE entry is used.
            ledColor = color == null ? LedColorDialog.LedColor.NONE.color : Integer.parseInt(color);
        }
        return LedColorDialog.LedColor.fromColor(ledColor);
    }

    public void setAccountName(String name) {
        this.accountName = name;
        setStringSetting("account-name", name);
    }
    public String getAccountName() {
        if(accountName == null) {
            accountName = getStringSetting("account-name");
        }
        return accountName;
    }

    public void setAccountEmail(String email) {
        this.accountEmail = email;
        setStringSetting("account-email", email);
    }
    public String getAccountEmail() {
        if(accountEmail == null) {
            accountEmail = getStringSetting("account-email");
        }
        return accountEmail;
    }

    public String getAccountPhoneno() {
        if(accountPhoneno == null) {
            accountPhoneno = getStringSetting("account-phoneno");
        }
        return accountPhoneno;
    }

    public String getPhonenoVerificationPhoneno() {
        if(phonenoVerificationPhoneno == null) {
            phonenoVerificationPhoneno = getStringSetting("phoneno-verification-phoneno");
        }
        return phonenoVerificationPhoneno;
    }

    public String getDefaultMessage() {
        if(messageCustomText == null) {
            messageCustomText = getStringSetting("message-custom-text");
        }
        // An empty or missing custom text gives "HEY", while the cache keeps the raw stored value.
        return Utils.isEmpty(messageCustomText) ? "HEY" : messageCustomText;
    }

    public void setDefaultMessage(String text) {
        setStringSetting("message-custom-text", text);
        messageCustomText = text;
    }

    private void setStringSetting(String key, String value) {
        NativeBackend.setSetting(key, value);
    }

    private String getStringSetting(String key) {
        return NativeBackend.getStringSetting(key);
    }

    private SharedPreferences getSharedPreferences(Context ctx) {
        // Private mode restricts the file to this app.
        return ctx.getSharedPreferences("ssms-settings", Context.MODE_PRIVATE);
    }
}
