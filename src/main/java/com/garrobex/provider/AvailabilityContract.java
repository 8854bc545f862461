package com.garrobex.provider;

import android.net.Uri;

/**
 * Availability URI Contract
 */
public class AvailabilityContract extends UnifiedContract {
    /**
     * The authority of the Availability provider.
     */
    public static final String AUTHORITY = "com.garrobex.calendar.availability.provider";
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * The method for sync operations.
     * The sync operations should return BUSY/TENTATIVE/FREE time slots
     * Normal APIs:
     * Called when Sync Adapter wants to start fetching appointments for a time range and a list of email addresses.
     * Called each time the SyncAdapter sync periodically or it needs to force the syncing.
     */
    public static final String SYNC = "Sync";
    /**
     * The method for sync operations.
     * Used by sync operations to report back sync errors
     * Normal APIs:
     * Called when Sync Adapter encounters an error
     */
    public static final String SYNC_ERROR = "SyncError";
    /**
     * Indicates an unknown sync error.
     * {@link com.garrobex.provider.AvailabilityContract#SYNC_ERROR}
     */
    public static final int SYNC_ERROR_UNKNOWN = -1;
    /**
     * A key for value corresponding to a List of email addresses for which the SyncAdapter will fetch
     * appointment availabilities.
     * This key-value pair is passed as an extra to call(...) method.
     * {@link com.garrobex.provider.AvailabilityContract#SYNC}
     * <p>
     * Usage:
     * String[] emails ...
     * ArrayList<String> emailList = new ArrayList<String>(Arrays.asList(emails));
     * Bundle extras = new Bundle();
     * extras.putStringArrayList(AvailabilityContract.SYNC_EXTRA_EMAIL_LIST, emailList);
     * res = provider.call(AvailabilityContract.SYNC, syncAuthority, extras);
     * </p>
     */
    public static final String SYNC_EXTRA_EMAIL_LIST = "__contacts__";
    /**
     * A key for the value representings start time for which will fetch the appointment availabilities.
     * This value should be Integer in UNIX 32bit time format.
     * {@link com.garrobex.provider.AvailabilityContract#SYNC_EXTRA_EMAIL_LIST}
     */
    public static final String SYNC_EXTRA_START_TIME = "__startTime__";
    /**
     * A key for the value representings end time for which will fetch the appointment availabilities.
     * This value should be Integer in UNIX 32bit time format.
     * {@link com.garrobex.provider.AvailabilityContract#SYNC_EXTRA_EMAIL_LIST}
     */
    public static final String SYNC_EXTRA_END_TIME = "__endTime__";

    public static Uri buildUnifiedUri(Uri profileContentUri) {
        Uri.Builder ub = profileContentUri.buildUpon();
        // This step points the request at the Availability provider, whatever authority the
        // profile URI carried.
        ub.authority(AUTHORITY);
        return ub.build();
    }
}
