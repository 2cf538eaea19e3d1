/*
 * Stand-in for the in-app billing helper's Purchase (com.android.vending.billing.util), in the
 * project's form: Parcelable, with the store's purchase data as JSON (getJsonPurchaseInfo) and its
 * signature.
 */
package com.android.vending.billing.util;

import android.os.Parcel;
import android.os.Parcelable;

public class Purchase implements Parcelable {

    private final String sku;
    private final String developerPayload;
    private final String token;
    private final String jsonPurchaseInfo;
    private final String signature;

    Purchase(String sku, String developerPayload, String token, String jsonPurchaseInfo, String signature) {
        // The fields are taken as given and never parsed from the JSON, whereas the library's
        // Purchase reads the SKU, payload and token out of jsonPurchaseInfo.
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.token = token;
        this.jsonPurchaseInfo = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getJsonPurchaseInfo() {
        return jsonPurchaseInfo;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + jsonPurchaseInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(sku);
        out.writeString(developerPayload);
        out.writeString(token);
        out.writeString(jsonPurchaseInfo);
        out.writeString(signature);
    }

    public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {
        @Override
        public Purchase createFromParcel(Parcel in) {
            return new Purchase(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString());
        }

        @Override
        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };
}
