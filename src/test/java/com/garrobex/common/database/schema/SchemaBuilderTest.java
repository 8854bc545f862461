/*
 * Checks versioned schemas from SchemaBuilder against an in-memory SQLite database. It covers
 * creating a given version, upgrading while keeping rows, running upgrade actions at their step,
 * recovering from whatever version still matches, and dropping. Each builder call takes the
 * version that adds an item and, optionally, the version that removes it. isValid then compares
 * the database with the schema expected at one version.
 */
package com.garrobex.common.database.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A schema built with SchemaBuilder, created, upgraded and checked in Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class SchemaBuilderTest {
    /**
     * A fresh memory-only database for each test, opened before it and closed after it.
     */
    private SQLiteDatabase mDb;

    @Before
    public void open() {
        mDb = SQLiteDatabase.create(null);
    }

    @After
    public void close() {
        mDb.close();
    }

    /**
     * At version 1 notes has _id, old and title; version 2 removes old and adds an index on title,
     * which is why a version-1 database fails isValid at 2.
     */
    private static Schema schema() {
        return new SchemaBuilder(2)
                .table(1, "notes")
                .column(1, "_id", "INTEGER PRIMARY KEY")
                .column(1, 2, "old", "TEXT")
                .column(1, "title", "TEXT")
                .index(2, "notes_title", "ON notes(title)")
                .build();
    }

    private String columns() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = mDb.rawQuery("PRAGMA table_info(notes)", null)) {
            while (c.moveToNext()) {
                sb.append(c.getString(c.getColumnIndex("name"))).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void createsAndUpgradesKeepingData() {
        Schema schema = schema();
        schema.create(1, mDb);
        assertTrue(schema.isValid(1, mDb));
        assertFalse(schema.isValid(2, mDb));
        mDb.execSQL("INSERT INTO notes (_id, old, title) VALUES (1, 'x', 'kept')");

        // Afterwards only _id and title remain, yet the row inserted at version 1 is still there.
        schema.upgrade(1, 2, mDb);

        assertEquals("_id title", columns());
        assertTrue(schema.isValid(2, mDb));
        try (Cursor c = mDb.rawQuery("SELECT title FROM notes", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("kept", c.getString(0));
        }
    }

    /**
     * Returns the first column of the first row, or null when the query finds no row.
     */
    private String one(String sql) {
        try (Cursor c = mDb.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void upgradeRunsEachActionAroundItsOwnStep() {
        // Table old lives from version 1 until 3, and column copy arrives at 3. The action is tied
        // to step 3 with one statement run before the step and one after it.
        Schema schema = new SchemaBuilder(4)
                .table(1, 3, "old")
                .column(1, "v", "TEXT")
                .table(1, "notes")
                .column(1, "title", "TEXT")
                .column(3, "copy", "TEXT")
                .upgradeAction(3, new SqlUpgradeAction("INSERT INTO notes (title) SELECT v FROM old",
                        "UPDATE notes SET copy = title || '!'"))
                .build();
        schema.create(1, mDb);
        mDb.execSQL("INSERT INTO old (v) VALUES ('moved')");

        schema.upgrade(1, 4, mDb);

        // The before hook still saw the table that step 3 drops; the after hook saw the new column.
        assertEquals("moved!", one("SELECT copy FROM notes"));
        assertEquals(null, one("SELECT name FROM sqlite_master WHERE name = 'old'"));
        assertTrue(schema.isValid(4, mDb));
    }

    @Test
    public void recoverUpgradesFromTheNewestValidVersionElseRecreates() {
        Schema schema = schema();
        schema.create(1, mDb);
        mDb.execSQL("INSERT INTO notes (_id, old, title) VALUES (1, 'x', 'kept')");

        // recover returns true here because the database still matches version 1, from which it is
        // upgraded to 2 with its row kept.
        assertTrue(schema.recover(2, mDb));
        assertEquals("kept", one("SELECT title FROM notes"));
        assertTrue(schema.isValid(2, mDb));

        mDb.execSQL("DROP TABLE notes");
        mDb.execSQL("CREATE TABLE notes (other TEXT)");
        mDb.execSQL("INSERT INTO notes VALUES ('lost')");

        // Once notes is replaced by an unrelated table no version matches, so recover rebuilds the
        // schema from scratch and returns false, and the old row is gone.
        assertFalse(schema.recover(2, mDb));
        assertTrue(schema.isValid(2, mDb));
        assertEquals(null, one("SELECT title FROM notes"));

        schema.drop(mDb);
        // The LIKE pattern covers both the notes table and the notes_title index, so both were
        // dropped.
        assertEquals(null, one("SELECT name FROM sqlite_master WHERE name LIKE 'notes%'"));
    }
}
