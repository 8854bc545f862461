package com.garrobex.provider.utilities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.common.database.Utils;
import com.garrobex.common.database.comparator.AbstractCursorComparator;
import com.google.common.base.Preconditions;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Consolidates section creation methods used by content providers.
 *
 * To create a cursor with sections, we operate on a single selected column
 *   and group the underlying table or view based on that column.
 * This column's value is processed (transformed) to create section titles
 * and item counts are added.
 * All operations, counting rows and building section headers and titles, are based on the same
 *   selection, projection, grouping, and ordering.
 */
public final class SectionUtilities {

    /**
     * The TAG for logging inside SectionUtilities
     */
    private static final String TAG = "SectionUtilities";

    /**
     * Logs the transactions opened by SectionUtilities.
     */
    private static TransactionLogger sTransactionLogger = new TransactionLogger(TAG);

    /**
     * Alias for the section title column in the sections query. The ORDER BY clause is rewritten
     * to use it.
     */
    @VisibleForTesting
    static final String SEPARATOR_TITLE = "_sep_title";

    @VisibleForTesting
    static final String SEPARATOR_COUNT = "_sep_count";

    /**
     * Replaces a null or empty title, so every section has a non-empty header.
     */
    private static final String BLANK_HEADER_STRING = " ";

    private static final String ORDER_BY = "order by";

    private static final String GROUP_BY = "group by";

    private static final int BEFORE_FIRST = -1;

    /**
     * Builds the query from its parts and returns a cursor that may have sections.
     */
    public static Cursor getCursorWithSection(
            final SQLiteDatabase db,
            final SectionTitleCreator sectionTitleStrategy,
            final String table,
            final String[] projection,
            final String selection,
            final String[] selectionArgs,
            final String groupBy,
            final String having,
            final String sortOrder,
            final String limit) {

        // Builds the SQL once, so the item query and the sections query share the same selection,
        // grouping, order and limit.
        final String sql = SQLiteQueryBuilder.buildQueryString(
                false /* distinct */, table, projection, selection, groupBy, having, sortOrder,
                limit);
        return getCursorWithSection(db, sectionTitleStrategy, sql, selectionArgs, sortOrder);
    }

    /**
     * Runs the query and a second query that groups on the section column and counts the
     *  entries in each group, then adds the section titles and counts to the cursor extras.
     * @param db A valid SQLiteDatabase.
     * @param sectionTitleCreator A builder class to convert title raw information into a title
     * @param sql
     *          Must have a column that matches one "selectSection" returns in the sectionTitleCreator
     * @param selectionArgs <cite>sqlArgs</cite>
     * @param sortOrder
     *          {@code sortOrder} is the first term of {@code sort} in the conventional syntax for
     * a SQL query, the syntax before the optional <cite>limit</cite>.
     * The term is of the form <cite>LvalueList</cite> <SP> ( ASC | DESC
     * ). Any expression or <cite>LvalueList</cite> can be used. Appropriate section header
     * should be specified.
     * @return <code>Cursor</code> The cursor that may have sections.
     */
    public static Cursor getCursorWithSection(final SQLiteDatabase db,
            final SectionTitleCreator sectionTitleCreator, final String sql,
            final String[] selectionArgs, final String sortOrder) {

        // Uses the item query itself as the source for the sections.
        return SectionUtilities.getCursorWithSection(db, sectionTitleCreator, sql, sql, selectionArgs, sortOrder);
    }

