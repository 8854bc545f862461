package com.garrobex.concierge;

import android.Manifest;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.runtimepermissions.LearnMoreActivity;

/**
 * Constants describing the interface with the Infrastructure Concierge
 */
public class ConciergeContract {

    /**
     * This class contains the license information for a package
     */
    public static final class ConciergeLicenseQueryResult implements Parcelable {

        /**
         * Name of the package that this information represents
         */
        public String packageName;

        /**
         * Overall license state for the app
         *
         * @see com.garrobex.concierge.ConciergeLicenseResult
         */
        public ConciergeLicenseResult licenseState;

        /**
         * Number of days remaining in a trial period
         */
        public int trialDays;

        /**
         * Set if a user has extended their trial period
         */
        public boolean trialExtended;

        /**
         * The current nag state of the app
         */
        public int nagState;

        /**
         * Leaves licenseState null. It must be set before writeToParcel, which calls toString on
         * it.
         */
        public ConciergeLicenseQueryResult() {
        }

        /**
         * Helper function to extract a ConciergeLicenseQueryResult object from the result bundle
         *
         * @param bundle Result bundle
         * @return ConciergeLicenseQueryResult or null if the bundle does not contain a valid
         *         ConciergeLicenseQueryResult
         * @see com.garrobex.concierge.ConciergeContract.ConciergeLicenseQueryResult
         */
        public static ConciergeLicenseQueryResult fromBundle(Bundle bundle) {
            // The bundle must not be null. Without an EXTRA_RESULT entry this returns null.
            return bundle.getParcelable(EXTRA_RESULT);
        }

        /**
         * Convert to a bundle
         *
         * @return Bundle representation of this object
         */
        public Bundle toBundle() {
            Bundle res = new Bundle();
            // Stored under the same key that fromBundle reads.
            res.putParcelable(EXTRA_RESULT, this);
            return res;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order must match the private Parcel constructor exactly: packageName,
            // licenseState name, trialDays, trialExtended as an int, nagState.
            dest.writeString(packageName);
            // The enum travels by constant name. Renaming a ConciergeLicenseResult constant breaks
            // valueOf on the reading side.
            dest.writeString(licenseState.toString());
            dest.writeInt(trialDays);
            // Booleans travel as 1 or 0, and the reader treats any nonzero value as true.
            dest.writeInt(trialExtended ? 1 : 0);
            dest.writeInt(nagState);
        }

        /**
         * Required by Parcelable. Both createFromParcel and newArray go through this object.
         */
        public static final Parcelable.Creator<ConciergeLicenseQueryResult> CREATOR = new Parcelable.Creator<ConciergeLicenseQueryResult>() {
            @Override
            public ConciergeLicenseQueryResult createFromParcel(Parcel in) {
                return new ConciergeLicenseQueryResult(in);
            }

            @Override
            public ConciergeLicenseQueryResult[] newArray(int size) {
                return new ConciergeLicenseQueryResult[size];
            }
        };

        private ConciergeLicenseQueryResult(Parcel in) {
            packageName = in.readString();
            // valueOf throws IllegalArgumentException for a name this enum lacks, and
            // NullPointerException for a null string.
            licenseState = ConciergeLicenseResult.valueOf(in.readString());
            trialDays = in.readInt();
            trialExtended = (in.readInt() != 0);
            nagState = in.readInt();
        }
    }

    /**
     * Welcome mode - the purchase dialog is currently being called from the initial welcome dialog
     */
    public static final int PURCHASE_MODE_WELCOME = 1;

    /**
     * Nag mode - the purchase dialog is currently being called from a nag dialog
     */
    public static final int PURCHASE_MODE_NAG = 2;

    /**
     * Explicit mode - the purchase dialog is being explicitly invoked
     */
    public static final int PURCHASE_MODE_EXPLICIT = 3;

    /**
     * Authority of the Concierge API service
     */
    public static final String AUTHORITY = "com.garrobex.concierge.service";

    /**
     * Authority of the Licensing service
     */
    public static final String LICENSING_AUTHORITY = "com.garrobex.licensing.service";

    /**
     * Default content URI for the Concierge API service
     */
    public static final String URI_CONCIERGE = "content://" + AUTHORITY;

    /**
     * Default content URI for the Licensing service
     */
    public static final String URI_LICENSING = "content://" + LICENSING_AUTHORITY;

