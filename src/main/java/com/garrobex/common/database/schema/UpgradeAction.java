/*
 * Callbacks run around the schema upgrade step to the version they are registered for.
 */
package com.garrobex.common.database.schema;

import android.database.sqlite.SQLiteDatabase;

public interface UpgradeAction {
    public void onBeforeUpgrade(int version, SQLiteDatabase db);

    public void onAfterUpgrade(int version, SQLiteDatabase db);
}
