package com.garrobex.common.database;

import android.database.Cursor;
import android.os.Bundle;

/**
 * Cursor helpers.
 */
public class Utils {

    /**
     * Attaches the bundle to the cursor, where {@link Cursor#getExtras()} returns it.
     */
    public static void setCursorExtras(Cursor c, Bundle extras) {
        c.setExtras(extras);
    }
}
