package com.garrobex.common.utils;

/**
 * Helper class to manage the log tag used by all the entities.
 */
public class LogTag {
    /**
     * This is the default until setLogTag is called. It is static, so every caller shares one tag.
     */
    private static String sLogTag = "UnifiedEmail";

    public static String getLogTag() {
        return sLogTag;
    }

    public static void setLogTag(String tag) {
        sLogTag = tag;
    }
}
