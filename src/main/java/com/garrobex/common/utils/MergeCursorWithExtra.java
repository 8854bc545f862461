package com.garrobex.common.utils;

import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;

/**
 * Subclass of MergeCursor that adds a Bundle of extra data to the cursor
 */
public class MergeCursorWithExtra extends MergeCursor {
    private final Bundle mExtras;

    public MergeCursorWithExtra(Cursor[] cursors, Bundle extras) {
        super(cursors);
        mExtras = extras;
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }
}
