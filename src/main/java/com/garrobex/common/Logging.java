package com.garrobex.common;

import com.garrobex.common.utils.LogTag;

/**
 * Defines if logging is on or off.
 */
public class Logging {

    public static final String LOG_TAG = LogTag.getLogTag();

    /**
     * If logging should occur.
     */
    public static final boolean LOGD;

    /**
     * If sensitive information logging is allowed.
     */
    public static final boolean DEBUG_SENSITIVE;

    /**
     * Setting this variable to true will enable logging about the common
     * activity/fragment/etc lifecycle methods
     */
    public static final boolean DEBUG_LIFECYCLE;

    static {
        // Assigned in a static block rather than at declaration, so these are not compile-time
        // constants and other classes read them at runtime.
        LOGD = false;
        DEBUG_SENSITIVE = false;
        DEBUG_LIFECYCLE = false;
    }
}
