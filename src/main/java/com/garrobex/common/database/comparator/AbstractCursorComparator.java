/*
 * Base for cursor comparators that keeps an ascending or descending sort order. Subclasses compute
 * a raw comparison and pass it through resultWithSortOrder to apply that order.
 */
package com.garrobex.common.database.comparator;

import android.database.Cursor;

import java.util.Comparator;

public abstract class AbstractCursorComparator implements Comparator<Cursor> {
	
	private int mSortOrder;
	
	/**
	 * Defaults to ascending order.
	 */
	protected AbstractCursorComparator() {
		this(SortOrder.ASCENDING);
	}
	
	protected AbstractCursorComparator(final int sortOrder) {
		setSortOrder(sortOrder);
	}
	
	public int getSortOrder() {
		return mSortOrder;
	}
	
	/**
	 * Get result with sort order.
	 * @param value The compared value (-1, 0 or 1)
	 * @return -1, 0 or 1 adjusted with sort order. 
	 */
	public int resultWithSortOrder(final int value) {
		// Descending order negates the value, and the result is then clamped to -1..1. For
		// example, a raw 5 under descending becomes -5, then -1.
		return Math.max(-1, Math.min(1, (mSortOrder == SortOrder.DESCENDING) ? value * -1 : value));
	}
	
	/**
	 * Any value other than the two SortOrder constants throws, so mSortOrder only ever holds
	 * ASCENDING or DESCENDING.
	 */
	public void setSortOrder(final int sortOrder) {
		switch (sortOrder) {
		case SortOrder.ASCENDING:
		case SortOrder.DESCENDING:
			mSortOrder = sortOrder;
		break;
		default:
			throw new IllegalArgumentException("Unknown sort order");
		}
	}
	
	public static class SortOrder {
		
		public static final int ASCENDING = 0;
		public static final int DESCENDING = 1;
	}

}