    /**
     * sectionsSql is wrapped to count the sections, and sql gives the returned rows. Both are
     * bound with the same selectionArgs, so their placeholders must match. A null db returns null.
     */
    public static Cursor getCursorWithSection(final SQLiteDatabase db,
            final SectionTitleCreator sectionTitleCreator, final String sql, final String sectionsSql,
            final String[] selectionArgs, final String sortOrder) {

        Cursor itemCursor = null;

        if (db != null) {
            // Runs both queries in one transaction, so the counts are computed from the same data
            // as the item cursor.
            long id = sTransactionLogger.beginTransactionAndLog(db, false);
            try {
                itemCursor = db.rawQuery(sql, selectionArgs);
                // Must run before buildSectionsQuery, because selectSection reads the correction
                // that this call updates.
                if (sectionTitleCreator instanceof TimeStampTitleCreator) {
                    ((TimeStampTitleCreator) sectionTitleCreator).setTimeZoneCorrection(db);
                }
                String countsSql = buildSectionsQuery(sectionsSql, sortOrder, sectionTitleCreator);
                Cursor counts = db.rawQuery(countsSql, selectionArgs);
                // If the counts query yields no cursor, the item cursor is returned without
                // section extras.
                if (counts != null) {
                    ArrayList<String> categorizedTitles = new ArrayList<>();
                    ArrayList<Integer> categorizedCounts = new ArrayList<>();
                    parseSectionResults(categorizedTitles, categorizedCounts, counts);
                    counts.close();

                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("sect_titles",
                            categorizedTitles);
                    bundle.putIntegerArrayList("sect_counts",
                            categorizedCounts);
                    SectionUtilities.addSectionsBundle(itemCursor, bundle);
                }
                // A read-only transaction. It is marked successful only when both queries
                // complete, and the finally block always ends it.
                db.setTransactionSuccessful();
            } catch (RuntimeException e) {
                if (itemCursor != null) {
                    itemCursor.close();
                }
                throw e;
            } finally {
                sTransactionLogger.endTransactionAndLog(db, id);
            }
        }

        return itemCursor;
    }

    /**
     * Build a section query that wraps the given query, groups it by section title and counts
     * the rows in each section.
     * @param sqlStr  <cite>sqlForNestedQuery</cite>
     *          Must have a column that matches one "selectSection" returns in the sectionTitleCreator
     * @param orderBy
     *          {@code orderBy} is the first term of {@code sort} in the conventional syntax for
     * a SQL query, the syntax before the optional <cite>limit</cite>.
     * The term is of the form <cite>LvalueList</cite> <SP> ( ASC | DESC
     * ). Any expression or <cite>LvalueList</cite> can be used. Appropriate section header
     * should be specified.
     * @param sectionTitleCreator Builds the section title expression.
     * @return SQL of a query that can be used to add sections.
     * @throws IllegalArgumentException If no order is supplied.
     */
    @VisibleForTesting
    static String buildSectionsQuery(final String sqlStr,
            final String orderBy, final SectionTitleCreator sectionTitleCreator) {

        // Sections are ordered by replacing the lead sort term, so an order is required.
        if (orderBy == null || orderBy.isEmpty()) {
            throw new IllegalArgumentException("An order must be supplied to generate sections");
        }
        // An order of only spaces, such as "  ", splits into no tokens and is rejected below.
        final String[] sortColumnTokens = orderBy.split(" ");
        if (sortColumnTokens.length == 0) {
            throw new IllegalArgumentException("An order must be supplied to generate sections");
        }
        // Only the text before the first space is treated as the sort column, so "ts DESC" gives
        // "ts".
        final String leadSortColumn = sortColumnTokens[0];
        final StringBuilder sectionSqlBuf = new StringBuilder();

        // With order "ts DESC" and a creator selecting X, the result is: SELECT X as _sep_title,
        // count(*) as _sep_count FROM (<sql>) group by _sep_title order by _sep_title DESC.
        sectionSqlBuf.append(buildSelectForSections(sectionTitleCreator));
        sectionSqlBuf.append(" FROM (").append(sqlStr).append(")");
        sectionSqlBuf.append(" ").append(GROUP_BY).append(" ").append(SEPARATOR_TITLE);
        // Sort the sections by their title in place of the lead sort column.
        sectionSqlBuf.append(" ").append(ORDER_BY).append(" ").append(SEPARATOR_TITLE)
                .append(orderBy.substring(leadSortColumn.length()));
        return sectionSqlBuf.toString();
    }

    /**
     * Create a section query that can used to build section information.
     * @param sectionTitleStrategy Builds the section title expression.
     * @return Never null.
     */
    @VisibleForTesting
    static String buildSelectForSections(final SectionTitleCreator sectionTitleStrategy) {
        Preconditions.checkArgument(sectionTitleStrategy != null);
        final StringBuilder buf = new StringBuilder("SELECT ");
        // The expression is inserted into the SQL text as it is, without escaping.
        buf.append(sectionTitleStrategy.selectSection());
        buf.append(" as ").append(SEPARATOR_TITLE);
        buf.append(", count(*) as ").append(SEPARATOR_COUNT);
        return buf.toString();
    }

