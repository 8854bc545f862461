package com.garrobex.common.content.query;

import java.util.List;

/**
 * Simple Utilities class to support binding arguments with selection strings like the ContentProvider handles on
 * the backend.
 *
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * Convert a list of Objects to a string array of arguments.
     *
     * @param arguments to convert.
     * @return array of string arguments, or null if there are none or the first one is null
     */
    public static String[] toStringArray(List<Object> arguments) {
        String[] args = null;
        if (arguments != null && !arguments.isEmpty()) {
            args = new String[arguments.size()];
            for (int i = 0; i < arguments.size(); i++) {
                if (arguments.get(i) != null) {
                    args[i] = arguments.get(i).toString();
                }
            }
            // Only the first element is checked; later nulls stay in the array as null entries.
            if (args[0] == null) {
                args = null;
            }
        }
        return args;
    }

    /**
     * Varargs form of the List version, with the same null and empty rules.
     */
    public static String[] toStringArray(Object... arguments) {
        String[] args = null;
        if (arguments != null && arguments.length != 0) {
            args = new String[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                if (arguments[i] != null) {
                    args[i] = arguments[i].toString();
                }
            }
            if (args[0] == null) {
                args = null;
            }
        }
        return args;
    }

    /**
     * binds arguments of the defined selection with the provided set.
     * This is intended for debugging purposes and not intended to replicate the behavior of the
     * content provider queries.
     * @param selection SQL Query selection value with arguments as "?"
     * @param selectionArgs arguments in Object set for binding.
     * @return full bound selection with arguments reinserted.
     */
    public static String bindArguments(String selection, Object[] selectionArgs) {
        // Each ? is replaced in turn by the next argument. Extra arguments are ignored once no ?
        // is left, and extra ? stay as they are. For example, "a = ? AND b = ?" with {1, null}
        // gives "a = 1 AND b = NULL".
        StringBuilder completedSqlBuilder = new StringBuilder();
        int prevIndex = 0;
        for (Object arg : selectionArgs) {
            final int index = selection.indexOf("?", prevIndex);
            if (index == -1) {
                break;
            }
            completedSqlBuilder.append(selection.substring(prevIndex, index));
            if (arg == null) {
                completedSqlBuilder.append("NULL");
            } else {
                completedSqlBuilder.append(arg.toString());
            }
            // Moves past the ? just used, so the next search starts after it.
            prevIndex = index + 1;
        }

        if (prevIndex != selection.length()) {
            completedSqlBuilder.append(selection.substring(prevIndex));
        }

        return completedSqlBuilder.toString();
    }

}
