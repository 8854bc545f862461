/*
 * Runs one optional SQL statement before and one after the schema step to a version; a null
 * statement is skipped.
 */
package com.garrobex.common.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class SqlUpgradeAction implements UpgradeAction {
    private final String mBeforeSql;
    private final String mAfterSql;

    /**
     * Either argument may be null.
     */
    public SqlUpgradeAction(String beforeSql, String afterSql) {
        mBeforeSql = beforeSql;
        mAfterSql = afterSql;
    }

    @Override
    public void onBeforeUpgrade(final int version, final SQLiteDatabase db) {
        if (mBeforeSql != null) {
            db.execSQL(mBeforeSql);
        }
    }

    @Override
    public void onAfterUpgrade(final int version, final SQLiteDatabase db) {
        if (mAfterSql != null) {
            db.execSQL(mAfterSql);
        }
    }
}
