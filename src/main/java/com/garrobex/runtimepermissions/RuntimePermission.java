package com.garrobex.runtimepermissions;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the information and the status for a given runtime permission.
 */
public class RuntimePermission implements Parcelable {
    private final String mName;
    private final boolean mEssential;
    private final int mRationaleId;
    private final String mRationale;
    private Status mStatus;
    private boolean mHasShownRationale;
    private final LearnMoreActivity.LearnMoreIcon mLearnMoreIcon;
    private boolean mProtectionOverride;

    /**
     * Ordinals are written to parcels, so reordering or inserting constants changes how parcelled
     * statuses are read back.
     */
    enum Status {
        Unknown, Granted, Denied, Blocked
    }

    /**
     * Constructor used by the Builder object.
     *
     * @param builder The builder object
     */
    private RuntimePermission(final Builder builder) {
        mName = builder.mName;
        mEssential = builder.mEssential;
        mRationaleId = builder.mRationaleId;
        mRationale = builder.mRationale;
        mLearnMoreIcon = builder.mLearnMoreIcon;
        mProtectionOverride = builder.mProtectionOverride;

        // status defaults to unknown
        setStatus(Status.Unknown);
    }

    /**
     * Constructor used to reconstruct this object via the {@code Parcelable} interface.
     *
     * @param in The parcel data
     */
    private RuntimePermission(final Parcel in) {
        // Reads must follow writeToParcel exactly: name, essential byte, rationale ID, rationale,
        // status ordinal, shown-rationale byte, icon string or null, override byte.
        mName = in.readString();
        mEssential = (in.readByte() != 0);
        mRationaleId = in.readInt();
        mRationale = in.readString();
        // An ordinal outside Status throws ArrayIndexOutOfBoundsException.
        mStatus = Status.values()[in.readInt()];
        mHasShownRationale = (in.readByte() != 0);
        final String learnMoreIconName = in.readString();
        // A null string means no icon was set, and it is read back as null.
        if (learnMoreIconName != null) {
            mLearnMoreIcon = LearnMoreActivity.LearnMoreIcon.valueOf(learnMoreIconName);
        } else {
            mLearnMoreIcon = null;
        }
        mProtectionOverride = (in.readByte() != 0);
    }

    /**
     * @return The permission name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return Whether the permissions is essential for the app
     */
    public boolean isEssential() {
        return mEssential;
    }

    /**
     * @return Whether the permissions is optional for the app
     */
    public boolean isOptional() {
        return !mEssential;
    }

    /**
     * @return The Id of the string resource used as the rationale description
     */
    public int getRationaleId() {
        return mRationaleId;
    }

    /**
     * @return The string used as a rationale description
     */
    public String getRationale() {
        return mRationale;
    }

    /**
     * @return The mLearnMoreIcon to be displayed for this rational
     */
    public LearnMoreActivity.LearnMoreIcon getLearnMoreIcon() {
        return mLearnMoreIcon;
    }

    /**
     * @return {@code true} if this permission has been granted, {@code false} if this permission has not been granted.
     */
    public boolean isGranted() {
        // Denied, Blocked and Unknown all count as not granted.
        return getStatus() == Status.Granted;
    }

    Status getStatus() {
        return mStatus;
    }

    void setStatus(final Status status) {
        mStatus = status;
    }

    boolean hasShownRationale() {
        return mHasShownRationale;
    }

    void setHasShownRationale(final boolean shown) {
        mHasShownRationale = shown;
    }

    boolean hasProtectionOverride() {
        return mProtectionOverride;
    }

    /**
     * Builder for a runtime permission
     */
    public static class Builder {
        private final String mName;
        private boolean mEssential;
        private int mRationaleId;
        private String mRationale;
        private LearnMoreActivity.LearnMoreIcon mLearnMoreIcon;
        private boolean mProtectionOverride;

