package com.garrobex.util;

import android.os.SystemProperties;

/**
 * Useful functions for reading diagnostic flags relating to user accessible diag settings.
 */
public final class SystemPropUtils {

    private static final String LOG_TAG = SystemPropUtils.class.getName();
    private static final boolean CLASS_LOGGING = true;
    private static final boolean LOG_VERBOSE = false;
    /**
     * Always true because CLASS_LOGGING is true.
     */
    private static final boolean LOG_DEBUG = true | CLASS_LOGGING;

    /**
     * The property that tells whether the device is insecure
     */
    public static final String DEVICE_IS_INSECURE = "ro.boot.binfo.bbss_insecure";

    /**
     * Used when the insecure property is unset or empty.
     */
    public static final boolean DEFAULT_DEVICE_IS_SECURE = true;



    /** util class */
    private SystemPropUtils() {
    }

    /**
     * Abstraction around value access of a possibly non-existing or empty property key.
     * @param key
     * @return string valued property value or empty String {@code ""} if not defined or set.
     */
    public static String get(String key) {
        // Any exception from SystemProperties is logged and swallowed; the result is never null,
        // "" on failure or when unset.
        String retValue = null;

        try {
            retValue = SystemProperties.get(key);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "catched exception: ", e);
        }
        if (null == retValue) {
            retValue = "";
        }

        return retValue;
    }

        /**
         * Abstraction around value access of a possibly non-existing or empty property key.
         * @param key
         * @param def
         * @return string valued property value or default {@code def} if not defined or set.
         */
    public static String get(String key, String def) {
        String retValue = null;

        try {
            // On an exception def is returned; a null def becomes "".
            retValue = SystemProperties.get(key, def);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "catched exception: ", e);
        }
        if (null == retValue) {
            if (null == def) {
                retValue = "";
            } else {
                retValue = def;
            }
        }

        return retValue;
    }

    /**
     * Abstraction around value access of a possibly non-existing or empty property key.
     * @param key
     * @param def
     * @return numeric valued property value or default {@code def} if not defined or set.
     */
    public static int getInt(String key, int def) {
        // Starts at def so that a thrown exception still returns def.
        int retValue = def;

        try {
            retValue = SystemProperties.getInt(key, def);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "catched exception: ", e);
        }

        return retValue;
    }

    /**
     * Abstraction around value access of a possibly non-existing or empty property key.
     * @param key
     * @param def
     * @return numeric valued property value or default {@code def} if not defined or set.
     */
    public static long getLong(String key, long def) {
        // Starts at def so that a thrown exception still returns def.
        long retValue = def;

        try {
            retValue = SystemProperties.getLong(key, def);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "catched exception: ", e);
        }

        return retValue;
    }

    /**
     * Abstraction around value access of a possibly non-existing or empty property key.
     * @param key
     * @param def
     * @return boolean valued property value or default {@code def} if not defined or set.
     */
    public static boolean getBoolean(String key, boolean def) {
        // Starts at def so that a thrown exception still returns def.
        boolean retValue = def;

        try {
            retValue = SystemProperties.getBoolean(key, def);
        } catch (Exception e) {
            android.util.Log.e(LOG_TAG, "catched exception: ", e);
        }

        return retValue;
    }

    /**
     * Read the diag.enabled property.
     * @return true if diag.enabled is unset, empty or "1"; false otherwise.
     */
    public static boolean isDiagEnabledPropSet() {

        final boolean retValue;
        // Unset or "" gives true, only exact "1" otherwise gives true: "0" gives false, and "true"
        // or "yes" also give false.
        final String propVal = SystemPropUtils.get("diag.enabled");

        if (null != propVal && !propVal.isEmpty()) {
            retValue = "1".equals(propVal);
        } else {
            // both unset and explicit "1" value are logically the same
            retValue = true;
        }
        // Logged only for "0", at verbose level under the LOG_DEBUG flag.
        if ("0".equals(propVal)) {
            if (LOG_DEBUG) android.util.Log.v(LOG_TAG, "diag.enabled prop: " + (retValue ? "enabled" : "disabled"));
        }

        return retValue;
    }

    /**
     * Reads ro.boot.binfo.bbss_insecure property
     * @return true - property is "false" (device is secure) or not set
     * @return false - property is "true" (device is insecure) or has an unrecognized value
     */
    public static boolean isDeviceSecure() {

        // Stays false and is returned as is for an unrecognized value.
        boolean retValue = false;
        boolean isSecure = DEFAULT_DEVICE_IS_SECURE;
        final String propVal = SystemPropUtils.get(DEVICE_IS_INSECURE);

        // Calculate the correct device secure state
        if (!(null == propVal || propVal.isEmpty())) {
            // Lowercasing makes the match case-insensitive, so "TRUE" and "False" are recognized.
            String propValLowCase = propVal.toLowerCase();
            if (propValLowCase.equals(Boolean.toString(true))
                    || propValLowCase.equals(Boolean.toString(false))) {
                // The property names insecurity, so it is inverted: "true" gives false, "false"
                // gives true.
                isSecure = !Boolean.parseBoolean(propValLowCase);
            } else {
               // unrecognized value: treat device as insecure
               return retValue;
            }
        } else {
            // Unset or empty keeps DEFAULT_DEVICE_IS_SECURE, so the device is reported secure and
            // an error is logged.
            android.util.Log.e(LOG_TAG,"device isSecure info is not available");
        }

        retValue = isSecure;
        return retValue;
    }
}
