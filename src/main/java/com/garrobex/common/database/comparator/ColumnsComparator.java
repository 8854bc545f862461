package com.garrobex.common.database.comparator;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A comparator for comparing cursors. The comparator contains a list of columns in the
 * query that should be included in the comparison.
 */
public final class ColumnsComparator extends AbstractCursorComparator {

	/**
	 * Comparators in precedence order. The first entry is the primary sort key.
	 */
	private ColumnComparator[] mComparators = null;

	/**
	 * Instances are created only through the Builder.
	 */
	private ColumnsComparator(final ColumnComparator[] comparators) {
		mComparators = comparators;
	}

    @Override
    public int compare(final Cursor cursor1, final Cursor cursor2) {
    	int result = 0;
    	
		// The first column that does not tie decides. Each result already carries that column's
		// own sort order, and this comparator's own sort order is not applied. With no columns,
		// every pair ties.
		for (final ColumnComparator comparator : mComparators) {
			result = comparator.compare(cursor1, cursor2);
			
			if (result != 0) {
				break;
			}
		}

		return result;
    }
    
    /**
     * Names are returned in precedence order.
     */
    public String[] getColumnNames() {
        final String[] columnNames = new String[mComparators.length];

        for (int index = 0; index < mComparators.length; index++) {
            columnNames[index] = mComparators[index].getColumnName();
        }

        return columnNames;
    }

	/**
     * Make a cursor comparator.
     *
     */
    public static class Builder {

		/**
		 * ascending(), descending(), caseSensitive() and caseInsensitive() always act on the last
		 * entry in this list.
		 */
		private ArrayList<ColumnComparator> mComparators = new ArrayList<ColumnComparator>();
        private ColumnParser mParser = null;

        public Builder() {
        }

		/**
         * The most recently added column should be ordered in ascending order.
         *
         * @throws IllegalStateException if there are no existing orderBy columns.
         */
        public Builder ascending() {
        	if (mComparators.size() == 0) {
        	    throw new IllegalStateException("No existing order by columns");
        	}
        	mComparators.get(mComparators.size() - 1).setSortOrder(ColumnsComparator.SortOrder.ASCENDING);
            return this;
        }

        /**
         * Build a ColumnsComparator from the current state of the builder.
         *
         * @return a new {@link ColumnsComparator}.
         */
        public ColumnsComparator build() {
            // The list is copied into a new array, so columns added later are not seen by this
            // instance. The ColumnComparator objects are shared, though, so later modifier calls
            // on the builder still change how a built comparator behaves.
            return new ColumnsComparator(mComparators.toArray(
                    new ColumnComparator[mComparators.size()]));
        }

		/**
         * The most recently added column should be ordered using a case
         * insensitive comparison. This information is only relevant if that column is a string.
         *
         * @throws IllegalStateException if there are no existing orderBy columns.
         */
        public Builder caseInsensitive() {
        	if (mComparators.size() == 0) {
        	    throw new IllegalStateException("No existing order by columns");
        	}
        	mComparators.get(mComparators.size() - 1).setCaseSensitive(false);
            return this;
        }

        /**
         * The most recently added column should be ordered using a case sensitive
         * comparison. This information is only relevant if that column is a string.
         *
         * @throws IllegalStateException if there are no existing orderBy columns.
         */
        public Builder caseSensitive() {
        	if (mComparators.size() == 0) {
        	    throw new IllegalStateException("No existing order by columns");
        	}
        	mComparators.get(mComparators.size() - 1).setCaseSensitive(true);
            return this;
        }

		/**
         * The most recently added column should be ordered in descending order.
         *
         * @throws IllegalStateException If there are not existing orderBy columns.
         */
        public Builder descending() {
        	if (mComparators.size() == 0) {
        	    throw new IllegalStateException("No existing order by columns");
        	}
        	mComparators.get(mComparators.size() - 1).setSortOrder(ColumnsComparator.SortOrder.DESCENDING);
            return this;
        }

        /**
         * Order by the columns in the SQL ORDER BY string. The string should
         * not contain the leading ORDER BY part.
         *
         * @param sqlTerms the ORDER BY term string.
         */
        public Builder orderBySql(final String sqlTerms) {
        	// Parsed terms start ascending and case-sensitive unless a COLLATE or DESC clause
        	// changes them. sqlTerms must not be null. A following modifier call affects only the
        	// last parsed term.
        	mComparators.addAll(getParser().parseOrderBy(sqlTerms));
            return this;
        }

        /**
         * Order by a given column, using ascending and case insensitive
         * rules.
         *
         * @param columnName name of the column to compare.
         */
        public Builder orderBy(final String columnName) {
        	// Unlike orderBySql, this defaults to case-insensitive.
        	mComparators.add(new ColumnComparator(columnName));
            return this;
        }

        /**
         * Order by a given column.
         *
         * @param columnName name of the column to compare.
         * @param caseSensitive boolean iff case sensitivity matters. This is only relevant for
         * columns that are strings - otherwise it is ignored.
         * @param sortOrder One of SortOrder.ASCENDING, SortOrder.DESCENDING
         * @see ColumnComparator
         * @see SortOrder
         */
        public Builder orderBy(final String columnName, final boolean caseSensitive, final int sortOrder) {
        	mComparators.add(new ColumnComparator(columnName, caseSensitive, sortOrder));
            return this;
        }

        /**
         * Order by a given column. By default ordering by string columns will
         * be case insensitive.
         *
         * @param columnName name of the column to compare.
         * @param sortOrder One of SortOrder.ASCENDING, SortOrder.DESCENDING
         * @see ColumnComparator
         * @see SortOrder
         */
        public Builder orderBy(final String columnName, final int sortOrder) {
        	mComparators.add(new ColumnComparator(columnName, false, sortOrder));
            return this;
        }

        /**
         * Order by the result of a column comparator.
         *
         * @param comparator the {@link ColumnComparator} that will perform the
         * comparison.
         * @see ColumnComparator
         */
        public Builder orderBy(final ColumnComparator comparator) {
        	// The instance is stored by reference, so later changes to it affect every comparator
        	// built from this builder.
        	mComparators.add(comparator);
            return this;
        }
        
        private ColumnParser getParser() {
        	// Created on first use and reused for later orderBySql calls.
        	if (mParser == null) {
        		mParser = new ColumnParser();
        	}
        	
        	return mParser;
        }
        
    }

}
