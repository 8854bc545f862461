/*
 * Collects the parts of a content-provider query through chained calls and turns them into a
 * ContentQuery on build(). Each where call folds its criterion onto the single mCriteria tree from
 * left to right, so the first criterion becomes the root and later ones wrap it. No grouping is
 * added beyond the explicit group calls. Group-by columns are appended to the selection text,
 * while sort orders are joined into the separate sort string. build() reads the current state
 * without resetting it, so the builder can be extended and built again.
 */
package com.garrobex.common.content.query;

import android.net.Uri;

import com.garrobex.common.content.query.criteria.ConjunctionCriteria;
import com.garrobex.common.content.query.criteria.ContentCriteria;
import com.garrobex.common.content.query.criteria.GroupCriteria;
import com.garrobex.common.content.query.order.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Build a query in an easier to read/write format. Any SQL keywords should be
 * avoided in field, column, arguments, etc. Only things like
 * AND/OR/ORDER/GROUP/FROM/WHERE/etc are allowed for straight up SQL.
 *
 * <pre>
 * ContentQueryBuilder builder = new ContentQueryBuilder();
 * builder.from(MyProvider.MyTable.CONTENT_URI)
 *        .select(new String[] {MyProvider.MyTable.FIELD1, MyProvider.MyTable.FIELD2, MyProvider.MyTable.FIELD3})
 *        .whereAnd(ContentCriteria.equals(MyProvider.MyTable.FIELD1, &quot;abc&quot;))
 *        .whereAnd(ContentCriteria.greaterThan(MyProvider.MyTable.FIELD2, &quot;AAA&quot;))
 *        .orderByDescending(MyProvider.MyTable.FIELD1).groupBy(MyProvider.MyTable.FIELD2)
 *        .build();
 * </pre>
 */
public class ContentQueryBuilder {

    /**
     * Root of the criteria tree, null until the first where call that is given a non-null
     * criterion.
     */
    private ContentCriteria mCriteria;
    private List<String> mGroupBy = new ArrayList<String>();
    private List<SortOrder> mOrderBy = new ArrayList<SortOrder>();
    private String[] mProjection;
    private Uri mUri;

    /**
     * A null projection keeps the earlier one rather than clearing it.
     */
    public ContentQueryBuilder select(String[] projection) {
        if (projection != null) {
            mProjection = projection;
        }
        return this;
    }

    public ContentQueryBuilder from(String uri) {
        mUri = Uri.parse(uri);
        return this;
    }

    public ContentQueryBuilder from(Uri uri) {
        mUri = uri;
        return this;
    }

    /**
     * mUri is dereferenced here, so from() must be called first; each call replaces mUri with a
     * new Uri that has the parameter added.
     */
    public ContentQueryBuilder appendQueryParameter(String key, String value) {
        mUri = mUri.buildUpon().appendQueryParameter(key, value).build();
        return this;
    }

    public ContentQueryBuilder whereAnd(ContentCriteria with) {
        if (with != null) {
            if (mCriteria == null) {
                mCriteria = with;
            } else {
                // The existing tree becomes the left side, so whereAnd(a).whereOr(b).whereAnd(c)
                // renders "a OR b AND c" without parentheses, and SQL's own AND/OR precedence
                // decides the result.
                mCriteria = mCriteria.and(with);
            }
        }
        return this;
    }

    public ContentQueryBuilder whereAndGroup(ContentCriteria with) {
        if (with != null) {
            if (mCriteria == null) {
                // Even a first criterion is parenthesised, so the group stays intact when later
                // calls add to it.
                mCriteria = new GroupCriteria(with);
            } else {
                mCriteria = mCriteria.and(new GroupCriteria(with));
            }
        }
        return this;
    }

    public ContentQueryBuilder whereAndNotGroup(ContentCriteria with) {
        if (with != null) {
            if (mCriteria == null) {
                // With nothing before it, a NOT conjunction with no left side renders as "NOT
                // (x)".
                mCriteria = new ConjunctionCriteria(null, ConjunctionCriteria.Operators.NOT,
                        new GroupCriteria(with));
            } else {
                // Otherwise the result renders as "left AND NOT (x)".
                mCriteria = mCriteria.andNot(new GroupCriteria(with));
            }
        }
        return this;
    }

