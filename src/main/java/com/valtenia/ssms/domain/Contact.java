/*
 * Models one person through a SingleContactRef holding the contact id and phone number, display
 * data such as name, email and photo, and backend state such as public key, last change, online
 * flag and successor. Derived views combine these fields: names for display and sorting, a status,
 * and which message deliveries are available. Instances travel between components as Parcels, with
 * writeToParcel and readFromParcel keeping one field order. Nested types supply sort orders, a
 * comparator, filter enums and a helper that splits the display name.
 */
package com.valtenia.ssms.domain;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.valtenia.ssms.R;
import com.valtenia.ssms.utils.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Contact implements Parcelable, IContact
{
    private static final String TAG = Contact.class.getName();

    // person

    public SingleContactRef contactRef;
    private String displayName;
    private String email;
    public boolean hasPhoneNumber() { return this.contactRef.hasPhoneNumber(); }


    // device address

    private Uri icon;


    // SSMS contact

    private String publicKey = null;
    private boolean hidden = false;
    private boolean stale = false;
    private boolean fromAddressBook = false;
    private boolean online;
    /**
     * Reference to another contact, set only when a successor id was given or found in a Parcel.
     */
    private SingleContactRef successor = null;

    public boolean hasPublicKey() { return publicKey != null; }
    public boolean isHidden() { return hidden; }
    public boolean isOnline() { return online; }
    public boolean isStale() { return stale; }
    public SingleContactRef getSuccessor() { return successor; }
    public boolean isFromAddressBook() { return fromAddressBook; }

    /**
     * Contact has been synced with the SSMS-backend, if this property is not null.
     */
    private Integer lastChange = null;
    private boolean isRecommendationSent = false;

    public boolean isRecommendationAlreadySent()
    {
        return this.isRecommendationSent;
    }

    /**
     * Leaves contactRef null, so the methods that delegate to it need it set first.
     */
    public Contact()
    {
    }

    public Contact(int ssmsId,
                   boolean hidden,
                   boolean stale,
                   boolean fromAddressBook,
                   Integer lastChange,
                   String publicKey,
                   String displayName,
                   PhoneNumber phoneNumber,
                   String email,
                   Integer successorId,
                   boolean isOnline,
                   boolean isRecommendationAlreadySent)
    {
        this.lastChange = lastChange;
        // The backend id and phone number go into one reference, which also decides equality and
        // hashing.
        this.contactRef = new SingleContactRef(ssmsId, phoneNumber);
        this.hidden = hidden;
        this.stale = stale;
        this.publicKey = publicKey;
        this.displayName = displayName;
        this.email = email;
        this.fromAddressBook = fromAddressBook;
        this.online = isOnline;
        this.successor = successorId != null ? new SingleContactRef(successorId) : null;
        this.isRecommendationSent = isRecommendationAlreadySent;
    }

    public String getEmail() { return this.email; }

    private Contact(Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Address-book style contact: the reference gets only a phone number and no contact id, so
     * getStatus reports ANDROID_ONLY and no deliveries are offered.
     */
    public Contact(String displayName, PhoneNumber phoneNumber, Uri photoUri)
    {
        this.displayName = displayName;
        this.icon = photoUri;
        this.contactRef = new SingleContactRef(phoneNumber);
    }

    public Contact(String displayName, PhoneNumber phoneNumber)
    {
        this(displayName, phoneNumber, (Uri) null);
    }

    public Contact(String displayName, PhoneNumber phoneNumber, String photoUri)
    {
        // A null photo string stays null, so getAvatar falls back to the placeholder picture.
        this(displayName, phoneNumber, photoUri != null ? Uri.parse(photoUri) : null);
    }

    public String getName(Sort sort)
    {
        // Last-name order applies only when the split finds a last name, e.g. "Ann Lee Roe"
        // becomes "Roe, Ann Lee", while a one-word name is returned unchanged.
        if (sort == Sort.LASTNAME_NAME && !Utils.isEmpty(this.getSplittedName().getLastName()))
            return this.getSplittedName().getLastName()
                + ", "
                + this.getSplittedName().getNameWithoutLastName();

        // Unlike getName(), falls back to an empty string rather than the phone number.
        return displayName == null ? "" : displayName;
    }

    public String getName()
    {
        // An empty or null display name falls back to the phone number, e.g. "+12345".
        return !Utils.isEmpty(displayName) ? displayName : this.getDisplayPhoneNumber();
    }

    public String getPhoneNumber()
    {
        return this.contactRef.getPhoneNumber();
    }

    public String getDisplayPhoneNumber()
    {
        String pn = getPhoneNumber();
        // Prefixes "+" to the stored number, e.g. "12345" gives "+12345"; a missing number gives
        // an empty string.
        return pn == null ? "" : "+" + pn;
    }

    public void setOnline(boolean isOnline) { this.online = isOnline; }

    public boolean hasContactId()
    {
        return this.contactRef.hasContactId();
    }
    public int getContactId()
    {
        return this.contactRef.getContactId();
    }

    public Uri getAvatar()
    {
        // Falls back to a shared placeholder resource URI when no photo is set.
        return icon != null ? icon : getDefaultPhotoUri();
    }

    public ArrayList<Message.MessageDelivery> getAvailableMessageDeliveries(boolean isSMSIntegrationEnabled)
    {
        // No contact id means an empty list. With an id, the two backend deliveries need a
        // recorded lastChange plus a public key or a phone number respectively, while plain SMS
        // needs only the setting and a phone number; e.g. an unsynced contact with a phone and SMS
        // enabled gets only SMS.
        ArrayList<Message.MessageDelivery> availableDeliveries = new ArrayList<Message.MessageDelivery>();
        if (this.hasContactId()) {
            if (this.lastChange != null) {
                if (this.publicKey != null)
                    availableDeliveries.add(Message.MessageDelivery.SAY_HEY);
                if (this.hasPhoneNumber())
                    availableDeliveries.add(Message.MessageDelivery.SAY_HEY_SMS);
            }
            if (isSMSIntegrationEnabled && this.hasPhoneNumber())
                availableDeliveries.add(Message.MessageDelivery.SMS);
        }
        return availableDeliveries;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Contact)
        {
            Contact other = (Contact)obj;
            // Only the references are compared, so differences in name, key or flags do not
            // matter.
            return contactRef.equals(other.contactRef);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return this.contactRef.hashCode();
    }

    public boolean isSynced()
    {
        return lastChange != null;
    }

    public boolean hasName()
    {
        return !Utils.isEmpty(displayName);
    }

    public void enrich(String androidName, String androidPhoto)
    {
        // Fills only fields that are still null, so values from the backend or a constructor win
        // over address-book values.
        if (this.displayName == null && androidName != null)
            this.displayName = androidName;
        if (this.icon == null && androidPhoto != null)
            this.icon = Uri.parse(androidPhoto);
    }

    /**
     * Computed once from displayName as it stands at first use and not recomputed later, even
     * after enrich sets a name; transient keeps it out of Java serialization.
     */
    private transient SplittedName splittedName;
    private SplittedName getSplittedName()
    {
        if (splittedName == null)
            splittedName = new SplittedName(this.displayName);
        return splittedName;
    }

    public String getFirstName()
    {
        return getSplittedName().getFirstName();
    }

    public String getFirstNameOrPhoneNumber()
    {
        String firstName = this.getFirstName();
        // An empty first name, as for a contact without a display name, falls back to "+" and the
        // phone number.
        if (Utils.isEmpty(firstName)) firstName = this.getDisplayPhoneNumber();
        return firstName;
    }

    public ContactStatus getStatus()
    {
        // Checks in order: no contact id gives ANDROID_ONLY, an id without lastChange the
        // requested state, no public key ADDED_BUT_WO_PUBKEY, and otherwise the active or inactive
        // state according to the online flag.
        return this.hasContactId()
                ? this.lastChange == null
                    ? ContactStatus.SAYHEY_REQUESTED
                    : this.publicKey == null
                        ? ContactStatus.ADDED_BUT_WO_PUBKEY
                        : this.isOnline()
                            ? ContactStatus.SAYHEY_ACTIVE
                            : ContactStatus.SAYHEY_INACTIVE
                : ContactStatus.ANDROID_ONLY;
    }

    // region Parcelable

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Field order here must match readFromParcel exactly, because a Parcel is read back in the
        // order it was written.
        out.writeString(this.publicKey);
        out.writeString(this.email);
        out.writeString(this.displayName);
        Utils.writeUri(out, icon);
        // Delegated so the reference writes its own layout; readFromParcel hands that same
        // position to SingleContactRef.CREATOR.
        this.contactRef.writeToParcel(out, flags);
        boolean hasSuccessor = this.successor != null;
        // A flag comes before the optional successor so the reader knows whether a reference
        // follows.
        Utils.writeBoolean(out, hasSuccessor);
        if (hasSuccessor)
        {
            this.successor.writeToParcel(out, flags);
        }
        // A null lastChange is written as -1, so -1 is reserved and reads back as null.
        out.writeInt(lastChange == null ? -1 : lastChange);
        Utils.writeBoolean(out, hidden);
        Utils.writeBoolean(out, stale);
        Utils.writeBoolean(out, fromAddressBook);
        Utils.writeBoolean(out, online);
        Utils.writeBoolean(out, isRecommendationSent);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        public Contact createFromParcel(Parcel in)
        {
            return new Contact(in);
        }

        public Contact[] newArray(int size)
        {
            return new Contact[size];
        }
    };

    public void readFromParcel(Parcel in)
    {
        this.publicKey = in.readString();
        this.email = in.readString();
        this.displayName = in.readString();
        this.icon = Utils.readUri(in);
        this.contactRef = SingleContactRef.CREATOR.createFromParcel(in);
        boolean hasSuccessor = Utils.readBoolean(in);
        if (hasSuccessor)
        {
            this.successor = SingleContactRef.CREATOR.createFromParcel(in);
        }
        int lastChange = in.readInt();
        // Reverses the -1 encoding used for null when writing.
        this.lastChange = lastChange == -1 ? null : lastChange;
        this.hidden = Utils.readBoolean(in);
        this.stale = Utils.readBoolean(in);
        this.fromAddressBook = Utils.readBoolean(in);
        this.online = Utils.readBoolean(in);
        this.isRecommendationSent = Utils.readBoolean(in);
    }

    // endregion

    public enum Sort
    {
        NAME_LASTNAME("firstname-lastname", R.string.sortFirstnameLastname),
        LASTNAME_NAME("lastname-firstname", R.string.sortLastnameFirstname);

        /**
         * The key is what fromKey matches against; id is the string resource for the option's
         * label.
         */
        public String key;
        public int id;

        Sort(String key, int id)
        {
            this.key = key;
            this.id = id;
        }

        private static List<String> choices = null;
        /**
         * Labels are resolved with the first Context passed and cached for all later calls, in
         * values() order.
         */
        public static List<String> getChoices(Context ctx)
        {
            if (choices == null)
            {
                List<String> _choices = new ArrayList<String>(values().length);
                for (Sort s : Sort.values()) _choices.add(ctx.getString(s.id));
                choices = _choices;
            }
            return choices;
        }

        public static Sort fromKey(String key)
        {
            for (Sort s : values())
                if (s.key.equals(key))
                    return s;
            // An unknown or null key returns null; the assert fires only when assertions are
            // enabled.
            assert(false);
            return null;
        }
    }

    public static class ContactsComparator implements Comparator<Contact>
    {
        private Sort sort;
        public ContactsComparator(Sort sort)
        {
            this.sort = sort;
        }

        public int compare(Contact c1, Contact c2)
        {
            Collator myCollator = Collator.getInstance();
            // Names come from getName(sort), lowercased and compared by the default-locale
            // Collator; equal names are then ordered by phone number as plain strings, with
            // missing numbers counting as empty.
            int displayNameComparison = myCollator.compare(getName(c1), getName(c2));

            if (displayNameComparison == 0)
            {
                String p1 = Utils.ifNull(c1.getPhoneNumber(), "");
                String p2 = Utils.ifNull(c2.getPhoneNumber(), "");
                displayNameComparison = p1.compareTo(p2);
            }
            return displayNameComparison;
        }

        private String getName(Contact c)
        {
            return c.getName(this.sort).toLowerCase();
        }
    }

    public static enum ContactFilter
    {
        ALL                     // all android contacts show
      , WITH_PUBKEY             // contacts with pubkey show
      , WITH_PHONENO            // contacts with phone number show
      , WITHOUT_SSMS_ID         // contacts without SSMS id show
      , WITHOUT_RECOMMENDATION  // contacts without broadcasted recommendation show
    };

    public static enum ContactGroupFilter
    {
        ALL(ContactFilter.ALL)                                     // all android contacts show
      , WITH_PUBKEY(ContactFilter.WITH_PUBKEY)                       // contacts with pubkey show
      , WITH_PHONENO(ContactFilter.WITH_PHONENO)                   // contacts with phone number show
      , WITHOUT_RECOMMENDATION(ContactFilter.WITHOUT_RECOMMENDATION) // contacts without broadcasted recommendation show
      , GROUP(ContactFilter.ALL);                                    // contact is a group

        /**
         * Filter that each group filter applies to individual contacts; GROUP reuses ALL.
         */
        public ContactFilter contactFilter;

        ContactGroupFilter(ContactFilter filter)
        {
            contactFilter = filter;
        }
    };

    public static enum ContactStatus
    {
        ANDROID_ONLY
      , SAYHEY_REQUESTED
      , ADDED_BUT_WO_PUBKEY
      , SAYHEY_INACTIVE
      , SAYHEY_ACTIVE
    };

    private static class SplittedName
    {
        private String firstName = "", lastName = "", nameWithoutLastName = "";

        /**
         * Trims, then splits on spaces: the first name runs up to the first space, the last name
         * follows the last space, and the rest comes before that space; e.g. "Ann Lee Roe" yields
         * "Ann", "Roe" and "Ann Lee". A single word fills the first name and the
         * name-without-last-name and leaves the last name empty; null leaves all three empty.
         */
        public SplittedName(String displayName)
        {
            if (displayName != null)
            {
                displayName = displayName.trim();
                final int i = displayName.lastIndexOf(" ");
                if (i != -1)
                {
                    this.firstName = displayName.substring(0, displayName.indexOf(" "));
                    this.nameWithoutLastName = displayName.substring(0, i);
                    this.lastName = displayName.substring(i + 1);
                }
                else
                {
                    this.firstName = displayName;
                    this.nameWithoutLastName = displayName;
                }
            }
        }

        public String getFirstName()
        {
            return firstName;
        }

        public String getNameWithoutLastName()
        {
            return nameWithoutLastName;
        }

        public String getLastName()
        {
            return lastName;
        }
    }

    //region default photo uri

    private static Uri DEFAULT_PHOTO_URI;

    private static Uri getDefaultPhotoUri()
    {
        // Parsed on first use and shared by every contact without a photo.
        if (DEFAULT_PHOTO_URI == null)
            DEFAULT_PHOTO_URI = Uri.parse(
                        "android.resource://de.simyo.app.sayhey/drawable/placeholder_no_profile_pic"
            );
        return DEFAULT_PHOTO_URI;
    }

    //endregion
}
