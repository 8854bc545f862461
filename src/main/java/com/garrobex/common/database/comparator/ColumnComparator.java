package com.garrobex.common.database.comparator;

import android.database.Cursor;

import com.garrobex.common.utils.LogUtils;

import java.text.Collator;

/**
 * Compares cursor objects by an indexed column
 */
public class ColumnComparator extends AbstractCursorComparator {
	
	private static final String TAG = "ColumnComparator";
	/**
	 * Uses the default locale as of construction; later locale changes do not affect this
	 * comparator.
	 */
	private final Collator mCollator = Collator.getInstance();
	private boolean mCaseSensitive = false;
	private String mColumnName = null;

    /**
     * The sort order is checked in the super constructor, so an invalid order throws before the
     * column name is checked.
     */
    public ColumnComparator(final String columnName, final boolean caseSensitive, final int sortOrder) {
    	super(sortOrder);
    	
    	if (columnName != null && columnName.length() > 0) {
    		mColumnName = columnName;
    	} else {
    		throw new IllegalArgumentException("Null or empty column name");
    	}
    	
    	mCaseSensitive = caseSensitive;
    }
	
	/**
	 * Create a new case insensitive ascending comparator.
	 *
	 * @param columnName The column name.
	 */
	public ColumnComparator(final String columnName) {
		this(columnName, false);
	}

	/**
     * Create a new ascending comparator.
     *
     * @param columnName The column name.
     * @param caseSensitive Whether the comparison for strings is case sensitive.
     */
    public ColumnComparator(final String columnName, final boolean caseSensitive) {
    	this(columnName, caseSensitive, SortOrder.ASCENDING);
    }

	@Override
	public int compare(final Cursor cursor1, final Cursor cursor2) {
		int result = 0;

		// Null and empty cursors are ordered first, and the sort order is then applied, so with
		// DESCENDING they end up last.
		if (cursor1 == null || cursor2 == null) {
			result = compareNull(cursor1, cursor2);
		} else if (cursor1.getCount() == 0 || cursor2.getCount() == 0) {
			result = compareEmpty(cursor1, cursor2);
		} else if (cursor1 != cursor2) {
            final int first = cursor1.getColumnIndex(mColumnName);
            final int second = cursor2.getColumnIndex(mColumnName);

            // A missing column is an error rather than a tie. The available columns are logged
            // before throwing.
            if (first == -1) {
            	logColumns(cursor1);
            	
                throw new IllegalArgumentException("First compare cursor does not contain column " + mColumnName);
            }
            
            if (second == -1) {
            	logColumns(cursor2);
            	
                throw new IllegalArgumentException("Second compare cursor does not contain column " + mColumnName);
            }
            
            result = compareByType(cursor1, first, cursor2, second);
 		}

	    return resultWithSortOrder(result);
	}

	/**
	 * Log the column names of the given cursor.
	 *
	 * @param cursor The cursor whose columns are logged.
	 */
	private void logColumns(final Cursor cursor) {
		final StringBuilder builder = new StringBuilder("Columns: ");
		
		for (final String column : cursor.getColumnNames()) {
			builder.append(column).append(";");
		}
		
    	LogUtils.w(TAG, builder.toString());
	}

	/**
	 * Compare the values of the given columns according to their field type.
	 * A null field is ordered before a non-null field.
	 *
	 * @param cursor1 The first cursor.
	 * @param first The column index in the first cursor.
	 * @param cursor2 The second cursor.
	 * @param second The column index in the second cursor.
	 * @return -1, 0 or 1.
	 */
	protected int compareByType(final Cursor cursor1, final int first, final Cursor cursor2, final int second) {
		int result = 0;
		
		final int firstType = cursor1.getType(first);
		final int secondType = cursor2.getType(second);
		
		// A null field sorts before any non-null field, whatever the other field's type. Only two
		// non-null fields must share a type.
		if (firstType == Cursor.FIELD_TYPE_NULL && secondType != Cursor.FIELD_TYPE_NULL) {
			result = -1;
		} else if (firstType != Cursor.FIELD_TYPE_NULL && secondType == Cursor.FIELD_TYPE_NULL) {
			result = 1;
		} else {
			// Mixed non-null types, such as INTEGER against FLOAT, throw instead of being
			// converted.
			if (firstType != secondType) {
				throw new IllegalArgumentException("Column types do not match. (" + firstType + "," + secondType + ")");
			}

			switch (firstType) {
				case Cursor.FIELD_TYPE_NULL:
					// Both are null columns. Same. DO NOTHING.
				break;

		        case Cursor.FIELD_TYPE_FLOAT:
		        	result = compareFloat(cursor1.getFloat(first), cursor2.getFloat(second));
		        break;

				case Cursor.FIELD_TYPE_INTEGER:
					result = compareInteger(cursor1.getLong(first), cursor2.getLong(second));
				break;
		
				case Cursor.FIELD_TYPE_STRING:
					result = compareString(cursor1.getString(first), cursor2.getString(second));
				break;
		
				// Blob columns cannot be ordered.
				case Cursor.FIELD_TYPE_BLOB:
				default:
					throw new IllegalArgumentException("Field type not supported for compare");
			}
		}
		
	    return result;
	}

