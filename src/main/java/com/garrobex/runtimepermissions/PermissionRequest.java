package com.garrobex.runtimepermissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class groups a list of permissions checks into a single instance so developers are only notified
 * after all permissions checks have completed and if the all checks succeeded or if there was a failure
 * but which permission specifically failed.
 */

public class PermissionRequest implements Parcelable {

    /**
     * Context and listener are not final because they are never parcelled; a request read from a
     * Parcel has both null.
     */
    private Context mContext;
    private final String mSubject;
    private final List<RuntimePermission> mPermissions;
    private PermissionRequestListener mListener;
    private final PendingIntent mPendingIntent;
    private final Intent mIntent;
    private final int mIconId;
    private final int mTitleId;
    private final int mTextId;
    private final boolean mTreatEssentialPermissionDeniedAsError;
    private final boolean mShowUpgradeRationale;
    private final boolean mImplicit;
    private final boolean mPartial;

    /**
     * The permission list is taken from the builder without copying. Adding to the same builder
     * later also changes requests already built from it.
     */
    private PermissionRequest(Builder builder) {
        mSubject = builder.mSubject;
        mContext = builder.mContext;
        mImplicit = builder.mImplicit;
        mPartial = builder.mPartial;
        mPermissions = builder.mPermissions;
        mListener = builder.mListener;
        mPendingIntent = builder.mPendingIntent;
        mIntent = builder.mIntent;
        mIconId = builder.mIconId;
        mTitleId = builder.mTitleId;
        mTextId = builder.mTextId;
        mTreatEssentialPermissionDeniedAsError = builder.mTreatEssentialPermissionDeniedAsError;
        mShowUpgradeRationale = builder.mShowUpgradeRationale;
    }

    /**
     * Gets the Subject for the {@link PermissionRequest} to
     * inform the user of on the permission request screen.
     * @return the subject string.
     */
    public String getSubject() {
        return mSubject;
    }

    /**
     * Returns the provided context
     * @return the set context
     */
    Context getContext() {
        return mContext;
    }

    /**
     * Determines whether or not the {@link PermissionRequest}
     * is considered as an implied concent scenario.
     * @return true if implied, false if explicit.
     */
    public boolean isImplicit() {
        // Always the opposite of isExplicit.
        return mImplicit;
    }

    /**
     * Determines whether or not the {@link PermissionRequest}
     * is considered as an explicit concent scenario.
     * @return true if explicit, false if implied.
     */
    public boolean isExplicit() {
        return !mImplicit;
    }

    /**
     * Returns the List of Permissions defined
     * for this particular {@link PermissionRequest}
     * @return the list of {@link RuntimePermission}
     */
    public List<RuntimePermission> getPermissions() {
        return mPermissions;
    }

    /**
     * Returns the {@link PermissionRequestListener} linked
     * to this particular {@link PermissionRequest}
     * @return the Listener that will be notified upon result
     */
    public PermissionRequestListener getListener() {
        return mListener;
    }

    /**
     * Returns the client PendingIntent. Async request set setPendingIntent
     * instance will be informed with this PendingIntent after request processing is done.
     * @return PendingIntent to be executed upon accepting or declining the permission request
     */
    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public int getIconId() {
        return mIconId;
    }

    public int getTitleId() {
        return mTitleId;
    }

    public int getTextId() {
        return mTextId;
    }


    public boolean showUpgradeRationale() {
        return mShowUpgradeRationale;
    }


    /**
     * A partial request does not set the has-been-run flag in requestPermissions.
     */
    boolean isPartial() {
        return mPartial;
    }

    /**
     * Returns if the essential permission denied should be treated as an error.
     * @return Returns <code>True</code> if the essential permission should be treated as an error.
     */
    public boolean treatEssentialPermissionDeniedAsError() {
        return mTreatEssentialPermissionDeniedAsError;
    }

    @Override
    public int describeContents() {
        return 0; //Tell the OS that no special objects are parcelled
    }

