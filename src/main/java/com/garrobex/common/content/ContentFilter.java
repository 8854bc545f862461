/*
 * Builds a SQL-style selection string and its argument array from a list of criteria joined by one
 * operator. Each criterion is wrapped in parentheses and joined with AND or OR, and its arguments
 * are appended in list order. The built string and arguments are cached together, and every add,
 * remove or clear drops the cache, so rebuilding happens lazily on the next read.
 */
package com.garrobex.common.content;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Used for constructing selection and selection args for content queries
 */
public class ContentFilter {
    /**
     * A null value means stale; selection() and args() rebuild both when they find it.
     */
    private String mCachedSelection = null;
    private String[] mCachedArgs = null;

    private final String mSeparator;

    private ArrayList<Criterion> mCriteria;

    public ContentFilter(JoinOperator operator) {
        mSeparator = getSeparator(operator);
        mCriteria = new ArrayList<Criterion>();
    }

    /**
     * The list is copied, so later changes to either filter don't affect the other, though the
     * Criterion objects themselves are shared.
     */
    public ContentFilter(ContentFilter filter) {
        mSeparator = filter.mSeparator;
        mCriteria = new ArrayList<Criterion>(filter.mCriteria);
    }

    public ContentFilter() {
        this(JoinOperator.AND);
    }

    public void add(Criterion criterion) {
        clearCache();
        mCriteria.add(criterion);
    }

    /**
     * Criterion does not override equals, so only the same instance that was added is removed.
     */
    public void remove(Criterion criterion) {
        clearCache();
        mCriteria.remove(criterion);
    }

    public void clear() {
        clearCache();
        mCriteria.clear();
    }

    private void clearCache() {
        mCachedArgs = null;
        mCachedSelection = null;
    }

    /**
     * Any operator other than OR, including AND, yields " AND ".
     */
    private String getSeparator(JoinOperator op) {
        String res;
        switch (op) {
            case OR:
                res = " OR ";
                break;
            default:
                res = " AND ";
        }

        return res;
    }

    /**
     * Example: ("a=?", ["1"]) then ("b=?", ["2"]) joined by OR gives "(a=?) OR (b=?)" with args
     * ["1", "2"]. Criteria with null args add nothing to the argument list.
     */
    private void rebuild() {
        // With no criteria both results stay null, so every read rebuilds and returns null.
        if (mCriteria.isEmpty()) {
            mCachedArgs = null;
            mCachedSelection = null;
        } else {
            StringBuilder selection = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();

            Criterion first = mCriteria.get(0);
            selection.append("(").append(first.mSelection).append(")");
            if (first.mSelectionArgs != null) {
                Collections.addAll(args, first.mSelectionArgs);
            }

            int len = mCriteria.size();
            for (int i = 1; i < len; i++) {
                Criterion c = mCriteria.get(i);
                selection.append(mSeparator);
                selection.append("(").append(c.mSelection).append(")");
                if (c.mSelectionArgs != null) {
                    Collections.addAll(args, c.mSelectionArgs);
                }
            }

            mCachedSelection = selection.toString();
            // Non-empty criteria that carry no args give an empty array, not null.
            mCachedArgs = args.toArray(new String[args.size()]);
        }
    }

    public String selection() {
        if (mCachedSelection == null) {
            rebuild();
        }

        return mCachedSelection;
    }

    public String[] args() {
        if (mCachedArgs == null) {
            rebuild();
        }

        return mCachedArgs;
    }

    public enum JoinOperator {
        AND, OR
    }

    public static class Criterion {
        public final String mSelection;
        public final String[] mSelectionArgs;

        public Criterion(String selection, String[] selectionArgs) {
            mSelection = selection;
            mSelectionArgs = selectionArgs;
        }
    }
}
