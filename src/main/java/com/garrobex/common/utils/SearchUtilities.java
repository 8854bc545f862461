package com.garrobex.common.utils;

import android.text.TextUtils;

import com.garrobex.common.content.ContentFilter;

import java.util.regex.Pattern;

/**
 * Search helper utilities.
 */
public final class SearchUtilities {

    private SearchUtilities() {
    }

    public static final String FTS_TOKEN_SEPARATOR_RE = "\\s";
    public static final Pattern FTS_TOKEN_SEPARATOR_PATTERN = Pattern.compile(FTS_TOKEN_SEPARATOR_RE);

    private static String[] splitTerms(String searchText) {
        return FTS_TOKEN_SEPARATOR_PATTERN.split(searchText);
    }

    /**
     * Create a filter that will match all rows containing a string type in
     * column {@code columnName} that has a tokenized word starting with one
     * of the tokens in the query string {@code searchText}.
     *
     * @param columnName The name of a {@code String} field to match on.
     * @param searchText A string which must contain one or more tokens, each of which
     *                   must prefix match within {@code columnName} to be found
     *                   matching this filter.
     *
     * @return A filter that will match appropriately.
     */
    public static ContentFilter.Criterion createSearchFilter(String columnName, String searchText) {
        final String[] queryTokens = splitTerms(searchText);

        StringBuilder query = new StringBuilder();
        String[] selectionArgs = new String[queryTokens.length * 2];
        int nextSelectionArg = 0;

        String columnMatch = String.format("%s LIKE ?||'%%' OR %s LIKE '%% '||?||'%%'", columnName, columnName);
        for (String queryToken : queryTokens) {
            if (nextSelectionArg != 0) {
                query.append(" AND ");
            }
            query.append("(").append(columnMatch).append(")");
            selectionArgs[nextSelectionArg++] = queryToken;
            selectionArgs[nextSelectionArg++] = queryToken;
        }
        return new ContentFilter.Criterion(query.toString(), selectionArgs);
    }

    /**
     * Given multiple differnet text strings, will give you back one text string that is not empty.
     *
     * @param all       The all
     * @param to        The to
     * @param from      The from
     * @param cc        The cc
     * @param subject   The subject
     * @param body      The body
     * @return The first of the text strings that is not empty, or an empty string.
     */
    public static String getSearchTerm(String all, String to, String from,
                                 String cc, String subject, String body) {
        String resultToUse;
        if (!TextUtils.isEmpty(all)) {
            resultToUse = all;
        } else if (!TextUtils.isEmpty(to)) {
            resultToUse = to;
        } else if (!TextUtils.isEmpty(from)) {
            resultToUse = from;
        } else if (!TextUtils.isEmpty(cc)) {
            resultToUse = cc;
        } else if (!TextUtils.isEmpty(subject)) {
            resultToUse = subject;
        } else if (!TextUtils.isEmpty(body)) {
            resultToUse = body;
        } else {
            resultToUse = "";
        }
        return resultToUse;
    }
}