    /**
     * The write order here must match the read order in the Parcel constructor exactly. mPartial
     * is written last, as a byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mImplicit ? 1 : 0);
        dest.writeString(mSubject);
        dest.writeParcelable(mPendingIntent,0);
        dest.writeParcelable(mIntent,0);
        dest.writeTypedList(mPermissions);
        dest.writeInt(mIconId);
        dest.writeInt(mTitleId);
        dest.writeInt(mTextId);
        dest.writeInt(mTreatEssentialPermissionDeniedAsError ? 1 : 0);
        dest.writeInt(mShowUpgradeRationale ? 1 : 0);
        dest.writeByte((byte)(mPartial ? 1 : 0));
    }

    public static final Parcelable.Creator<PermissionRequest> CREATOR = new Parcelable.Creator<PermissionRequest>() {

        @Override
        public PermissionRequest createFromParcel(Parcel in) {
            return new PermissionRequest(in);
        }

        @Override
        public PermissionRequest[] newArray(int size) {
            return new PermissionRequest[size];
        }
    };

    /**
     * Private Constructor that takes in a {@link Parcel}
     * object to allow us to re-create the object.
     * @param in the parcel to create the object from
     * @see Parcel
     */
    private PermissionRequest(Parcel in) {
        // Reads fields in the same order writeToParcel writes them.
        mContext = null;
        mListener = null;
        mImplicit = in.readInt() == 1;
        mSubject = in.readString();
        // Uses this class's loader so the nested PendingIntent and Intent can be read.
        mPendingIntent = in.readParcelable(PermissionRequest.class.getClassLoader());
        mIntent = in.readParcelable(PermissionRequest.class.getClassLoader());
        mPermissions = new ArrayList<>();
        in.readTypedList(mPermissions, RuntimePermission.CREATOR);
        mIconId = in.readInt();
        mTitleId = in.readInt();
        mTextId = in.readInt();
        mTreatEssentialPermissionDeniedAsError = in.readInt() == 1;
        mShowUpgradeRationale = in.readInt() == 1;

        // Any exception while reading the trailing partial byte leaves mPartial false.
        boolean temp = false;
        try {
            temp = in.readByte() != 0;
        } catch (Exception e) {
            temp = false;
        } finally {
            mPartial = temp;
        }
    }

    /**
     * Builder class to allow us to build a {@link PermissionRequest}
     * with a list of {@link RuntimePermission}
     */
    public static class Builder {
        private Context mContext;
        private PermissionRequestListener mListener;
        private String mSubject;
        private boolean mImplicit;
        private boolean mPartial;
        private PendingIntent mPendingIntent;
        private List<RuntimePermission> mPermissions;
        private int mIconId;
        private int mTitleId;
        private int mTextId;
        /**
         * The only field whose default is true.
         */
        private boolean mTreatEssentialPermissionDeniedAsError = true;
        private boolean mShowUpgradeRationale;
        private Intent mIntent;

        /**
         * Create a new PermissionRequest builder with multiple permissions
         * @param context
         * @param permissions - permissions that needs to be requested
         * @param listener - listener to notify upon result
         */
        public Builder(Context context, List<RuntimePermission> permissions,
                PermissionRequestListener listener) {
            // Context and listener are required here. The list is copied, so addPermission never
            // changes the caller's list.
            if (context == null) {
                throw new IllegalArgumentException("Expect non-null context");
            }

            if (listener == null) {
                throw new IllegalArgumentException("Expect a valid listener");
            }

            mContext = context;
            mListener = listener;
            mImplicit = false;
            mPartial = false;

            // The subject defaults to the empty string.
            mSubject = "";
            mPermissions = new ArrayList<>(permissions);

            // Init to 0; default title and text are used in the notification if not set by the developer
            mIconId = 0;
            mTitleId = 0;
            mTextId = 0;
        }

