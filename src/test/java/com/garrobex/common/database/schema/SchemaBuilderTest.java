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

/** L11: a schema built with SchemaBuilder, created, upgraded and checked in Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class SchemaBuilderTest {
    private SQLiteDatabase mDb;

    @Before
    public void open() {
        mDb = SQLiteDatabase.create(null);
    }

    @After
    public void close() {
        mDb.close();
    }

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

        schema.upgrade(1, 2, mDb);

        assertEquals("_id title", columns());
        assertTrue(schema.isValid(2, mDb));
        try (Cursor c = mDb.rawQuery("SELECT title FROM notes", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("kept", c.getString(0));
        }
    }
}
