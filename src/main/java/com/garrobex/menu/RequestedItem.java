/*
 * A Parcelable value that names a requested item. It holds a content Uri and a non-empty MIME
 * type, plus a state, an account id, an optional extras Bundle and an optional profile. For
 * parceling, every field is packed into one Bundle. readFromParcel unpacks that Bundle and fills
 * in defaults for keys that are absent.
 */
package com.garrobex.menu;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.profile.ProfileValue;

public class RequestedItem implements Parcelable {
    private static final String PARCEL_KEY_ITEM = "ITEM";
    private static final String PARCEL_KEY_MIME = "MIME";
    private static final String PARCEL_KEY_STATE = "STATE";
    private static final String PARCEL_KEY_ACCOUNT_ID = "ACCOUNT_ID";
    private static final String PARCEL_KEY_PROFILE = "PROFILE";
    private static final String PARCEL_KEY_HAS_PROFILE = "HAS_PROFILE";
    private static final String PARCEL_KEY_EXTRA = "EXTRA";

    private Uri mItem;
    private String mMime;
    private long mState;
    /**
     * -1 means no account. The constructor that takes a profile but no account id leaves this at
     * -1.
     */
    private long mAccountId = -1;
    private Bundle mExtra;
    private ProfileValue mProfile;


    /**
     * State and account id both default to -1.
     */
    public RequestedItem(Uri item, String mime) {
        this(item, mime, -1, -1);
    }

    public RequestedItem(Uri item, String mime, long state) {
        this(item, mime, state, -1);
    }

    public RequestedItem(Uri item, String mime, long state, long accountId) {
        // Every public constructor checks this, so mItem is never null when writeToParcel calls
        // toString on it.
        if (item == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be null or empty.");
        }
        mItem = item;
        mMime = mime;
        mState = state;
        mAccountId = accountId;
        mProfile = null;
    }

    public RequestedItem(Uri item, String mime, long state, ProfileValue profile) {
        if (item == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be null or empty.");
        }
        mItem = item;
        mMime = mime;
        mState = state;
        mProfile = profile;
    }

    public RequestedItem(Uri item, String mime, long state, long accountId, ProfileValue profile) {
        if (item == null || TextUtils.isEmpty(mime)) {
            throw new IllegalArgumentException("Item and MIME must not be null or empty.");
        }
        mItem = item;
        mMime = mime;
        mState = state;
        mAccountId = accountId;
        mProfile = profile;
    }

    public Uri getItem() {
        return mItem;
    }

    public String getMime() {
        return mMime;
    }

    public long getState() {
        return mState;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public ProfileValue getProfile() {
        // Returns the result of ProfileValue.fromSerialNumber for the stored serial, not the
        // stored field itself; null when there is no profile.
        return mProfile == null ? null : ProfileValue.fromSerialNumber(mProfile.mSerialNumber);
    }

    /**
     * Stores the caller's Bundle reference as is, so later changes by the caller show here.
     */
    public void setExtra(Bundle extra) { mExtra = extra; }

    public Bundle getExtra() { return mExtra; }

    /**
     * Used only by CREATOR; all fields come from readFromParcel.
     */
    protected RequestedItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bXfer = new Bundle();

        bXfer.putString(PARCEL_KEY_ITEM, mItem.toString());
        bXfer.putString(PARCEL_KEY_MIME, mMime);
        bXfer.putLong(PARCEL_KEY_STATE, mState);
        bXfer.putLong(PARCEL_KEY_ACCOUNT_ID, mAccountId);

        // The separate HAS_PROFILE flag tells an absent profile apart from any serial number,
        // since a long cannot hold null.
        if (null == mProfile) {
            bXfer.putBoolean(PARCEL_KEY_HAS_PROFILE, false);

        } else {
            bXfer.putBoolean(PARCEL_KEY_HAS_PROFILE, true);
            bXfer.putLong(PARCEL_KEY_PROFILE, mProfile.mSerialNumber);
        }

        // A null extra is written as a null entry and comes back as null.
        bXfer.putBundle(PARCEL_KEY_EXTRA, mExtra);

        dest.writeBundle(bXfer);
    }

    public void readFromParcel(Parcel src) {
        Bundle bXfer = src.readBundle();

        mItem = Uri.parse(bXfer.getString(PARCEL_KEY_ITEM));
        mMime = bXfer.getString(PARCEL_KEY_MIME);
        mState = bXfer.getLong(PARCEL_KEY_STATE);
        // The -1 default covers Bundles written without ACCOUNT_ID and matches the constructors'
        // meaning of no account.
        mAccountId = bXfer.getLong(PARCEL_KEY_ACCOUNT_ID, -1);

        boolean hasProfile = bXfer.getBoolean(PARCEL_KEY_HAS_PROFILE, false);
        if (hasProfile) {
            long profSerial = bXfer.getLong(PARCEL_KEY_PROFILE, 0);
            mProfile = ProfileValue.fromSerialNumber(profSerial);

        } else {
            mProfile = null;
        }

        mExtra = bXfer.getBundle(PARCEL_KEY_EXTRA);
    }

    /**
     * Required by Parcelable so the platform can rebuild instances and arrays of them from a
     * Parcel.
     */
    public static final Creator<RequestedItem> CREATOR = new Creator<RequestedItem>() {
        @Override
        public RequestedItem createFromParcel(Parcel in) {
            return new RequestedItem(in);
        }

        @Override
        public RequestedItem[] newArray(int size) {
            return new RequestedItem[size];
        }
    };
}
