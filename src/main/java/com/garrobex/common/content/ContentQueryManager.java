/*
 * Describes one content query and notifies listeners whenever the query changes. The query is made
 * of a base URI with an optional path suffix, a reference-counted set of requested columns, a
 * ContentFilter and a sort order. Mutators call notifyListeners, except that column requests and
 * releases notify only when the column set actually changes. beginTransaction returns a copy whose
 * notifications do nothing; commit then copies that state back into the original, which notifies
 * the original's listeners once.
 */
package com.garrobex.common.content;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Helpful class for building and tracking multiple CursorLoaders that refer to the same data
 */
public class ContentQueryManager {

    private String mSortOrder;
    private ContentFilter mFilter;
    /**
     * Maps each column to the number of outstanding requests for it; a column is in the projection
     * while its count is at least 1.
     */
    private HashMap<String, Integer> mRequestedColumns;
    /**
     * Nulled whenever a column is added to or removed from the set, and rebuilt by projection().
     */
    private String[] mCachedProjection = null;
    private Uri mBaseUri;
    private String mUriSuffix;
    /**
     * When null, notificationUri() falls back to the base URI.
     */
    private Uri mNotificationUri;

    private ArrayList<QueryChangedListener> mListeners = new ArrayList<QueryChangedListener>();

    public ContentQueryManager(Uri baseUri) {
        mBaseUri = baseUri;

        mFilter = new ContentFilter();

        mRequestedColumns = new HashMap<String, Integer>();
    }

    /**
     * The listener list starts empty here, so the notification inside copyFrom reaches no one. The
     * notification URI is not copied.
     */
    public ContentQueryManager(ContentQueryManager query) {
        copyFrom(query);
    }

    public ContentQueryManager(Uri baseUri, Uri notificationUri) {
        this(baseUri);
        mNotificationUri = notificationUri;
    }

    /**
     * Copies the filter and column map into new containers, so the two managers don't share them
     * afterwards; listeners and the notification URI are left as they were.
     */
    protected void copyFrom(ContentQueryManager query) {
        mFilter = new ContentFilter(query.mFilter);
        mSortOrder = query.mSortOrder;
        mRequestedColumns = new HashMap<String, Integer>(query.mRequestedColumns);
        mCachedProjection = null;

        mBaseUri = query.mBaseUri;
        mUriSuffix = query.mUriSuffix;

        notifyListeners();
    }

    /**
     * Changes made on the returned copy reach this manager only when commit is called.
     */
    public ContentQueryManagerTransaction beginTransaction() {
        return new ContentQueryManagerTransaction(this);
    }

    public void setUriSuffix(String suffix) {
        // An empty suffix is treated the same as no suffix.
        if (suffix != null && suffix.isEmpty()) {
            suffix = null;
        }

        // Listeners fire only when the effective suffix changes, so setting the same value twice
        // notifies once.
        if ((mUriSuffix == null && suffix != null) ||
                (mUriSuffix != null && !mUriSuffix.equals(suffix))) {
            mUriSuffix = suffix;
            notifyListeners();
        }
    }

    public Uri uri() {
        return (mUriSuffix != null) ? Uri.withAppendedPath(mBaseUri, mUriSuffix) : mBaseUri;
    }

    public Uri baseUri() {
        return mBaseUri;
    }

    public Uri notificationUri() {
        return (mNotificationUri == null) ? mBaseUri : mNotificationUri;
    }

    public void requestColumn(String column) {
        if (requestColumnInternal(column)) {
            notifyListeners();
        }
    }

    /**
     * Returns true only on a column's first request. Requesting "name" twice gives a count of 2,
     * so one release keeps it in the projection.
     */
    private boolean requestColumnInternal(String column) {
        boolean projectionChanged = false;
        Integer count = mRequestedColumns.get(column);

        if (count == null) {
            count = 1;
            mCachedProjection = null;
            projectionChanged = true;
        } else {
            count++;
        }

        mRequestedColumns.put(column, count);

        return projectionChanged;
    }

    /**
     * Listeners are notified at most once for the whole array, even if several columns are new.
     */
    public void requestColumns(String[] columns) {
        boolean projectionChanged = false;
        for (String column : columns) {
            if (requestColumnInternal(column)) {
                projectionChanged = true;
            }
        }

        if (projectionChanged) {
            notifyListeners();
        }
    }

    public void releaseColumn(String column) {
        if (releaseColumnInternal(column)) {
            notifyListeners();
        }
    }

    /**
     * Releasing a column that was never requested is ignored. Only dropping the count from 1
     * removes the column and reports a change.
     */
    private boolean releaseColumnInternal(String column) {
        boolean projectionChanged = false;

        Integer count = mRequestedColumns.get(column);

        if (count != null) {
            if (count == 1) {
                mRequestedColumns.remove(column);
                mCachedProjection = null;
                projectionChanged = true;
            } else {
                count--;
                mRequestedColumns.put(column, count);
            }
        }

        return projectionChanged;
    }

    public void releaseColumns(String[] columns) {
        boolean projectionChanged = false;

        for (String column : columns) {
            if (releaseColumnInternal(column)) {
                projectionChanged = true;
            }
        }

        if (projectionChanged) {
            notifyListeners();
        }
    }

    /**
     * Unlike column changes, filter and sort changes always notify, even if nothing effectively
     * changed.
     */
    public void addFilter(ContentFilter.Criterion criterion) {
        mFilter.add(criterion);
        notifyListeners();
    }

    public void removeFilter(ContentFilter.Criterion criterion) {
        mFilter.remove(criterion);
        notifyListeners();
    }

    public void setSortOrder(String orderBy) {
        mSortOrder = orderBy;
        notifyListeners();
    }

    public String sortOrder() {
        return mSortOrder;
    }

    /**
     * The array order follows the HashMap's key order, not the order in which columns were
     * requested.
     */
    public String[] projection() {
        if (mCachedProjection == null) {
            Set<String> keys = mRequestedColumns.keySet();
            mCachedProjection = keys.toArray(new String[keys.size()]);
        }

        return mCachedProjection;
    }

    public String selection() {
        return mFilter.selection();
    }

    public String[] selectionArgs() {
        return mFilter.args();
    }

    public void addQueryChangedListener(QueryChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeQueryChangedListener(QueryChangedListener listener) {
        mListeners.remove(listener);
    }

    public void notifyListeners() {
        for (QueryChangedListener l : mListeners) {
            l.queryChanged(this);
        }
    }

    /**
     * Useful if you wanted to make a bunch of changes to the query without
     * notifying listeners
     */
    public static class ContentQueryManagerTransaction extends ContentQueryManager {
        private ContentQueryManager mOriginal;

        /**
         * The super call runs copyFrom, which calls the overridden no-op notifyListeners, so no
         * notification happens while copying.
         */
        ContentQueryManagerTransaction(ContentQueryManager query) {
            super(query);

            mOriginal = query;
        }

        /**
         * The original's copyFrom notifies its own listeners once. Clearing mOriginal makes a
         * second commit throw.
         */
        public void commit() {
            if (mOriginal == null) {
                throw new IllegalStateException("The transaction was already committed");
            }

            mOriginal.copyFrom(this);
            mOriginal = null;
        }

        /**
         * Empty so that any number of changes on the transaction notify no one until commit.
         */
        @Override
        public void notifyListeners() {
        }
    }


    public interface QueryChangedListener {
        void queryChanged(ContentQueryManager cqm);
    }
}