    public static void addSectionsBundle(final Cursor c, final Bundle bundle) {
        Preconditions.checkArgument(c != null);
        Preconditions.checkArgument(bundle != null);
        Utils.setCursorExtras(c, bundle);
    }

    @VisibleForTesting
    static void parseSectionResults(final List<String> categorizedTitles,
            final List<Integer> categorizedCounts, final Cursor c) {
        // Reads from the cursor's current position onward, so a fresh cursor yields every group.
        // Titles and counts stay parallel lists of equal length.
        while (c.moveToNext()) {
            String categorizedTitle = c.getString(c.getColumnIndexOrThrow(
                SEPARATOR_TITLE));
            if (TextUtils.isEmpty(categorizedTitle)) {
                categorizedTitle = BLANK_HEADER_STRING;
            }
            categorizedTitles.add(categorizedTitle);
            final int count = c.getInt(c.getColumnIndexOrThrow(SEPARATOR_COUNT));
            categorizedCounts.add(count);
        }
    }

    /**
     * Populate the header info of the merged cursor extras, given the input
     * cursors and a comparator. It is assumed that the input cursors are
     * sorted, and that the number of cursors is > 0.
     */
    public static void addMergedHeadersBundle(Cursor mergedCursor, Cursor[] cursors,
            AbstractCursorComparator comparator) {
        // Builds merged section extras for a cursor that interleaves several sorted cursors. The
        // sections come from the input cursors' "sect_titles" and "sect_counts"; a cursor without
        // them adds none.
        List<List<String>> cursorsHeaderTitles = new ArrayList<>();
        List<List<Integer>> cursorsHeaderCount = new ArrayList<>();

        List<List<Integer>> cursorsSectionsIndexes = new ArrayList<>();
        // Only the cursors that carry sections are merged, so index i of each list matches
        // sectionedCursors[i].
        List<Cursor> sectionedCursors = new ArrayList<>();
        for (int i = 0; i < cursors.length; i++) {

            List<String> cursorHeaderTitles =
                    cursors[i].getExtras().getStringArrayList(
                            "sect_titles");
            List<Integer> cursorHeaderCounts =
                    cursors[i].getExtras().getIntegerArrayList(
                            "sect_counts");
            if (cursorHeaderCounts != null) {
                // Add the headers and count to the arrays, so that we can
                // merge them later.
                sectionedCursors.add(cursors[i]);
                cursorsHeaderCount.add(cursorHeaderCounts);
                cursorsHeaderTitles.add(cursorHeaderTitles);
                // The array "cursorsHeaderCount" stores the count of messages
                // under each section header. In other words, the items that
                // appear after the zero'th element of a cursor are the items
                // that correspond to the header at index(0).
                //
                // Since we have multiple cursors, we need to keep track of
                // all message indexes corresponding to headers. This will
                // enable us to move through each cursor in the order specified
                // by "cursorsHeaderCount".
                //
                // For each account (cursor), we generate an arraylist,
                // "sectionIndexes", that keeps an index of where each header
                // might appear.
                //
                // For example, for the cursor with the counts [2, 1, 3], the
                // header at index 1 will appear at cursor index 2, and the
                // header at index 2 will appear at index 3.
                List<Integer> sectionsIndexes = getSectionIndexesList(cursorHeaderCounts);
                // This array now contains the items at which to move to the
                // next header.
                cursorsSectionsIndexes.add(sectionsIndexes);
            }
        }

        Bundle bundle = mergeHeaders(sectionedCursors.toArray(new Cursor[0]), comparator, cursorsHeaderTitles,
                cursorsHeaderCount, cursorsSectionsIndexes);
        addSectionsBundle(mergedCursor, bundle);
    }

