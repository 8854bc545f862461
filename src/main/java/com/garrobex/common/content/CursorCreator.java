/*
 * Declares one generic callback that builds an object of type T from a Cursor.
 */
package com.garrobex.common.content;

import android.database.Cursor;

public interface CursorCreator<T> {
    T createFromCursor(Cursor c);
}
