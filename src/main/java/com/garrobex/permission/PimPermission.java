package com.garrobex.permission;

/**
 * Contains custom permissions for use by the BlackBerry providers.
 */
public final class PimPermission {

    /**
     * Holds only permission name constants, so it is never instantiated.
     */
    private PimPermission() {
    }

    /**
     * Permission for reading attachments.
     */
    public static final String READ_ATTACHMENTS_PERMISSION =
            "com.garrobex.pim.permission.READ_ATTACHMENTS";

    /**
     * Permission for write operations on attachments.
     */
    public static final String WRITE_ATTACHMENTS_PERMISSION =
            "com.garrobex.pim.permission.WRITE_ATTACHMENTS";

    /**
     * Permission for integration with the BlackBerry application suite.
     */
    public static final String INTEGRATE =
            "com.garrobex.pim.permission.INTEGRATE";

    /**
     * These are compared as permission names, so each string must exactly match its declared
     * permission; editing a value here changes which permission is required.
     */
    public static final String INTERCEPT_MESSAGES =
            "com.garrobex.pim.permission.INTERCEPT_MESSAGES";

    public static final String INTERCEPT_CHANGEFLOW =
            "com.garrobex.pim.permission.INTERCEPT_CHANGEFLOW";

    public static final String SOCIAL_ACCESS =
            "com.garrobex.pim.permission.SOCIAL_ACCESS";

    public static final String INTERNAL =
            "com.garrobex.pim.permission.INTERNAL";

    public static final String READ_ACCOUNTS =
            "com.garrobex.pim.permission.READ_ACCOUNTS";

    public static final String WRITE_ACCOUNTS =
            "com.garrobex.pim.permission.WRITE_ACCOUNTS";
}
