package com.garrobex.common.utils;

import android.util.Log;

/**
 * Logging with format strings: the message is formatted only when the call is made, and only
 * when arguments are given, so a plain message is logged as it is.
 */
public class LogUtils {

    public static final String TAG = LogTag.getLogTag();

    public static void v(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void e(String tag, Throwable tr, String format, Object... args) {
        Log.e(tag, format(format, args), tr);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

    /**
     * @return "Class.method" of the method that called this one.
     */
    public static String getMethodString() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        return caller.getClassName() + "." + caller.getMethodName();
    }
}