    /**
     * Broadcast sent to interested applications when the license state of the Concierge is updated
     */
    public static final String INTENT_LICENSE_CHANGED = "com.garrobex.concierge.action.LCS";

    /**
     * Broadcast sent when a license transitions to paid
     */
    public static final String BROADCAST_LICENSE_TRANSITION_PAID = "com.garrobex.concierge.action.LTP";

    /**
     * The PACKAGE_NAME extra.
     */
    public static final String EXTRA_PACKAGE_NAME = "com.garrobex.extra.PACKAGE_NAME";

    /**
     * The EXTRA_APP_NAME extra. This is the name of the app containing the launcher activity.
     */
    public static final String EXTRA_APP_NAME = "com.garrobex.concierge.EXTRA_APP_NAME";

    /**
     * The EXTRA_APP_PKG extra. This is the package name of the app containing the launcher
     * activity.
     */
    public static final String EXTRA_APP_PKG = "com.garrobex.concierge.EXTRA_APP_PKG";

    /**
     * Extra carrying the updated nag state.
     */
    public static final String EXTRA_UPDATED_NAG_STATE
            = "com.garrobex.exra.UPDATED_NAG_STATE";

    /**
     * Extra carrying the purchase mode, one of the PURCHASE_MODE_* values.
     */
    public static final String EXTRA_PURCHASE_MODE = "com.garrobex.extra.PURCHASE_MODE";

    /**
     * Boolean extra indicating whether ads are supported.
     */
    public static final String EXTRA_SUPPORTS_ADS = "com.garrobex.extra.SUPPORTS_ADS";

    /**
     * Internal extra used in the transmission of the result bundle containing a
     * ConciergeLicenseQueryResult
     *
     * @see com.garrobex.concierge.ConciergeContract.ConciergeLicenseQueryResult
     */
    public static final String EXTRA_RESULT = "com.garrobex.extra.EXTRA_RESULT";

    /**
     * Action to cancel the passed in package's notifications.
     * Extra EXTRA_PACKAGE_NAME should contain the associated app's package name.
     */
    public static final String BROADCAST_CANCEL = "com.garrobex.concierge.BROADCAST_CANCEL";

    /**
     * Result extra set when a purchase has completed.
     */
    public static final String RESULT_EXTRA_PURCHASE_COMPLETED = "com.garrobex.concierge.extra.PURCHASE_COMPLETED";

    /**
     * Action to check for required dependent packages.
     */
    public static final String ACTION_CHECK_DEPENDENT_PACKAGES
        = "com.garrobex.concierge.ACTION_CHECK_DEPENDENT_PACKAGES";

    /**
     * Binder action to get license info
     */
    public static final int ACTION_GET_LICENSE_INFO = 1;

    /**
     * Binder action to extend trials
     */
    public static final int ACTION_EXTEND_TRIALS = 2;

    /**
     * Action to get the module list.
     */
    public static final String ACTION_GET_MODULE_LIST = "getModuleList";

    /**
     * Action to request a purchase
     */
    public static final String INTENT_ACTION_PURCHASE_LICENSE = "com.garrobex.concierge.action.LICENSE_PURCHASE";

    /**
     * Action to check permissions
     */
    public static final String ACTION_CHECK_PERMISSIONS = "com.garrobex.concierge.CHECK_PERMISSIONS";

    /**
     * Action to check permissions without requesting them
     */
    public static final String ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST = "com.garrobex.concierge.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST";

    /**
     * Action for a response to a permission request.
     */
    public static final String ACTION_ON_PERMISSION_RESPONSE = "com.garrobex.concierge.ON_PERMISSION_RESPONSE";

    /**
     * Action for a response to a CCL permission request.
     */
    public static final String ACTION_ON_PERMISSION_RESPONSE_CCL = "com.garrobex.concierge.ON_PERMISSION_RESPONSE_CCL";

    /**
     * Action for a cancelled permission request.
     */
    public static final String ACTION_ON_PERMISSION_CANCELLED = "com.garrobex.concierge.ON_PERMISSION_CANCELLED";

    public static final String ACTIONS_MOVE_PERMISSION_TO_FRONT = "com.garrobex.concierge.MOVE_PERMISSION_TO_FRONT";

