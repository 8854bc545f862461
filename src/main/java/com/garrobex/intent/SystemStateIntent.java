/*
 * Holds string constants naming intent actions for account, snooze, hide and pin changes, plus the
 * extra keys sent with them; nothing is computed here.
 */
package com.garrobex.intent;

/**
 * Intent actions and extra keys for system state changes.
 */

@SuppressWarnings("unused")
public final class SystemStateIntent {

    /**
     * Private and empty, so the class is never instantiated and its constants are read statically.
     */
    private SystemStateIntent() {
    }

    public static final String ACCOUNT_CHANGE = "com.garrobex.action.AccountChange";

    public static final String SNOOZE = "com.garrobex.action.Snooze";
    public static final String UN_SNOOZE = "com.garrobex.action.UnSnooze";
    public static final String CLEAN_SNOOZE_DATA = "com.garrobex.action.CleanSnoozeData";

    public static final String KEY_URI = "uri";
    public static final String KEY_MIMETYPE = "mime_type";

    public static final String HIDE = "com.garrobex.action.Hide";
    public static final String UN_HIDE = "com.garrobex.action.UnHide";

    public static final String PIN = "com.garrobex.action.Pin";
    public static final String UN_PIN = "com.garrobex.action.UnPin";

    /**
     * Its value differs from KEY_URI's, so sender and reader must use the same constant.
     */
    public static final String KEY_SNOOZE_URI = "snooze_uri";
    public static final String ENTITY_URIS = "uris";

}