	/**
	 * Compare two float values.
	 *
	 * @param value1 The first value.
	 * @param value2 The second value.
	 * @return -1, 0 or 1.
	 */
	protected final int compareFloat(final float value1, final float value2) {
        // If either value is NaN, both tests fail and the result is 0.
        return (value1 > value2) ? 1 : (value1 < value2) ? -1 : 0;
    }

	/**
	 * Compare two integer values.
	 *
	 * @param value1 The first value.
	 * @param value2 The second value.
	 * @return -1, 0 or 1.
	 */
    protected final int compareInteger(final long value1, final long value2) {
        return (value1 > value2) ? 1 : (value1 < value2) ? -1 : 0;
    }

	/** Compare and null result for cursors.
	 * Rules for short circuiting list compare optimizations.
	 *  - Null cursor == Null Cursor.
	 *  - Null cursor < Not null cursor.
	 *
	 * @param cursor1 The first cursor of the pair being compared. 
	 * @param cursor2 The second cursor of the pair being compared.
	 * @return The comparison result.
	 */
	protected final int compareNull(final Cursor cursor1, final Cursor cursor2) {
		int result = 0;

		if (cursor1 == null && cursor2 == null) {
			result = 0;
		} else if (cursor1 == null) {
			result = -1;
		} else {
			result = 1;
		}
		
		return result;
	}
	
	/**
	 * Default implementation orders an empty cursor before a non-empty one.
	 *
	 * @param cursor1 The first cursor.
	 * @param cursor2 The second cursor.
	 * @return -1, 0 or 1.
	 */
	protected int compareEmpty(final Cursor cursor1, final Cursor cursor2) {
		int result = 0;

		// Two empty cursors tie.
		if (cursor1.getCount() == 0 && cursor2.getCount() == 0) {
			result = 0;
		} else if (cursor1.getCount() == 0) {
			result = -1;
		} else {
			result = 1;
		}
		
		return result;
	}

	/**
	 * Compare strings with null less than non-null. If the comparator is case insensitive then
	 * the strings are transferred down to lowercase before the comparison is made. If it's case
	 * sensitive then the comparator's locale is used for case sensitive comparisons.
	 *
	 * @param value1 The first of the string to compare.
	 * @param value2 The second of the string to compare.
	 * @return < 0 if value 1 is less than value 2, > 0 is value 1 is larger than value 2
	 * and 0 if they are considered equal.
	 */
	protected final int compareString(final String value1, final String value2) {
	    int result = 0;

	    if (value1 == null && value2 == null) {
	    	result = 0;
	    } else if (value2 == null) {
	    	result = 1;
	    } else if (value1 == null) {
	    	result = -1;
	    } else {
	    	if (!mCaseSensitive) {
	            // Both strings are lowercased with the default locale before collating, so "ABC"
	            // and "abc" compare as 0.
	            result = mCollator.compare(value1.toLowerCase(), value2.toLowerCase());
	        } else {
	        	// The collator may return any int. resultWithSortOrder clamps it to -1..1 later.
	        	result = mCollator.compare(value1, value2);
	        }
	    }
	
	    return result;
	}
	
	/**
     * Return the column name that was specified in the comparator.
     */
    public String getColumnName() {
        return mColumnName;
    }

    /**
     * Is this a case sensitive comparator?.
     * @return true if comparisons should be case sensitive, false if they aren't.
     */
    public boolean isCaseSensitive() {
        return mCaseSensitive;
    }

    /**
     * Update the case sensitivity for an existing comparator.
     * @param caseSensitive true if the compare result should be case sensitive.
     * A value of false will mean that the comparisons are done ignoring case.
     */
    public void setCaseSensitive(final boolean caseSensitive) {
        mCaseSensitive = caseSensitive;
    }

}
