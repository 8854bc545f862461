package com.garrobex.common.database.comparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple parser for SQL query column statements. Supported column syntax includes the following:
 * <dl>
 * <dt>column_expr =<br> [table.column | column]<br> [ COLLATE collation_name ]<br> [ ASC | DESC ]
 * <dd>\u0009table\u0009-\u0009Name of the table.<br> \u0009column\u0009-\u0009Name of the column.
 * <dd>\u0009collation_name\u0009-\u0009Name of the collation (binary, nocase, or localized).
 * </dl>
 */
class ColumnParser {
	
	private static final String COLLATION_BINARY = "BINARY";
	private static final String COLLATION_NOCASE = "NOCASE";
	private static final String COLLATION_LOCALIZED = "LOCALIZED";

	private static final String COLLATE = "COLLATE";

	private static final String ASCENDING = "ASC";
	private static final String DESCENDING = "DESC";


	/** Pattern for a plain or table qualified column name. */
	private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("^[a-zA-Z_@#][a-zA-Z_@#\\.\\d\\$]*$");

	public ColumnParser() {
		
	}

	
	public List<ColumnComparator> parseOrderBy(final String sqlOrderBy) {
		final List<ColumnComparator> columns = new ArrayList<ColumnComparator>();
		// Split on commas that are not inside parentheses
		final String orderingTerms[] = sqlOrderBy.split(",(?![^\\(\\)]*\\))");
		
		for (final String term : orderingTerms) {
			final ColumnComparator c = parseOrderingTerm(term);
			
			columns.add(c);
		}
		
		return columns;
	}
	
	/**
	 * Given an SQL statement, extract and return any column and direction information.
	 *
	 * @param sqlOrderingTerm does not include a leading ORDER BY string.
	 * @return an ColumnComparator with the parsed info
	 * @throws IllegalArgumentException if the term cannot be parsed.
	 */
	public ColumnComparator parseOrderingTerm(final String sqlOrderingTerm) {
		final Tokenizer tokenizer = new Tokenizer(sqlOrderingTerm);

		if (tokenizer.hasNext() == false) {
		    throw new IllegalArgumentException("Invalid SQL column: " + sqlOrderingTerm);
		}

		final ColumnComparator c = parseColumnName(tokenizer.next());

		c.setCaseSensitive(true);

		if (tokenizer.hasNext()) {
			String token = tokenizer.next();
			
			if (token.equalsIgnoreCase(COLLATE)) {
				if (tokenizer.hasNext() == false) {
				    throw new IllegalArgumentException("Incomplete COLLATE statement");
				}

				parseCollationType(c, tokenizer.next());

				if (tokenizer.hasNext()) {
					token = tokenizer.next();
				} else {
					token = "";
				}
			}

			if (token.equalsIgnoreCase(ASCENDING)) {
				c.setSortOrder(AbstractCursorComparator.SortOrder.ASCENDING);
			} else if (token.equalsIgnoreCase(DESCENDING)) {
				c.setSortOrder(AbstractCursorComparator.SortOrder.DESCENDING);
			} else if (token.isEmpty() == false) {
				throw new IllegalArgumentException("Unknown sort direction: " + token);
			}
		}
		
		if (tokenizer.hasNext()) {
			throw new IllegalArgumentException("Invalid trailing data: " + tokenizer.getRemaining());
		}
		
		return c;
	}

	private ColumnComparator parseColumnName(final String name) {
		final Matcher m = COLUMN_NAME_PATTERN.matcher(name);

		if (m.find() == false) {
			if (name.isEmpty()) {
				throw new IllegalArgumentException("No column provided");
			} else {
				throw new UnsupportedOperationException("Unparsable SQL column name: " + name);
			}
		}

		return new ColumnComparator(m.group());
	}
	
	private void parseCollationType(final ColumnComparator column, final String type) {
		if (type.equalsIgnoreCase(COLLATION_NOCASE)) {
			column.setCaseSensitive(false);
		} else if (type.equalsIgnoreCase(COLLATION_LOCALIZED)) {
			column.setCaseSensitive(false);
		} else if (type.equalsIgnoreCase(COLLATION_BINARY) == false) {
			throw new IllegalArgumentException("Unknown collation type: " + type);
		}
	}
	
	private static class Tokenizer {

		private int mNextTokenIndex = 0;
		private List<String> mTokens = null;
		
		public Tokenizer(final String input) {
			mTokens = Arrays.asList(input.split("\\s+"));
		}

		public boolean hasNext() {
			return (mNextTokenIndex < mTokens.size());
		}
		
		public String next() {
			String token = "";
		
			// Skip empty tokens left by leading whitespace
			while (hasNext() && token.isEmpty()) {
				token = mTokens.get(mNextTokenIndex);
				
				mNextTokenIndex++;
			}
			
			return token;
		}
		
		/**
		 * Return the remaining tokens as a single string.
		 * @return the remaining tokens concatenated.
		 */
		public String getRemaining() {
			StringBuilder sb = new StringBuilder();
			
			while (this.hasNext()) {
				sb.append(this.next());
			}
			
			return sb.toString();
		}
		
	}
	
}
