/*
 * Checks that a NoteValue written to an in-memory SQLite table and read back is equal, that the
 * same holds through a Parcel, and that a parcel whose first int is overwritten with 1 is read
 * with default tags and body type.
 */
package com.garrobex.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A note goes to a store and a parcel and comes back the same; older parcels keep the defaults. */
@RunWith(RobolectricTestRunner.class)
public class NoteValueTest {

    @Test
    public void noteRoundTripsThroughStoreAndParcel() {
        NoteValue note = new NoteValue();
        note.mSubject = "Ideas";
        note.mBody = "<p>Garden</p>";
        note.mBodyType = 2;
        note.mDirty = true;
        // A null path gives an in-memory database.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The columns match the keys of toContentValues, so the insert stores every field.
        db.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY, creationDate INTEGER DEFAULT 0, syncServerId, dirty, deleted,"
                + " accountKey, mailboxKey, subject, messageClass, lastModifiedDate, body, tags, bodyType)");
        // The row id is copied into mId so that equals compares matching ids.
        note.mId = db.insert("note", null, note.toContentValues());
        NoteValue stored;
        try (Cursor c = db.query("note", null, null, null, null, null, null)) {
            c.moveToFirst();
            stored = NoteValue.CREATOR.createFromCursor(c);
        }
        assertEquals(note, stored);

        Parcel parcel = Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(stored, NoteValue.CREATOR.createFromParcel(parcel));

        Parcel version1 = Parcel.obtain();
        stored.writeToParcel(version1, 0);
        version1.setDataPosition(0);
        // The first int of the parcel is overwritten with 1, so it is read as an older parcel. The
        // body survives, tags become "" and bodyType 1 replaces the stored 2, so the result
        // differs from stored.
        version1.writeInt(1);
        version1.setDataPosition(0);
        NoteValue old = NoteValue.CREATOR.createFromParcel(version1);
        assertEquals("<p>Garden</p>", old.mBody);
        assertEquals("", old.mTags);
        assertEquals(1, old.mBodyType);
        assertFalse(old.equals(stored));
    }
}
