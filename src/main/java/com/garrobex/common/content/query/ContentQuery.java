/*
 * Holds one content-provider query (URI, projection, selection, selection arguments and sort
 * order) and carries it across a Parcel. The public constructor turns the argument list into
 * strings. The Parcel constructor and writeToParcel must handle the five fields in the same order,
 * URI first. The accessors report an empty selection, argument array or sort order as null, which
 * is what a resolver query takes to mean "none". toString renders a readable SQL-like text with
 * the arguments bound in place.
 */
package com.garrobex.common.content.query;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

/**
 * Convenience object build a container object delineate a query on a Content
 * Provider. This includes: Projection String Array, Selection String,
 * Selection Args Array, and sort order which can then be used to
 * query with a content resolver.
 */
public class ContentQuery implements Parcelable {

    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private final String[] mArgs;
    private final String mSortOrder;

    public ContentQuery(Uri uri, String[] cols, String where, List<Object> args, String sortOrder) {
        mUri = uri;
        mProjection = cols;
        mSelection = where;
        // Arguments pass through QueryUtils.toStringArray, which calls toString on each value and
        // yields null for an empty list or a null first element; for example [5, "a"] becomes
        // {"5", "a"}.
        mArgs = QueryUtils.toStringArray(args);
        mSortOrder = sortOrder;
    }

    public ContentQuery(Parcel source) {
        // Reads must follow the write order in writeToParcel exactly, since swapping two reads
        // would shift every later field.
        mUri = Uri.CREATOR.createFromParcel(source);
        mProjection = source.createStringArray();
        mSelection = source.readString();
        mArgs = source.createStringArray();
        mSortOrder = source.readString();
    }

    public Uri uri() {
        return mUri;
    }

    public String[] projection() {
        return mProjection;
    }

    public String selection() {
        // An empty string is reported as null, so callers pass null rather than "" to the
        // resolver.
        return mSelection == null || mSelection.length() == 0 ? null : mSelection;
    }

    public String[] selectionArgs() {
        return mArgs == null || mArgs.length == 0 ? null : mArgs;
    }

    public String sortOrder() {
        return mSortOrder == null || mSortOrder.length() == 0 ? null : mSortOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        mUri.writeToParcel(dest, flags);
        dest.writeStringArray(mProjection);
        dest.writeString(mSelection);
        dest.writeStringArray(mArgs);
        dest.writeString(mSortOrder);
    }

    @Override
    public String toString() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        // A null or empty projection renders as *.
        if (mProjection != null && mProjection.length != 0) {
            query.append(TextUtils.join(", ", mProjection));
        } else {
            query.append("*");
        }
        if (mUri != null) {
            query.append(" FROM ");
            query.append(mUri.toString());
        }
        // The WHERE part appears only when there are arguments, so an argument-free selection such
        // as "a IS NULL " does not show here. Each ? is replaced in order by an argument's text;
        // for example "a > ?" with {"5"} gives "a > 5".
        if (mSelection != null && mArgs != null && mArgs.length != 0) {
            query.append(" WHERE ");
            query.append(QueryUtils.bindArguments(mSelection, mArgs));
        }
        if (!TextUtils.isEmpty(mSortOrder)) {
            query.append(" ORDER BY ");
            query.append(mSortOrder);
        }
        return query.toString();
  }

    public static final Parcelable.Creator<ContentQuery> CREATOR = new Parcelable.Creator<ContentQuery>() {
        @Override
        public ContentQuery createFromParcel(Parcel parcel) {
            return new ContentQuery(parcel);
        }

        @Override
        public ContentQuery[] newArray(int size) {
            return new ContentQuery[size];
        }
    };
}
