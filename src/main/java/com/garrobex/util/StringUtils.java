package com.garrobex.util;

import android.text.TextUtils;

/**
 * String helpers for naming the files that the log capturers write.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Replaces each whitespace character with '_', so the text can be part of a file name.
     */
    public static String replaceAllSpaces(String text) {
        return text.replaceAll("\\s", "_");
    }

    /**
     * @return the file name the user asked for, or the default name when none was given.
     */
    public static String getCorrectFileName(String userDefinedFileName, String defaultFileName) {
        return TextUtils.isEmpty(userDefinedFileName) ? defaultFileName : userDefinedFileName;
    }
}
