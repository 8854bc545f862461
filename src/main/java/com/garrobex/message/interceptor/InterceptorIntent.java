package com.garrobex.message.interceptor;

/**
 * These are a set of constants that Interceptors can use to determine and address which
 * message state transition action they want to intercept.
 *
 */

public final class InterceptorIntent {

    /**
     * Interceptor receivers filter on these action strings. getActionForMessageState chooses
     * between the incoming, outgoing and ATL actions.
     */
    public static final String ACTION_INTERCEPT_INCOMING_MESSAGE =
            "com.garrobex.message.intent.action.INTERCEPT_INCOMING_MESSAGE";
    public static final String ACTION_INTERCEPT_INCOMING_BODY_AND_ATTACHMENTS =
            "com.garrobex.message.intent.action.ACTION_INTERCEPT_INCOMING_BODY_AND_ATTACHMENTS";

    public static final String ACTION_INTERCEPT_OUTGOING_MESSAGE =
            "com.garrobex.message.intent.action.INTERCEPT_OUTGOING_MESSAGE";
    public static final String ACTION_INTERCEPT_OUTGOING_BODY_AND_ATTACHMENTS =
            "com.garrobex.message.intent.action.ACTION_INTERCEPT_OUTGOING_BODY_AND_ATTACHMENTS";

    public static final String ACTION_INTERCEPT_ATL_STATE_MESSAGE =
            "com.garrobex.message.intent.action.ACTION_INTERCEPT_ATL_STATE_MESSAGE";

    /**
     * Same value as Activity.RESULT_OK.
     */
    public static final int RESULT_OK = -1;

    // Custom result codes set by interceptors that changed the message
    public static final int RESULT_MGS_UPDATED = 1000;
    /**
     * UPDATED is set by saveMessageValues and saveExtraMessageValues. DELETED is set by cpDelete,
     * and only when the message URI itself was deleted.
     */
    public static final int RESULT_MGS_DELETED = 1001;

    public static final String EXTRA_ACCOUNT_ID = "com.garrobex.message.extras.EXTRA_ACCOUNT_ID";
    public static final String EXTRA_MESSAGE_BODY_URI = "com.garrobex.message.extras.MESSAGE_BODY_URI";
    /**
     * Senders and receivers must use this exact key string, spelling included. The value is a
     * Parcelable array whose elements are cast to Uri.
     */
    public static final String EXTRA_ATTACHEMNT_URIS = "com.garrobex.message.extras.EXTRAS_ATTACHEMNT_URIS";

    public static final String EXTRA_MESSAGE_VALUES = "com.garrobex.message.extras.MESSAGE_VALUES";
    public static final String EXTRA_MESSAGE_EXTRAS = "com.garrobex.message.extras.MESSAGE_EXTRAS";
    /**
     * Result bundle key for the list of extras keys that interceptors have rewritten. Each key
     * appears once, in the order it was first saved.
     */
    public static final String EXTRA_DIRTY_OBJECTS = "com.garrobex.message.extras.EXTRAS_DIRTY_OBJECTS";

    private InterceptorIntent() {
        // Private constructor so no one instantiates
    }
}
