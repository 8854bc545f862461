/*
 * Adds a Bundle of extras, fixed at construction, to a cursor with cached column lookups;
 * getExtras returns that same Bundle.
 */
package com.garrobex.common.utils;

import android.os.Bundle;

public class MatrixCursorWithExtra extends MatrixCursorWithCachedColumns {

    private final Bundle mExtras;

    public MatrixCursorWithExtra(String[] columnNames, int initialCapacity, Bundle extras) {
        super(columnNames, initialCapacity);
        mExtras = extras;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
