package com.garrobex.ddt;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.List;

/**
 * Holds event status ids and their names<br>
 */
public class EventStatus {
    /** Event was created, but not processed */
    public static final int NOT_TRANSMITTED = 1;
    private static final String NOT_TRANSMITTED_STATUS_TEXT = "NOT_TRANSMITTED";

    /** In the upload stage */
    public static final int IN_PROGRESS = 2;
    private static final String IN_PROGRESS_STATUS_TEXT = "IN_PROGRESS";

    /** Transmission of the crash event has been done */
    public static final int TRANSMITTED = 3;
    private static final String TRANSMITTED_STATUS_TEXT = "TRANSMITTED";

    /** Server returned with error, so upload failed */
    public static final int SERVER_ERROR = 4;
    private static final String SERVER_ERROR_STATUS_TEXT = "SERVER_ERROR";

    /** Event was marked Do Not Transmit */
    public static final int DO_NOT_TRANSMIT = 5;
    private static final String DO_NOT_TRANSMIT_STATUS_TEXT = "DO_NOT_TRANSMIT";

    /** Event was removed by GC */
    public static final int GC_REMOVED = 6;
    private static final String GC_REMOVED_STATUS_TEXT = "GC_REMOVED";

    /** Ramdump status. Wait until user confirms */
    public static final int RAMDUMP_WAIT_USER_ACCEPT = 7;
    private static final String RAMDUMP_WAIT_USER_ACCEPT_TEXT = "RAMDUMP_WAIT_USER_ACCEPT";

    /** Ramdump status. User declined the ramdump */
    public static final int RAMDUMP_DO_NOT_TRANSMIT = 8;
    private static final String RAMDUMP_DO_NOT_TRANSMIT_TEXT = "RAMDUMP_DO_NOT_TRANSMIT";

    /** Event was canceled by the user */
    public static final int USER_CANCELED = 9;
    private static final String USER_CANCELED_TEXT = "USER_CANCELED";

    /** Event waits for an additional data update from the user */
    public static final int CSO_WAIT_USER_UPDATE = 10;
    private static final String CSO_WAIT_USER_UPDATE_TEXT = "CSO_WAIT_USER_UPDATE";

    /** Corrupted. Event was declared broken */
    public static final int CORRUPTED = 11;
    private static final String CORRUPTED_TEXT = "CORRUPTED";

    /**
     * Id to name table for isValid() and getStatusNameById(). A new constant must also be put into
     * the static block, or both methods treat it as unknown.
     */
    private static SparseArray<String> statusType;

    static {
        statusType = new SparseArray<>();
        statusType.put(NOT_TRANSMITTED, NOT_TRANSMITTED_STATUS_TEXT);
        statusType.put(IN_PROGRESS, IN_PROGRESS_STATUS_TEXT);
        statusType.put(TRANSMITTED, TRANSMITTED_STATUS_TEXT);
        statusType.put(SERVER_ERROR, SERVER_ERROR_STATUS_TEXT);
        statusType.put(DO_NOT_TRANSMIT, DO_NOT_TRANSMIT_STATUS_TEXT);
        statusType.put(GC_REMOVED, GC_REMOVED_STATUS_TEXT);
        statusType.put(RAMDUMP_WAIT_USER_ACCEPT, RAMDUMP_WAIT_USER_ACCEPT_TEXT);
        statusType.put(RAMDUMP_DO_NOT_TRANSMIT, RAMDUMP_DO_NOT_TRANSMIT_TEXT);
        statusType.put(USER_CANCELED, USER_CANCELED_TEXT);
        statusType.put(CSO_WAIT_USER_UPDATE, CSO_WAIT_USER_UPDATE_TEXT);
        statusType.put(CORRUPTED, CORRUPTED_TEXT);
    }

    /**
     * Example: id 42 is rendered as "UNKNOWN ID (42)".
     */
    private static final String UNKNOWN_ID_FORMATTED_TEXT = "UNKNOWN ID (%d)";

    /**
     * True only for ids registered in statusType; 0, negatives and ids above 11 are invalid.
     */
    public static boolean isValid(int status) {
        return statusType.get(status) != null;
    }

    /**
     * Get statuses name by id
     *
     * @param id status id
     * @return name of the status if id is valid, otherwise formatted original value
     */
    public static String getStatusNameById(int id) {
        // The fallback text is formatted on every call, even for known ids.
        return statusType.get(id, String.format(UNKNOWN_ID_FORMATTED_TEXT, id));
    }

    ///////////////////////////////////////////////////////////////////////////
    // USER ALLOWED STATUS SET
    ///////////////////////////////////////////////////////////////////////////
    /**
     * The list of the status that user can set on the event<br>
     */
    private final static List<Integer> statusAllowedToSetByUser = Arrays.asList(NOT_TRANSMITTED, DO_NOT_TRANSMIT,
                                                                                RAMDUMP_WAIT_USER_ACCEPT,
                                                                                USER_CANCELED,
                                                                                CSO_WAIT_USER_UPDATE);

    /**
     * TRANSMITTED, IN_PROGRESS, SERVER_ERROR, GC_REMOVED, RAMDUMP_DO_NOT_TRANSMIT and CORRUPTED
     * are valid statuses but are rejected here. The check is a linear scan over boxed values.
     */
    public static boolean isAllowedStatus(int status) {
        return statusAllowedToSetByUser.contains(status);
    }
}
