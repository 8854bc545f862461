package com.garrobex.provider;

/**
 * Holds only intent action names, extra keys and integer codes for sync; the private constructor
 * stops instantiation. Full-resync request codes are 0 for failed and 1 for success.
 * Consistency-check results run from 0 (in sync) to 4 (invalid data).
 */
public class ContentSyncContract {

    /**
     * Prevent instantiation.
     */
    private ContentSyncContract() {
    }

    /**
     * Column names for content-sync rows; both columns hold long values.
     */
    public interface ContentSyncColumns {

        // ACCOUNT_ID, LONG
        public static final String PIM_ACCOUNT_ID_COLUMN = "account_id";

        // ANCHOR_ID, LONG
        public static final String PIM_ANCHOR_ID_COLUMN = "anchor_id";
    }

    /*
     * ContentSync Intents
     */
    /**
     * The requestFullResync
     */
    public static final String PIM_ACTION_REQUEST_FULL_RESYNC = "com.garrobex.intent.action.PIM_ACTION_FULL_RESYNC";

    /**
     * The requestFullResync result
     */
    public static final String PIM_REQUEST_FULL_SYNC_RESULT = "com.garrobex.sync.PIM_CONSISTENCY_CHECK_RESULT";
    /**
     * Request full sync not invoked
     */
    public static final int PIM_REQUEST_FULL_SYNC_FAILED = 0;

    /**
     * Request full sync successfully invoked
     */
    public static final int PIM_REQUEST_FULL_SYNC_SUCCESS = 1;

    /**
     * This intent instructs sync to remove all of the account's PIM data from the device.
     */
    public static final String PIM_ACTION_REMOVE_ALL_ACCOUNT_DATA = "com.garrobex.intent.action.PIM_ACTION_REMOVE_ALL_ACCOUNT_DATA";

    /**
     * The result of removing all the PIM data for a particular account.
     */
    public static final String PIM_REMOVE_ACCOUNT_DATA_RESULT = "com.garrobex.sync.PIM_REMOVE_ACCOUNT_DATA_RESULT";

    /**
     * This intent instructs sync to run its internal consistency check This is not related in any way to a full sync (although certain posture changes may cause a full sync).
     */
    public static final String PIM_ACTION_TRIGGER_CONSISTENCY_CHECK = "com.garrobex.intent.action.ACTION_TRIGGER_CONSISTENCY_CHECK";

    /**
     * This intent instructs sync to perform a consistency check.
     */
    public static final String PIM_ACTION_PERFORM_CONSISTENCY_CHECK = "com.garrobex.intent.action.ACTION_PERFORM_CONSISTENCY_CHECK";

    /**
     * This intent is fired when the consistency check has completed. It can be used either as an alternative to internal sync polling or to track what internal sync does on its own.
     */
    public static final String PIM_ACTION_CONSISTENCY_CHECK_COMPLETE = "com.garrobex.intent.action.ACTION_CONSISTENCY_CHECK_COMPLETE";

    /**
     * Extra on the PIM_ACTION_CONSISTENCY_CHECK_COMPLETE intent that holds an integer result code.
     */
    public static final String PIM_CONSISTENCY_CHECK_RESULT = "com.garrobex.sync.PIM_CONSISTENCY_CHECK_RESULT";

    /**
     * A consistency check has been performed and no problems were found.
     */
    public static final int PIM_CONSISTENCY_RESULT_IN_SYNC = 0;

    /**
     * A consistency check is currently in progress or will be scheduled in the future. In this state, the status of the database is unknown and no data should be considered valid. You will receive a notification from sync when it is complete.
     */
    public static final int PIM_CONSISTENCY_RESULT_SYNC_IN_PROGRESS = 1;

    /**
     * A consistency check has found that the database is no longer in sync. A full re-sync will be scheduled. In this state, the status of the database is unknown and no data should be considered valid. You will receive a notification from sync when it is complete.
     */
    public static final int PIM_CONSISTENCY_RESULT_NOT_IN_SYNC = 2;

    /**
     * The consistency check feature is not supported or initialized correctly by this account. This is NOT an indication of any sort of problem with the state of the database: the consistency state is simply not known. This state can occur if sync is not actively working with your account (running through the command-line, for example).
     * <p>
     * No user notification should be shown if this state occurs, and your data is to be considered valid.
     */
    public static final int PIM_CONSISTENCY_RESULT_UNKNOWN = 3;

    /**
     * The data to be checked is invalid (null, mis-formatted or invalid for the account/type)
     */
    public static final int PIM_CONSISTENCY_RESULT_INVALID_DATA = 4;

    // The data behind a URI has changed.
    // _COUNT, INT
    public static final int PIM_CONTENT_CHANGE_ITEM_DELETED = -1;

    /**
     * With these values a negative change code means deleted, zero means updated and a positive
     * code means added, so the sign alone tells the three apart.
     */
    public static final int PIM_CONTENT_CHANGE_ITEM_UPDATED = 0;

    public static final int PIM_CONTENT_CHANGE_ITEM_ADDED = 1;
}
