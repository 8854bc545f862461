package com.garrobex.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents an identifier for a user profile. It is currently just a number representing a serial number for a user
 * within the Android user environment.
 */
public final class ProfileValue implements Parcelable {
    /**
     * Equality and hash code depend on this public mutable field. Changing it while the value sits
     * in a hashed collection breaks lookups.
     */
    public long mSerialNumber = 0;

    /**
     * Create instances through fromSerialNumber or CREATOR.
     */
    private ProfileValue() {
    }

    public static ProfileValue fromSerialNumber(long serialNumber){
        ProfileValue profile = new ProfileValue();
        profile.mSerialNumber = serialNumber;

        return profile;
    }

    private ProfileValue(Parcel in) {
        // Must read exactly what writeToParcel writes: one long.
        mSerialNumber = in.readLong();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProfileValue && ((ProfileValue)other).mSerialNumber == mSerialNumber;
    }

    /**
     * Does this UserProfile support a call log?
     * @param context A context to get managed profile information from.
     * @return true if this profile supports a call log.
     */
    public boolean configHasCallLog(Context context) { return configEnabledProfileCheck(context); }

    public boolean configHasMessaging(Context context) {
        return configEnabledProfileCheck(context);
    }
    
    public boolean configHasSocials(Context context) {
        return configEnabledProfileCheck(context);
    }

    /**
     * True unless the profile is managed and not work-only. For example, a managed, non-work-only
     * profile gives false, and an unmanaged one always gives true.
     */
    private boolean configEnabledProfileCheck(Context context) {
            boolean result = true;

            if (ProfileManager.isManagedProfile(context, this)) {
                if (!ProfileManager.isWorkOnlyProfile(context, this)) {
                    result = false;
                }
            }
            return result;
    }

    public boolean configShouldHandleMeetingModeIntent(Context context) {
        boolean result = true;
        if (ProfileManager.isManagedProfile(context, this)) {
            // False only for a managed profile while cross-profile communication is on.
            if (ProfileManager.crossProfileCommunicationEnabled(context) == true) {
                result = false;
            }
        }
        return result;
    }

    public static final Creator<ProfileValue> CREATOR = new Creator<ProfileValue>() {
        @Override
        public ProfileValue createFromParcel(Parcel in) {
            return new ProfileValue(in);
        }

        @Override
        public ProfileValue[] newArray(int size) {
            return new ProfileValue[size];
        }
    };

    /**
     * The implementation for the modified equals above. We should return the same hash code for the same serial number
     * so we'll just return the serial number hash.
     * @return a hash of the serial number.
     */
    @Override
    public int hashCode() {
        // Equal serial numbers give equal hashes, for example serial 10 hashes to 10, which keeps
        // the contract with equals.
        return Long.valueOf(mSerialNumber).hashCode();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(mSerialNumber);
    }

    @Override
    public String toString() {
        return "SerialNumber: " + String.valueOf(mSerialNumber);
    }
}
