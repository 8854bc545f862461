/*
 * Checks that a TaskValue written to a SQLite table and read back by its cursor creator equals the
 * original, and that a parcel round trip keeps equality and the hash code.
 */
package com.garrobex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A task goes to a store and a parcel and comes back the same. */
@RunWith(RobolectricTestRunner.class)
public class TaskValueTest {

    @Test
    public void taskRoundTripsThroughStoreAndParcel() {
        TaskValue task = new TaskValue();
        task.mSubject = "File taxes";
        task.mDueDate = 1700000000000L;
        task.mComplete = true;
        task.mReminderSet = true;
        task.mRecurrenceRule = "FREQ=YEARLY";
        task.mTags = "home";
        // These values are set so every one of them must survive both round trips for equals to
        // hold.
        task.mBodyType = 2;
        assertFalse(task.isSaved());
        // A null path gives a database that lives only in memory for this test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The creation_date column defaults to 5. The test copies that value into the in-memory
        // task after the insert so the stored row and the task compare equal.
        db.execSQL("CREATE TABLE task (_id INTEGER PRIMARY KEY, creation_date INTEGER DEFAULT 5, syncServerId, dirty,"
                + " deleted, accountKey, mailboxKey, subject, importance, utc_start_date, start_date, utc_due_date, due_date,"
                + " complete, completed_date, sensitivity, reminder_set, reminder_date, body, body_type, rrule,"
                + " rrule_start_date, regenerate, dead_occur, tags)");
        // The row id from the insert goes into mId, so the original and the row read back agree on
        // identity.
        task.mId = db.insert("task", null, task.toContentValues());
        task.mCreationDate = 5;
        TaskValue stored;
        try (Cursor c = db.query("task", null, null, null, null, null, null)) {
            c.moveToFirst();
            stored = TaskValue.CREATOR.createFromCursor(c);
        }
        assertTrue(stored.isSaved());
        assertEquals(task, stored);

        Parcel parcel = Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began.
        parcel.setDataPosition(0);
        TaskValue copy = TaskValue.CREATOR.createFromParcel(parcel);
        assertEquals(stored, copy);
        assertEquals(stored.hashCode(), copy.hashCode());
        // Changing one field breaks equality, so equals does compare mComplete.
        copy.mComplete = false;
        assertNotEquals(stored, copy);
    }
}