    public ContentQueryBuilder whereOr(ContentCriteria with) {
        if (with != null) {
            if (mCriteria == null) {
                mCriteria = with;
            } else {
                mCriteria = mCriteria.or(with);
            }
        }
        return this;
    }

    public ContentQueryBuilder whereOrGroup(ContentCriteria with) {
        if (with != null) {
            if (mCriteria == null) {
                mCriteria = new GroupCriteria(with);
            } else {
                mCriteria = mCriteria.or(new GroupCriteria(with));
            }
        }
        return this;
    }

    /**
     * Each column adds one SortOrder; the order of calls and of columns sets the sort priority.
     */
    public ContentQueryBuilder orderByAscending(String... cols) {
        if (cols != null) {
            for (String s : cols) {
                mOrderBy.add(SortOrder.orderByAscending(s));
            }
        }
        return this;
    }

    public ContentQueryBuilder orderByDescending(String... cols) {
        if (cols != null) {
            for (String s : cols) {
                mOrderBy.add(SortOrder.orderByDescending(s));
            }
        }
        return this;
    }

    public ContentQueryBuilder orderByAscendingIgnoreCase(String... cols) {
        if (cols != null) {
            for (String s : cols) {
                mOrderBy.add(SortOrder.orderByAscendingIgnoreCase(s));
            }
        }
        return this;
    }

    public ContentQueryBuilder orderByDescendingIgnoreCase(String... cols) {
        if (cols != null) {
            for (String s : cols) {
                mOrderBy.add(SortOrder.orderByDescendingIgnoreCase(s));
            }
        }
        return this;
    }

    public ContentQueryBuilder clearOrderBy() {
        mOrderBy.clear();
        return this;
    }

    /**
     * Columns accumulate across calls, and duplicates are kept.
     */
    public ContentQueryBuilder groupBy(String... cols) {
        if (cols != null) {
            Collections.addAll(mGroupBy, cols);
        }
        return this;
    }

    public ContentQueryBuilder clearGroupBy() {
        mGroupBy.clear();
        return this;
    }

    public ContentQuery build() {
        // Selection and arguments come from the same tree, so the ? placeholders and the argument
        // list line up left to right.
        return new ContentQuery(mUri, mProjection, buildSelection(), buildArguments(),
                buildSortOrder());
    }

    private String buildSelection() {
        StringBuilder sb = new StringBuilder();
        buildWhereClause(sb);
        buildGroupByClause(sb);
        return sb.toString();
    }

    /**
     * With only GROUP BY columns, "1=1" is written so the selection does not start with the GROUP
     * BY keywords; groupBy("a") alone gives "1=1 GROUP BY a".
     */
    private void buildWhereClause(StringBuilder sb) {
        if (mCriteria != null) {
            sb.append(mCriteria.buildSelection());
        } else if (mGroupBy.size() > 0) {
            sb.append("1=1");
        }
    }

    private void buildGroupByClause(StringBuilder sb) {
        if (mGroupBy.size() > 0) {
            sb.append(" GROUP BY ");
            for (String s : mGroupBy) {
                sb.append(s);
                sb.append(", ");
            }
            // Drops the ", " left after the last column; groupBy("a", "b") gives " GROUP BY a, b".
            sb.setLength(sb.length() - 2);
        }
    }

    /**
     * Returns an empty list, never null, when there are no criteria; ContentQuery then stores null
     * arguments.
     */
    private List<Object> buildArguments() {
        List<Object> ret = new ArrayList<Object>();
        if (mCriteria != null) {
            ret.addAll(mCriteria.buildArguments());
        }
        return ret;
    }

    /**
     * Joins the SortOrder texts with ", "; an empty list yields "", which ContentQuery.sortOrder()
     * reports as null.
     */
    private String buildSortOrder() {
        StringBuilder sb = new StringBuilder();
        for (SortOrder o : mOrderBy) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(o.build());
        }
        return sb.toString();
    }
}
