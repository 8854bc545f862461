/*
 * Each method passes its arguments unchanged to the same-named method of the platform logger and
 * returns that call's int result, so callers get the platform's own return value.
 */
package com.garrobex.util;

/**
 * Logging entry point of the diagnostics code; hands each call on to {@link android.util.Log}.
 */
public final class Log {

    /**
     * No instances are made; every member is static.
     */
    private Log() {
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return android.util.Log.d(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return android.util.Log.wtf(tag, msg, tr);
    }
}
