/*
 * Constants for call log data: column projections for the platform call log and for tables keyed
 * by duid, account_id, mime_type and uri. The file also holds selection strings whose ?
 * placeholders take selection arguments in column order, intent extra keys, and bit flags for a
 * combined call state value.
 */
package com.garrobex.provider;

import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.google.common.annotations.VisibleForTesting;

/**
 * CallLog URI Contract
 */
public final class CallLogContract {

    /**
     * Only static members are used, so instances are not allowed.
     */
    private CallLogContract() {
    }

    /**
     * The platform call log URI with "group" appended as its last path segment.
     */
    public static final Uri CALL_GROUP_CONTENT_URI = Uri
            .withAppendedPath(android.provider.CallLog.Calls.CONTENT_URI, "group");

    public static final String EMPTY_STRING = "";

    public interface IntentExtras {
        /**
         * The key used to pass the data string of a contact.
         */
        String KEY_DATA = "data";
        /**
         * The key used to pass the array or list of strings of the email addresses.
         */
        String KEY_EMAIL_ADDRESSES = "emailAddresses";
        /**
         * The key used to pass the array or list of strings of the email labels.
         */
        String KEY_EMAIL_TYPES = "emailTypes";
        /**
         * The key used to pass the array or list of strings of the custom labels.
         */
        String KEY_EMAIL_CUSTOM_LABELS = "customLabels";
        /**
         * The action is part of the intent filter; identifies the action to perform.
         */
        String KEY_ACTION = "action";
    }

    /**
     * Cursor column indices follow this array order, so reordering entries shifts every index read
     * by position.
     */
    @VisibleForTesting
    public static final String[] CALLLOG_PROJECTION = new String[]{
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.PHONE_ACCOUNT_ID,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.FEATURES,
            CallLog.Calls.NUMBER_PRESENTATION,
            CallLog.Calls.NEW
    };

    /**
     * Aliasing duid to _id gives cursor adapters the _id column they require.
     */
    public static final String[] ENTITY_CALL_PROJECTION = new String[]{
            "duid AS _id",
            "timestamp",
            "state",
            "system_extras"
    };

    public static final String[] ENTITY_CALL_DETAILS_PROJECTION = new String[]{
            "duid AS _id",
            "account_id",
            "mime_type",
            "timestamp",
            "uri",
            "state",
            "primary_text",
            "secondary_text",
            "tertiary_text",
            "system_extras"
    };

    public static final String[] ENTITY_GROUP_PROJECTION = new String[]{
            "duid AS _id",
            "timestamp",
            "uri",
            "state",
            "primary_text",
            "secondary_text",
            "tertiary_text",
            "primary_count",
            "secondary_count",
            "system_extras"
    };

    /**
     * Expands to "account_id =? and mime_type =? and duid =?", so the arguments are account, MIME
     * type, then duid.
     */
    public static final String DATAGRAPH_SELECTION_BY_DUID =
            String.format("%s =? and %s =? and %s =?",
                    "account_id",
                    "mime_type",
                    "duid"
            );

    public static final String DATAGRAPH_SELECTION_BY_URI =
            String.format("%s =? and %s =? and %s =?",
                    "account_id",
                    "mime_type",
                    "uri"
            );

    /**
     * This selection takes two arguments, MIME type then uri, with no account filter.
     */
    public static final String DATAGRAPH_SELECTION_BY_MIME_TYPE_URI =
            String.format("%s =? and %s =?",
                    "mime_type",
                    "uri"
            );
    public static final String[] FROM_LINK_PROJECTION = new String[]{
            "from_entity_uri"
    };
    public static final String[] TO_LINK_PROJECTION = new String[]{
            "to_entity_uri"
    };

    /**
     * The string ends in "uri IN ", so the caller appends a placeholder list such as "(?,?)". The
     * arguments are then the account, the MIME type, and one per uri.
     */
    public static final String DATAGRAPH_SELECTION_BY_IN_URI_LIST =
            String.format("%s =? and %s =? and %s IN ",
                    "account_id",
                    "mime_type",
                    "uri"
            );
    public static final String[] CONTACT_DATA_PROJECTION = new String[]{
            "_id",
            "display_name",
            "type",
            "label",
            "photo_thumb_uri"
    };
    public static final String[] EMAIL_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Email.DATA,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL
    };
    /**
     * Integer values written for true and false in integer columns.
     */
    public static final int TRUE = 1;
    public static final int FALSE = 0;

    /**
     * Flags combined by OR into one long state. The low four bits hold the call type and video
     * bits, and bits 0x40 and 0x80 hold read state.
     */
    @VisibleForTesting
    public static final class CallLogStates {
        public static final long MISSED = 0x4L; // 0100
        public static final long INCOMING = 0x01L; // 0001
        public static final long OUTGOING = 0x02L; // 0010
        public static final long CONTAINS_VIDEO = 0x8L; // 1000
        /**
         * ANDing a state with this mask keeps only the type and video bits, dropping read state.
         * For example, 0xC9 & 0xF gives 0x9.
         */
        public static final long MASK_CALL_TYPES = 0xFL; // 1111
        /**
         * Equals INCOMING | CONTAINS_VIDEO, that is 0x1 | 0x8 = 0x9.
         */
        public static final long MASK_INCOMING_VIDEO = 0x9L; // 1001
        /**
         * Equals MISSED | CONTAINS_VIDEO, that is 0x4 | 0x8 = 0xC.
         */
        public static final long MASK_MISSED_VIDEO = 0xCL; // 1100
        /**
         * Equals OUTGOING | CONTAINS_VIDEO, that is 0x2 | 0x8 = 0xA.
         */
        public static final long MASK_OUTGOING_VIDEO = 0xAL; // 1010
        public static final long READ = 0x40L; // 1000000
        public static final long UNREAD = 0x80L; // 10000000
    }
}
