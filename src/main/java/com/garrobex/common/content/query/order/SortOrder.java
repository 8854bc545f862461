/*
 * Carries one ORDER BY term as a column name, a direction and a case flag. The four static
 * factories fix the last two, and build() joins them into the text of a content query's sort
 * order.
 */
package com.garrobex.common.content.query.order;

/**
 * One ORDER BY term of a content query.
 */
public class SortOrder {
    private final String mColumn;
    private final boolean mAscending;
    private final boolean mIgnoreCase;

    private SortOrder(String column, boolean ascending, boolean ignoreCase) {
        mColumn = column;
        mAscending = ascending;
        mIgnoreCase = ignoreCase;
    }

    public static SortOrder orderByAscending(String column) {
        return new SortOrder(column, true, false);
    }

    public static SortOrder orderByDescending(String column) {
        return new SortOrder(column, false, false);
    }

    public static SortOrder orderByAscendingIgnoreCase(String column) {
        return new SortOrder(column, true, true);
    }

    public static SortOrder orderByDescendingIgnoreCase(String column) {
        return new SortOrder(column, false, true);
    }

    /**
     * @return the term, e.g. "title COLLATE NOCASE ASC".
     */
    public String build() {
        // A descending term that keeps case, e.g. from orderByDescending("date"), gives "date
        // DESC". The column goes in exactly as given.
        return mColumn + (mIgnoreCase ? " COLLATE NOCASE" : "") + (mAscending ? " ASC" : " DESC");
    }
}
