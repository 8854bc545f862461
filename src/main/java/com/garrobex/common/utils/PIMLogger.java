/*
 * Keeps the most recent BUFFER_SIZE log records in a fixed array of reusable LogRecord slots and
 * overwrites the oldest once the array is full. log claims a slot under the buffer lock and fills
 * it after releasing the lock. publish walks the slots from the cursor to the end and then from
 * the start, so records come out oldest first. It prints each slot that has a tag and can
 * optionally clear the slots.
 */
package com.garrobex.common.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * In-memory ring buffer of log records that can be dumped to a writer.
 */
public class PIMLogger {

    static SimpleDateFormat sFmt = new SimpleDateFormat("MM-dd HH:mm:ss.SSS ");
    static Date sDT = new Date();
    static int sProcID = android.os.Process.myPid();
    /**
     * Indexed by level number: 0 and 1 print '?', and 2 to 7 map to the android.util.Log constants
     * VERBOSE through ASSERT.
     */
    static char[][] sLevels = new char[][] {
            {'?', '/'}, {'?', '/'}, {'V', '/'}, {'D', '/'}, {'I', '/'}, {'W', '/'}, {'E', '/'}, {'A', '/'}
    };

    private static PIMLogger ourInstance = new PIMLogger();

    public static PIMLogger getInstance() {
        return ourInstance;
    }

    LogRecord mBuffer[] = new LogRecord[BUFFER_SIZE];

    int mCursor = 0;

    private PIMLogger() {
        for (int i = 0; i < BUFFER_SIZE; ++i) {
            mBuffer[i] = new LogRecord();
        }
    }

    public void log(int level, String tag, String msg, Throwable tr) {

        LogRecord recordToUse;
        synchronized (mBuffer) {
            // Wraps after the last slot: with 1000 slots, the 1001st call reuses slot 0 and
            // overwrites the oldest record.
            if (mCursor >= BUFFER_SIZE) {
                mCursor = 0;
            }
            recordToUse = mBuffer[mCursor++];
        }
        recordToUse.set(level, tag, msg, tr);
    }

    public void publish(PrintWriter writer, boolean flushBuffer) {
        synchronized (mBuffer) {
            // start at the current cursor point and move to the end
            for (int i = mCursor; i < BUFFER_SIZE ; ++i) {
                logAndFlushBufferRecord(writer, flushBuffer, i);
            }

            // finish off by outputting the records at the beginning of the buffer
            for (int i = 0; i < mCursor; ++i) {
                logAndFlushBufferRecord(writer, flushBuffer, i);
            }
            if (flushBuffer) {
                // After a flushing publish every slot is empty, so logging restarts from slot 0.
                mCursor = 0;
            }
        }
    }

    private void logAndFlushBufferRecord(PrintWriter writer, boolean flushBuffer, int row) {
        LogRecord logRec = mBuffer[row];
        // Slots that were never written, or were reset, have a null tag and are skipped.
        if (logRec.tag != null && writer != null) {
            logRec.outputRecordFormatted(writer);
        }

        if (flushBuffer) {
            logRec.reset();
        }
    }

    final static class LogRecord {
        int level;
        String tag;
        String message;
        Throwable thrown;
        long millis;

        void set(int level, String tag, String msg, Throwable tr) {
            // A level above ASSERT is ignored and the slot keeps its previous level, which keeps
            // the sLevels lookup in range.
            if (level <= Log.ASSERT) {
                this.level = level;
            }
            this.tag = tag;
            message = msg;
            thrown = tr;
            this.millis = System.currentTimeMillis();
        }

        void reset() {
            level = 0;
            tag = null;
            message = null;
            thrown = null;
            millis = 0l;
        }

        void outputRecordFormatted(PrintWriter writer) {
            sDT.setTime(millis);
            writer.print(sFmt.format(sDT));
            writer.print(sLevels[level]);
            writer.print(tag);
            writer.print('(');
            writer.print(sProcID);
            writer.print("): ");
            if (message != null) {
                writer.println(message);
            }
            if (thrown != null) {
                writer.print(Log.getStackTraceString(thrown));
            }
        }
    }

    public static final int BUFFER_SIZE = 1000;


}