        /**
         * Creates a new instance for the provided runtime permission
         *
         * @param name The name of the runtime permission
         */
        public Builder(final String name) {
            // Null and empty names are rejected, so mName is never null and equals and hashCode
            // can dereference it.
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("Invalid permission name");
            }
            this.mName = name;
        }

        /**
         * Sets the resource Id of the string resource used as the rationale description.
         *
         * @param rationaleId The Id of the string resource used as rationale description
         * @return The updated instance of the builder
         */
        public Builder setRationaleId(final int rationaleId) {
            this.mRationaleId = rationaleId;
            return this;
        }

        /**
         * Sets the string used as a rationale description.
         *
         * @param rationale The string used as rationale description
         * @return The updated instance of the builder
         */
        public Builder setRationale(final String rationale) {
            this.mRationale = rationale;
            return this;
        }

        /**
         * Sets whether the permission is essential to the app.
         *
         * @param isEssential Whether the permission is essential to the app
         * @return The updated instance of the builder
         */
        public Builder setEssential(final boolean isEssential) {
            this.mEssential = isEssential;
            return this;
        }

        /**
         * Sets the {@code mLearnMoreIcon} to be displayed with the rationale on the 'Learn More' screen.
         *
         * @param learnMoreIcon The {@code mLearnMoreIcon} to be displayed with the rationale.
         * @return The updated instance of the builder
         */
        public Builder setLearnMoreIcon(final LearnMoreActivity.LearnMoreIcon learnMoreIcon) {
            this.mLearnMoreIcon = learnMoreIcon;
            return this;
        }

        /**
         * Permissions with this flag take the override dialog ahead of any rationale or system
         * request.
         */
        public Builder setProtectionOverride(final boolean override) {
            this.mProtectionOverride = override;
            return this;
        }

        /**
         * Builds a new instance of the runtime permission
         *
         * @return A new instance of the updated builder with the provided fields
         */
        public RuntimePermission build() {
            return new RuntimePermission(this);
        }
    }

    /**
     * Only Builder-set fields are compared; status and the shown-rationale flag are ignored. A
     * permission therefore still matches, for example in List.remove, after its status changes.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final RuntimePermission that = (RuntimePermission) o;

        if (mEssential != that.mEssential || mRationaleId != that.mRationaleId
                || (mRationale == null && that.mRationale != null)
                || (mRationale != null && !mRationale.equals(that.mRationale))
                || mLearnMoreIcon != that.mLearnMoreIcon
                || mProtectionOverride != that.mProtectionOverride
                || !mName.equals(that.mName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, and a null rationale or icon skips its term. Example:
        // name hash h, essential, rationale ID 5, no text, no icon, no override gives
        // ((31h+1)*31+5)*31+0, with int overflow wrapping.
        int result = mName.hashCode();
        result = 31 * result + (mEssential ? 1 : 0);
        result = 31 * result + mRationaleId;
        if (mRationale != null) {
            result = 31 * result + mRationale.hashCode();
        }
        if (mLearnMoreIcon != null) {
            result = 31 * result + mLearnMoreIcon.hashCode();
        }
        result = 31 * result + (mProtectionOverride ? 1 : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mName);
        dest.writeByte((byte) (mEssential ? 1 : 0));
        dest.writeInt(mRationaleId);
        dest.writeString(mRationale);
        dest.writeInt(mStatus.ordinal());
        dest.writeByte((byte) (mHasShownRationale ? 1 : 0));
        dest.writeString(mLearnMoreIcon != null ? mLearnMoreIcon.toString() : null);
        dest.writeByte((byte) (mProtectionOverride ? 1 : 0));
    }

    /**
     * Creator used to rebuild instances from a {@code Parcel}
     */
    public static final Parcelable.Creator<RuntimePermission> CREATOR = new Parcelable.Creator<RuntimePermission>() {
        @Override
        public RuntimePermission createFromParcel(final Parcel in) {
            return new RuntimePermission(in);
        }

        @Override
        public RuntimePermission[] newArray(final int size) {
            return new RuntimePermission[size];
        }
    };
}
