/*
 * Carries the outcome of a permission check across process boundaries as a Parcelable holding a
 * single flag. writeToParcel wraps the flag in a Bundle under BUDNLE_HAS_ALL_PERMISSIONS, and the
 * Parcel constructor, reached through CREATOR, reads it back, so both sides must agree on that
 * key.
 */
package com.garrobex.concierge;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used to represent the result of a permission check.
 */
public final class ConciergePermissionCheckResult implements Parcelable {

    protected boolean  mHasPermissions;

    public ConciergePermissionCheckResult(boolean hasPermissions) {
        mHasPermissions = hasPermissions;
    }

    public boolean hasPermissions() {
        return mHasPermissions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        bundle.putBoolean(ConciergeContract.BUDNLE_HAS_ALL_PERMISSIONS, mHasPermissions);

        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator CREATOR
        = new Creator<ConciergePermissionCheckResult>() {

        @Override
        public ConciergePermissionCheckResult createFromParcel(Parcel source) {
            return new ConciergePermissionCheckResult(source);
        }

        @Override
        public ConciergePermissionCheckResult[] newArray(int size) {
            return new ConciergePermissionCheckResult[size];
        }
    };

    public ConciergePermissionCheckResult(Parcel in) {
        Bundle bundle = in.readBundle();

        // If the key is missing from the bundle, the result defaults to no permissions.
        mHasPermissions = bundle.getBoolean(
            ConciergeContract.BUDNLE_HAS_ALL_PERMISSIONS, false);

    }
}