    /**
     * Visits sections in comparator order by repeatedly taking the cursor with the smallest
     * current row. Each input cursor is then jumped to the first row of its next section.
     */
    private static Bundle mergeHeaders(Cursor[] cursors, AbstractCursorComparator comparator,
            List<List<String>> cursorsHeaderTitles, List<List<Integer>> cursorsHeaderCount,
            List<List<Integer>> cursorsSectionsIndexes) {
        ArrayList<String> mergedHeaderTitles = new ArrayList<>();
        ArrayList<Integer> mergedHeaderCounts = new ArrayList<>();
        // Per-cursor index of the next section to emit, starting at 0 for every cursor.
        int[] cursorsIndexes = new int[cursors.length];

        Cursor cursor = getNextSortedCursor(cursors, comparator);

        while (cursor != null) {
            for (int i = 0; i < cursors.length; i++) {
                if (cursor == cursors[i]) { // Found the correct account.
                    int index = cursorsIndexes[i]; // The current index of the account.

                    // Save the header and header count into the merged lists.
                    String title = cursorsHeaderTitles.get(i).get(index);
                    int count = cursorsHeaderCount.get(i).get(index);

                    // We use the section indexes to know how many messages
                    // in the cursor we should move through until we reach
                    // the next section header. *Important notes*: This
                    // implementation only works if the underlying accounts
                    // are sorted together in the same order as the backing DB.
                    addMergedTitleAndCount(mergedHeaderTitles, mergedHeaderCounts, title, count);

                    List<Integer> sectionsIndexList = cursorsSectionsIndexes.get(i);
                    // Move to the new index.
                    if (index + 1 >= sectionsIndexList.size()) {
                        cursor.moveToPosition(cursor.getCount());
                    } else {
                        // Move to the next header.
                        cursor.moveToPosition(sectionsIndexList.get(index + 1));
                    }

                    cursorsIndexes[i]++; // Increment the account index to the next header.
                    break;
                }

            }
            cursor = getNextSortedCursor(cursors, comparator);
        }
        // Leaves every input cursor before its first row, so the merged cursor can read them from
        // the start.
        for(Cursor c:cursors) {
            c.moveToPosition(BEFORE_FIRST);
        }
        return getMergedBundle(mergedHeaderTitles, mergedHeaderCounts);
    }

    /**
     * Sections with the same title from different cursors are combined. For example, a title seen
     * with counts 2 and 3 becomes one entry with 5. Titles keep the order in which they were first
     * seen.
     */
    private static void addMergedTitleAndCount(ArrayList<String> mergedHeaderTitles,
            ArrayList<Integer> mergedHeaderCounts, String title, int count) {
        if (mergedHeaderTitles.contains(title)) {
            int mergedIndex = mergedHeaderTitles.indexOf(title);
            mergedHeaderCounts.set(mergedIndex, mergedHeaderCounts.get(mergedIndex) + count);
        } else { // First instance we see.
            mergedHeaderTitles.add(title);
            mergedHeaderCounts.add(count);
        }
    }

    /**
     * Convert an arrayOfCounts to an arrayOfIndexes
     * @param arrayOfCounts The count of items in each section.
     * @return The arrayOfIndexes that corresponds to the arrayOfCounts.
     *      The index corresponding to the last header (arraycount - 1) will correspond to the
     *          beginning of the last section.
     */
    private static List<Integer> getSectionIndexesList(List<Integer> arrayOfCounts) {
        List<Integer> result = new ArrayList<>();
        int iterator = 0;

        // Running sum before each count, so counts [2, 1, 3] give start positions [0, 2, 3].
        for (int i : arrayOfCounts) {
            result.add(iterator);
            iterator += i;
        }
        return result;
    }

    private static Bundle getMergedBundle(ArrayList<String> mergedHeaderTitles,
            ArrayList<Integer> mergedHeaderCounts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("sect_titles", mergedHeaderTitles);
        bundle.putIntegerArrayList("sect_counts", mergedHeaderCounts);
        return bundle;
    }

