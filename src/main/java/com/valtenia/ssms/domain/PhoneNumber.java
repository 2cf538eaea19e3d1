package com.valtenia.ssms.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.valtenia.ssms.utils.Utils;

import java.util.regex.Pattern;

/**
 * Keeps the raw input for display; equality and hash use only the normalized form.
 */
public class PhoneNumber implements Parcelable {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = PhoneNumber.class.getName();

    public String phoneNumber;

    public String normalizedPhoneNumber;

    /**
     * Matches normalized numbers starting 4912, 4915, 4916 or 4917.
     */
    private static Pattern germanMobilePattern =
            Pattern.compile("^491[2567].*");

    /**
     * Skips normalization, but an empty value still fails, and the failure is rethrown unchecked.
     */
    public static PhoneNumber fromNormalized(String phoneno) {
        try {
            return new PhoneNumber(phoneno, true);
        } catch (InvalidPhoneNumberException e) {
            throw new RuntimeException(e);
        }
    }

    public PhoneNumber(String phoneNumber) throws InvalidPhoneNumberException {
        this(phoneNumber, false);
    }

    public PhoneNumber(String phoneNumber, boolean alreadyNormalized) throws InvalidPhoneNumberException {
        this(phoneNumber, alreadyNormalized, false);
    }

    /**
     * Unless already normalized, the input is normalized first; a null or empty result throws
     * InvalidPhoneNumberException.
     */
    public PhoneNumber(String phoneNumber, boolean alreadyNormalized, boolean accept_mobile_only)
        throws InvalidPhoneNumberException {
        if (alreadyNormalized) {
            this.phoneNumber = phoneNumber;
            this.normalizedPhoneNumber = phoneNumber;
        } else {
            this.phoneNumber = phoneNumber;
            this.normalizedPhoneNumber = normalize(phoneNumber, accept_mobile_only);
        }

        if (Utils.isEmpty(normalizedPhoneNumber)) {
            throw new InvalidPhoneNumberException("original phoneNumber: " + phoneNumber);
        }
    }

    // Parcelable ------------------------------------------------------------------------
    private PhoneNumber(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int hashCode() {
        return normalizedPhoneNumber.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (obj instanceof PhoneNumber) {
            return ((PhoneNumber) obj).normalizedPhoneNumber.equals(normalizedPhoneNumber);
        }
        return false;
    }

    @Override
    public String toString() {
        return phoneNumber;
    }

    public static final Parcelable.Creator<PhoneNumber> CREATOR
            = new Parcelable.Creator<PhoneNumber>() {
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(phoneNumber);
        out.writeString(normalizedPhoneNumber);
    }

    public void readFromParcel(Parcel in) {
        phoneNumber = in.readString();
        normalizedPhoneNumber = in.readString();
    }

    // UTILS -----------------------------------------------------------------------------

    /**
     * True if the given phone number can be normalized to a valid sSMS id.
     */
    public static boolean isValid(String value, boolean accept_mobile_only) {
        // Gives the same verdict as the constructor, without throwing.
        return !Utils.isEmpty(normalize(value, accept_mobile_only));
    }

    /**
     *
     * @param accept_mobile_only if true, only valid german mobile numbers are
     *     accepted
     * @return null if not normalizable, otherwise the phone number
     */
    private static String normalize(String value, boolean accept_mobile_only) {
        String result;

        if (value == null) {
            result = null;
        } else {
            // keep only digits and +
            result = value.replaceAll("[^0-9+]", "");

            String countryCode = "49";

            // consider default country code if needed
            if (result.startsWith("+00")) {
                // International numbers with +00 at the beginning
                result = result.substring(3);
            }
            else if (result.startsWith("00")) {
                // International numbers with 00 at the beginning
                result = result.substring(2);
            }
            else if (result.startsWith("+")) {
                // International numbers with + at the beginning
                result = result.substring(1);
            }
            // TODO take provider code into consideration
            // Handle common german numbers which either start with 0 or +49 -
            // all others will be assumed to be german numbers without country and area code
            else if (result.startsWith("0")) {
                // The leading 0 is replaced by the country code, e.g. "030" gives "4930".
                result = countryCode + result.substring(1);
            }
            else {
                result = countryCode + result;
            }

            // remove any remaining +
            result = result.replaceAll("[+]", "");

            // if requested, number must be a valid german mobile number
            if (accept_mobile_only && !germanMobilePattern.matcher(result).find()) {
                result = null;
            } else {
                // Reached also when mobile-only is off; a number that passed the mobile check is
                // always longer than "49".
                if (countryCode.equals(result)) {
                    // only the country code remains
                    result = null;
                }
            }
        }

        return result;
    }
}