    /**
     * Action sent when sufficient permissions have been granted.
     */
    public static final String PERMISSIONS_GRANTED_ACTION = "com.garrobex.infrastructure.SUFFICIENT_PERMISSIONS_GRANTED";

    public static final String ACTIONS_NOTIFICATION_CLICKED = "com.garrobex.concierge.ACTIONS_NOTIFICATION_CLICKED";

    /**
     * Permissions
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * CCL counterpart of REQUIRED_PERMISSIONS. It is index-aligned with PERMISSION_RATIONALES_CCL
     * and PERMISSION_RATIONALE_ICONS_CCL, all holding one entry.
     */
    public static final String[] REQUIRED_PERMISSIONS_CCL = {
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Permission rationales
     */
    public static final int[] PERMISSION_RATIONALES = {
            R.string.apiconcierge_needs_calendar,
            R.string.apiconcierge_needs_contacts,
            R.string.apiconcierge_needs_contacts,
            R.string.apiconcierge_needs_contacts,
            R.string.apiconcierge_needs_location,
            R.string.apiconcierge_needs_location,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_phone,
            R.string.apiconcierge_needs_sms,
            R.string.apiconcierge_needs_storage,
            R.string.apiconcierge_needs_storage
    };

    /**
     * Entry i is the rationale string for REQUIRED_PERMISSIONS_CCL[i].
     */
    public static final int[] PERMISSION_RATIONALES_CCL = {
            R.string.apiconcierge_needs_phone_ccl
    };

    /**
     * Index-aligned with REQUIRED_PERMISSIONS and PERMISSION_RATIONALES: entry i describes
     * permission i, 13 entries each. Repeats are deliberate, because several permissions share one
     * group. For example, READ_CONTACTS, WRITE_CONTACTS and GET_ACCOUNTS all map to CONTACTS.
     * Adding, removing or reordering a permission needs the same change in all three arrays.
     */
    public static final LearnMoreActivity.LearnMoreIcon[] PERMISSION_RATIONALE_ICONS = {
            LearnMoreActivity.LearnMoreIcon.CALENDAR,
            LearnMoreActivity.LearnMoreIcon.CONTACTS,
            LearnMoreActivity.LearnMoreIcon.CONTACTS,
            LearnMoreActivity.LearnMoreIcon.CONTACTS,
            LearnMoreActivity.LearnMoreIcon.LOCATION,
            LearnMoreActivity.LearnMoreIcon.LOCATION,
            LearnMoreActivity.LearnMoreIcon.PHONE,
            LearnMoreActivity.LearnMoreIcon.PHONE,
            LearnMoreActivity.LearnMoreIcon.PHONE,
            LearnMoreActivity.LearnMoreIcon.PHONE,
            LearnMoreActivity.LearnMoreIcon.SMS,
            LearnMoreActivity.LearnMoreIcon.STORAGE,
            LearnMoreActivity.LearnMoreIcon.STORAGE
    };

    /**
     * Entry i is the icon for REQUIRED_PERMISSIONS_CCL[i].
     */
    public static final LearnMoreActivity.LearnMoreIcon[] PERMISSION_RATIONALE_ICONS_CCL = {
            LearnMoreActivity.LearnMoreIcon.PHONE
    };

    public static final String BBCI_PACKAGE = "com.garrobex.infrastructure";

    /**
     * Bundle keys
     */
    public static final String BUDNLE_HAS_ALL_PERMISSIONS = "com.garrobex.concierge.BUNDLE_HAS_ALL_PERMISSIONS";
    /**
     * Other processes match the string values, not the constant names. Changing a value breaks
     * peers still using the old one, so misspelled values and names must stay as they are.
     */
    public static final String BUNDLE_FOREGROUND = "com.garrobex.concierge.BUNDLE_FOREGROUND";
    public static final String BUNDLE_PERMISSION_CHECK_RESULT = "com.garrobex.concierge.BUNDLE_PERMISSION_CHECK_RESULT";
    public static final String BUNDLE_CCL = "com.garrobex.concierge.BUNDLE_CCL";
    public static final String BUNDLE_PENDING_INTENT = "com.garrobex.concierge.BUNDLE_PENDING_INTENT";
    public static final String BUNDLE_ASYNC_CASE = "com.garrobex.concierge.BUNDLE_ASYNC_CASE";
}
