/*
 * Checks that ColumnsComparator sorts one-row cursors by parsed SQL ORDER BY terms, and that the
 * parser and a single-column comparator throw on input they cannot handle. Each cursor holds a
 * last and a first name and already sits on its row, so the comparators can read the current row
 * directly.
 */
package com.garrobex.common.database.comparator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.garrobex.common.utils.MatrixCursorWithCachedColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Cursors ordered by ColumnsComparator from SQL ORDER BY terms. */
@RunWith(RobolectricTestRunner.class)
public class ColumnsComparatorTest {

    /**
     * A fresh cursor sits before its first row, so it is moved onto the row the comparators will
     * read.
     */
    private static Cursor row(Object last, Object first) {
        MatrixCursor c = new MatrixCursorWithCachedColumns(new String[] {"last", "first"});
        c.addRow(new Object[] {last, first});
        c.moveToFirst();
        return c;
    }

    /**
     * Renders each cursor as last/first; a null column prints as the word null, since
     * StringBuilder.append writes a null String that way.
     */
    private static String names(List<Cursor> cursors) {
        StringBuilder sb = new StringBuilder();
        for (Cursor c : cursors) {
            sb.append(c.getString(0)).append('/').append(c.getString(1)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void ordersByTermsWithTiesBrokenByLaterTermsAndNullsFirst() {
        List<Cursor> cursors = new ArrayList<>();
        Collections.addAll(cursors, row(null, "zed"), row("smith", "bob"), row("jones", "x"),
                row("Smith", "al"), row("jones", null));

        // Traced: NOCASE DESC puts Smith and smith ahead of jones, and the null last name goes to
        // the end. Ties on last are broken by first ascending, so al precedes bob and a null first
        // precedes x.
        Collections.sort(cursors, new ColumnsComparator.Builder()
                .orderBySql("last COLLATE NOCASE DESC, first").build());
        assertEquals("Smith/al smith/bob jones/null jones/x null/zed", names(cursors));

        // Case-sensitive, ascending: a null sorts first and the first term alone decides.
        Collections.sort(cursors, new ColumnsComparator.Builder().orderBy("last", true,
                AbstractCursorComparator.SortOrder.ASCENDING).build());
        assertEquals("null/zed jones/null jones/x smith/bob Smith/al", names(cursors));
    }

    @Test
    public void rejectsWhatItCannotCompare() {
        ColumnParser parser = new ColumnParser();
        // An unknown collation and stray words after the direction are malformed input, while
        // count(*) is a well-formed term that is refused as unsupported, hence the other exception
        // type.
        assertThrows(IllegalArgumentException.class, () -> parser.parseOrderingTerm("a COLLATE RTRIM"));
        assertThrows(IllegalArgumentException.class, () -> parser.parseOrderingTerm("a ASC b"));
        assertThrows(UnsupportedOperationException.class, () -> parser.parseOrderingTerm("count(*)"));

        ColumnComparator byLast = new ColumnComparator("last");
        // A number against a string in the same column is refused rather than ordered by type.
        assertThrows(IllegalArgumentException.class, () -> byLast.compare(row(1, null), row("a", null)));
        MatrixCursor other = new MatrixCursor(new String[] {"x"});
        other.addRow(new Object[] {1});
        other.moveToFirst();
        // A cursor that lacks the named column also throws, even though the other side's value is
        // null.
        assertThrows(IllegalArgumentException.class, () -> byLast.compare(row(null, null), other));
    }
}
