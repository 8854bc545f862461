/*
 * Builds a map from column name to index once, at construction, so getColumnIndex answers with a
 * hash lookup and returns -1 for unknown names.
 */
package com.garrobex.common.utils;

import android.database.MatrixCursor;

import java.util.HashMap;
import java.util.Map;

public class MatrixCursorWithCachedColumns extends MatrixCursor {

    private final Map<String, Integer> mColumnNameMap;

    public MatrixCursorWithCachedColumns(String[] columnNames, int initialCapacity) {
        super(columnNames, initialCapacity);
        final int columnCount = columnNames.length;
        // A load factor of 1 with capacity equal to the column count avoids rehashing while
        // filling; with duplicate names, the later index wins.
        mColumnNameMap = new HashMap<>(columnCount, 1);
        for (int i = 0; i < columnCount; i++) {
            mColumnNameMap.put(columnNames[i], i);
        }
    }

    public MatrixCursorWithCachedColumns(String[] columnNames) {
        this(columnNames, 16);
    }

    @Override
    public int getColumnIndex(String columnName) {
        Integer index = mColumnNameMap.get(columnName);
        return index == null ? -1 : index;
    }
}
