/*
 * Checks that ContentQueryBuilder turns chained criteria into a selection string, bound arguments,
 * a projection and a sort order that an in-memory SQLite database accepts. It also checks that
 * ContentQueryManager batches changes made in a transaction. The first two tests run built queries
 * against real rows. The next two compare the generated strings directly, pinning how criteria
 * join and how nulls and empty lists are written. The last test shows a manager listener fires
 * once, and only at commit.
 */
package com.garrobex.common.content.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.common.content.ContentFilter;
import com.garrobex.common.content.ContentQueryManager;
import com.garrobex.common.content.query.criteria.ContentCriteria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Queries built with ContentQueryBuilder, ContentFilter and ContentQueryManager. */
@RunWith(RobolectricTestRunner.class)
public class ContentQueryBuilderTest {

    @Test
    public void builtQuerySelectsAndOrdersRows() {
        // SQLiteDatabase.create(null) opens a memory-only database, so every test starts from its
        // own empty tables.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (name TEXT, flags INTEGER)");
        db.execSQL("INSERT INTO t VALUES ('Anna', 1), ('bob', 2), ('Bea', 6), ('carl', 8)");

        // The IN filter keeps flags 1, 2 and 6, and the negated stateContains 4 then drops Bea,
        // since 6 and 4 share a bit, leaving Anna and bob.
        ContentQuery q = new ContentQueryBuilder().from("content://x/t").select(new String[] {"name"})
                .whereAnd(ContentCriteria.in("flags", new Object[] {1, 2, 6}))
                .whereAndNotGroup(ContentCriteria.stateContains("flags", 4))
                .orderByDescendingIgnoreCase("name")
                .build();

        StringBuilder names = new StringBuilder();
        try (Cursor c = db.query("t", q.projection(), q.selection(), q.selectionArgs(), null, null,
                q.sortOrder())) {
            while (c.moveToNext()) {
                names.append(c.getString(0)).append(' ');
            }
        }
        assertEquals("bob Anna ", names.toString());

        // With flags 1, 2, 6 and 8, excluding rows that share a bit with 2 drops bob (2) and Bea
        // (6), leaving Anna (1) and carl (8); the name order is passed to query directly.
        q = new ContentQueryBuilder().from("content://x/t").select(new String[] {"name"})
                .whereAndNotGroup(ContentCriteria.stateContains("flags", 2)).build();
        try (Cursor c = db.query("t", q.projection(), q.selection(), q.selectionArgs(), null, null, "name")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Anna", c.getString(0));
            c.moveToNext();
            assertEquals("carl", c.getString(0));
        }
        db.close();
    }

    @Test
    public void groupByWithoutCriteriaRunsAndGroupsRows() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (name TEXT, flags INTEGER)");
        db.execSQL("INSERT INTO t VALUES ('Anna', 1), ('bob', 2), ('Anna', 6)");

        // No where call is made, yet the GROUP BY that the builder carries in the selection must
        // still form valid SQL; the two Anna rows collapse into one row with a count of 2.
        ContentQuery q = new ContentQueryBuilder().from("content://x/t")
                .select(new String[] {"name", "COUNT(*)"}).groupBy("name").orderByAscending("name")
                .build();

        StringBuilder rows = new StringBuilder();
        try (Cursor c = db.query("t", q.projection(), q.selection(), q.selectionArgs(), null, null,
                q.sortOrder())) {
            while (c.moveToNext()) {
                rows.append(c.getString(0)).append('=').append(c.getInt(1)).append(' ');
            }
        }
        assertEquals("Anna=2 bob=1 ", rows.toString());
        db.close();
    }

    @Test
    public void criteriaJoinLeftToRightAndOnlyGroupsAddParentheses() {
        // Criteria are appended in call order with no parentheses, so SQL's own precedence applies
        // and this reads as a OR (b AND c), since AND binds tighter than OR.
        ContentQuery plain = new ContentQueryBuilder()
                .whereAnd(ContentCriteria.equals("a", 1)).whereOr(ContentCriteria.equals("b", 2))
                .whereAnd(ContentCriteria.equals("c", 3))
                .orderByAscending("a", "b").build();
        assertEquals("a = ? OR b = ? AND c = ?", plain.selection());
        // Values are bound as their string forms, one per placeholder, in the order the criteria
        // were added.
        assertArrayEquals(new String[] {"1", "2", "3"}, plain.selectionArgs());
        assertEquals("a ASC, b ASC", plain.sortOrder());

        // Only whereAndGroup wraps its criterion, itself the chained b OR c, in parentheses.
        ContentQuery grouped = new ContentQueryBuilder()
                .whereAnd(ContentCriteria.equals("a", 1))
                .whereAndGroup(ContentCriteria.equals("b", 2).or(ContentCriteria.equals("c", 3)))
                .groupBy("a", "b").build();
        assertEquals("a = ? AND (b = ? OR c = ?) GROUP BY a, b", grouped.selection());
        // With no orderBy call the sort order stays null, which SQLite's query methods take as no
        // ORDER BY clause.
        assertNull(grouped.sortOrder());
    }

    @Test
    public void nullValuesAndEmptyListsBindNoArguments() {
        // A null value becomes an IS NULL or IS NOT NULL test with no placeholder, and a null
        // inside an IN list is written as the literal NULL. An empty NOT IN list becomes the
        // always-true 1=1. That leaves only the 1 from c's list to bind.
        ContentQuery q = new ContentQueryBuilder().whereAnd(ContentCriteria.equals("a", null))
                .whereOr(ContentCriteria.greaterThan("b", null))
                .whereOr(ContentCriteria.in("c", Arrays.asList(1, null)))
                .whereAnd(ContentCriteria.notIn("d", Collections.emptyList())).build();
        assertEquals("a IS NULL  OR b IS NOT NULL  OR c IN (?, NULL) AND 1=1", q.selection());
        assertArrayEquals(new String[] {"1"}, q.selectionArgs());
    }

    @Test
    public void managerTransactionNotifiesOnceOnCommit() {
        ContentQueryManager manager = new ContentQueryManager(android.net.Uri.parse("content://x/t"));
        // A one-element array lets the lambda change a count it captures.
        final int[] changes = new int[1];
        manager.addQueryChangedListener(cqm -> changes[0]++);

        ContentQueryManager.ContentQueryManagerTransaction t = manager.beginTransaction();
        // Requesting name twice and releasing it once still leaves name in the projection after
        // commit, so one release does not cancel both requests.
        t.requestColumns(new String[] {"name", "name"});
        t.releaseColumn("name");
        // Each filter is wrapped in its own parentheses and joined with AND, which keeps the OR
        // inside the second filter from absorbing the first.
        t.addFilter(new ContentFilter.Criterion("a = ?", new String[] {"1"}));
        t.addFilter(new ContentFilter.Criterion("b = ? OR c = ?", new String[] {"2", "3"}));
        t.setUriSuffix("7");
        // Nothing is announced while the transaction is still open.
        assertEquals(0, changes[0]);

        t.commit();

        assertEquals(1, changes[0]);
        assertArrayEquals(new String[] {"name"}, manager.projection());
        assertEquals("(a = ?) AND (b = ? OR c = ?)", manager.selection());
        assertArrayEquals(new String[] {"1", "2", "3"}, manager.selectionArgs());
        assertEquals("content://x/t/7", manager.uri().toString());
    }
}
