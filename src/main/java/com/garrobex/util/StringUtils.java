package com.garrobex.util;

import android.text.TextUtils;

import java.io.File;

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
     * @return the file name the user asked for, in the folder the default name has if any, or the
     * default name when none was given.
     */
    public static String getCorrectFileName(String userDefinedFileName, String defaultFileName) {
        if (TextUtils.isEmpty(userDefinedFileName)) {
            return defaultFileName;
        }
        String folder = new File(defaultFileName).getParent();
        return folder == null ? userDefinedFileName : new File(folder, userDefinedFileName).getPath();
    }
}
