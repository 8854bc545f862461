package com.garrobex.common.utils;

import android.util.Log;

/**
 * Logging with format strings: the message is formatted only when the call is made.
 */
public class LogUtils {

    public static final String TAG = LogTag.getLogTag();

    public static void v(String tag, String format, Object... args) {
        Log.v(tag, String.format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(format, args));
    }

    public static void e(String tag, Throwable tr, String format, Object... args) {
        Log.e(tag, String.format(format, args), tr);
    }

    /**
     * @return "Class.method" of the method that called this one.
     */
    public static String getMethodString() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        return caller.getClassName() + "." + caller.getMethodName();
    }
}