        /**
         * Re-create a new PermissionRequest builder from an existing request
         * @param original
         */
        public Builder(PermissionRequest original) {
            // Shares the original's permission list instead of copying it, so addPermission on
            // this builder also changes the original. Partial, Intent and the treat-as-error flag
            // are copied from the original. No null checks
            // are made here.
            mContext = original.mContext;
            mListener = original.mListener;
            mImplicit = original.mImplicit;
            mSubject = original.mSubject;
            mPermissions = original.mPermissions;
            mPendingIntent = original.mPendingIntent;
            mIntent = original.mIntent;
            mPartial = original.mPartial;
            mTreatEssentialPermissionDeniedAsError = original.mTreatEssentialPermissionDeniedAsError;

            mIconId = original.mIconId;
            mTitleId = original.mTitleId;
            mTextId = original.mTextId;
            mShowUpgradeRationale = original.mShowUpgradeRationale;
        }


        /**
         * Create a new PermissionRequest builder for a single permission
         * @param context
         * @param permission - single permission that needs to be requested
         * @param listener - listener to notify upon result
         */
        public Builder(Context context, RuntimePermission permission, PermissionRequestListener
                listener) {
            // singletonList cannot be modified, but the main constructor copies it, so
            // addPermission still works.
            this(context, Collections.singletonList(permission), listener);
        }

        /**
         *
         * @param context the context of the applicaiton
         */
        Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        /**
         * Sets the Listener that will be notified upon completion
         * of the permission request
         * @param listener the listener who will be notified
         */
        Builder setListener(PermissionRequestListener listener) {
            // Used by decodeAndDispatchResult to attach a listener to a request read from a
            // Parcel.
            mListener = listener;
            return this;
        }

        public Builder setImplicit(boolean isImplicit) {
            mImplicit = isImplicit;
            return this;
        }

        public Builder setPartial(boolean isPartial) {
            mPartial = isPartial;
            return this;
        }

        public Builder setSubject(String subject) {
            mSubject = subject;
            return this;
        }

        public Builder setIconId(int iconId) {
            mIconId = iconId;
            return this;
        }

        public Builder setTitleId(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setTextId(int commentId) {
            mTextId = commentId;
            return this;
        }

        public Builder setShowUpgradeRationale(boolean showUpgradeRationale) {
            mShowUpgradeRationale = showUpgradeRationale;
            return this;
        }

        public Builder setIntent(Intent intent) {
            mIntent = intent;
            return this;
        }

        /**
         * Sets the pending intent to be called upon completion of the permission request.
         * @param pendingIntent the intent to be executed upon result of
         * permission check returns
         */
        public Builder setPendingIntent(PendingIntent pendingIntent) {
            mPendingIntent = pendingIntent;
            return this;
        }

        /**
         * Adds an additional permission to be checked
         * @param permission the permission to check
         */
        public Builder addPermission(RuntimePermission permission) {
            // Duplicates are found with contains, which relies on RuntimePermission.equals.
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
            }

            return this;
        }

        /**
         * Adds a list of permissions to this request. Permissions already present are skipped.
         * @param permissions list containing permissions to be checked
         */
        public Builder addPermissions(List<RuntimePermission> permissions) {
            for (RuntimePermission perm : permissions) {
                addPermission(perm);
            }

            return this;
        }

        /**
         * This method enables the caller it mark if an essential permission denied as an error or just a warning.
         * @param treatEssentialPermissionDeniedAsError
         */
        public Builder setTreatEssentialPermissionDeniedAsError(
                boolean treatEssentialPermissionDeniedAsError) {
            mTreatEssentialPermissionDeniedAsError = treatEssentialPermissionDeniedAsError;
            return this;
        }

        /**
         * Returns a new {@link PermissionRequest} object
         * from the provided Builder parameters.
         * @return the PermissionRequest instance
         */
        public PermissionRequest build() {
            // Each call builds a new request that shares this builder's permission list.
            return new PermissionRequest(this);
        }
    }
}