    /**
     * Returns the cursor whose current row sorts first, or null once every cursor is past its end
     * or empty.
     */
    private static Cursor getNextSortedCursor(final Cursor[] cursors,
            final AbstractCursorComparator comparator) {
        Cursor nextCursor = null;
        int end = -1;
        Cursor[] tmpCursors = new Cursor[cursors.length];
        // Find all cursors that have remaining entries.
        for (Cursor cursor : cursors) {
            // A cursor still before its first row is moved to its first row here. Empty and
            // exhausted cursors are left out.
            if ((!cursor.isBeforeFirst() || cursor.moveToFirst()) && !cursor.isAfterLast()
                    && (cursor.getCount() != 0)) {
                end++;
                tmpCursors[end] = cursor;
            }
        }

        // Only attempt to sort and get the next cursor if there are remaining cursors, otherwise
        // we have reached the end and return null.
        if (end != -1) {
            // Sorts only the filled part of tmpCursors, so the null slots after end are never
            // compared.
            Arrays.sort(tmpCursors, 0/*from index*/, end + 1 /*to index*/, comparator);
            nextCursor = tmpCursors[0];
        }

        return nextCursor;
    }

    /**
     * The interface defines a contract for generating sort column values for
     * from a raw cursor values into a scrollbar displayable value.
     */
    public interface SectionTitleCreator {

        /**
         * Any section query must specify a value that indicates the section or group this raw
         * cursor value belongs to. This value is what is processed and displayed in the scrollbar.
         * For example, a timestamp value could be used to generate a date.
         * @return The SQL expression that yields the section title.
         */
        public String selectSection();

    }

    /**
     * An instance that will typically be used to sort and format timestamp column values into
     * section titles.
     */
    public static final class TimeStampTitleCreator implements SectionTitleCreator {

        private String mTimestampColumn;

        /**
         * Shared by all instances, and updated by setTimeZoneCorrection when the zone or daylight
         * state changes.
         */
        private static int sTimeZoneCorrectionInMinutes;

        private static String sLastTimeZoneID;

        private static boolean sDaylightTime;

        public TimeStampTitleCreator(final String timestampColumn) {
            mTimestampColumn = timestampColumn;
        }

        @Override
        public String selectSection() {
            final StringBuilder builder = new StringBuilder();
            // The column holds milliseconds, so it is divided by 1000 for 'unixepoch'. The title
            // is an eight-digit year-month-day string.
            builder.append("strftime ('%Y%m%d', ")
                    .append(mTimestampColumn)
                    .append(" / 1000, 'unixepoch', 'localtime'");
            // A non-zero correction adds a modifier such as ,'60 minutes', moving SQLite's local
            // time to Java's.
            if (sTimeZoneCorrectionInMinutes != 0) {
                builder.append(",'");
                builder.append(sTimeZoneCorrectionInMinutes);
                builder.append(" minutes'");
            }
            builder.append(')');
            return builder.toString();
        }

        /**
         * Computes the difference between Java's and SQLite's local time, recomputed only when
         * the time zone or daylight time changes.
         */
        void setTimeZoneCorrection(final SQLiteDatabase db) {
            final TimeZone tz = TimeZone.getDefault();
            final Date date = new Date();
            final String timeZoneID = tz.getID();
            final boolean daylightTime = tz.inDaylightTime(date);
            // Recomputed only on the first call, a zone id change, or a daylight-time switch, and
            // otherwise reused.
            if ((sLastTimeZoneID == null) || !sLastTimeZoneID.equals(timeZoneID)
                    || (sDaylightTime != daylightTime)) {
                final long timeSeconds = date.getTime() / 1000;
                try (Cursor cursor = db.rawQuery("SELECT strftime('%s', " +
                        timeSeconds + ", 'unixepoch', 'localtime')", null)) {
                    // The static fields change only when the query returns a row, so with no row
                    // the next call tries again.
                    if (cursor.moveToFirst()) {
                        // Java's local seconds for the same instant. If Java's zone is UTC+1 hour
                        // and SQLite's localtime equals UTC, the correction is 3600 / 60 = 60
                        // minutes.
                        long realTime = timeSeconds + tz.getOffset(timeSeconds * 1000) / 1000L;
                        long sqLiteTime = cursor.getLong(0);
                        sTimeZoneCorrectionInMinutes = (int) ((realTime - sqLiteTime) / 60);
                        sLastTimeZoneID = timeZoneID;
                        sDaylightTime = daylightTime;
                    }
                }
            }
        }
    }

    private SectionUtilities() {
    }

}
