package com.garrobex.provider.utilities;

import android.database.sqlite.SQLiteDatabase;

import com.garrobex.common.utils.LogUtils;

/**
 * A class for logging what transactions are being created on database objects.
 */
public class TransactionLogger {
    private String mTag;

    public TransactionLogger(String logTag) {
        mTag = logTag;
    }

    /**
     * Create a transaction with a timestamp to track if any are left open.
     * @param database SQL database interface.
     * @param exclusiveTransaction true - exclusive transaction, false - non exclusive.
     * @return id for the transaction.  pass to the endTransactionAndLog method to match them up.
     */
    public long beginTransactionAndLog(SQLiteDatabase database, boolean exclusiveTransaction) {
        // The id is the wall-clock time in milliseconds, so two transactions begun in the same
        // millisecond share an id.
        long id = System.currentTimeMillis();
        String transactionCreatorMethod;

        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Frame 3 is logged as the method that asked for the transaction. A shorter or missing
            // stack logs "(unknown)".
            transactionCreatorMethod = stack[3].getMethodName();
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            transactionCreatorMethod = "(unknown)";
        }

        LogUtils.d(mTag, "%s: before begin transaction %s", transactionCreatorMethod, id);
        if (exclusiveTransaction) {
            database.beginTransaction();
        } else {
            // Non-exclusive mode lets other connections read while this transaction is open.
            database.beginTransactionNonExclusive();
        }

        LogUtils.d(mTag, "after begin transaction " + id);

        return id;
    }

    /**
     * End a transaction with a logged timestamp.
     *
     * @param database SQL database interface.
     * @param id transaction id to close
     */
    public void endTransactionAndLog(SQLiteDatabase database, long id) {
        // Commits only if setTransactionSuccessful was called. Otherwise the work is rolled back.
        database.endTransaction();
        LogUtils.d(mTag, "end transaction " + id);
    }
}
