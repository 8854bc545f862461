package com.garrobex.common.utils;

import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides highlighting of matched terms in a string based on a search string.
 */
public class SearchTermHighlighter {

    private Pattern mPattern;
    private String mSearchText;
    private CharacterStyle mHighlightStyle;
    private static final String FTS_TOKEN_SEPARATOR_RE = "\\s";
    private static final Pattern FTS_TOKEN_SEPARATOR_PATTERN = Pattern.compile(FTS_TOKEN_SEPARATOR_RE);

    public SearchTermHighlighter(CharacterStyle highlightStyle) {
        setHighlightStyle(highlightStyle);
    }

    /**
     * Set the style to be used when highlighting search results.
     *
     * @param style The style to highlight with.
     */
    public void setHighlightStyle(CharacterStyle style) {
        mHighlightStyle = style;
    }

    /**
     * Assign the search text used for highlighting.
     * <p/>
     * The String passed in can contain regex patterns in addition to the search
     * string that will be highlighted.
     *
     * @param searchText A string containing search text to highlight. Null and
     *                   empty strings are effectively equivalent in that highlighting
     *                   will not occur with them.
     */
    public void setSearchText(String searchText) {
        mSearchText = searchText;
        if (searchText == null || searchText.isEmpty()) {
            mPattern = null;
        } else {
            String[] terms = splitTerms(searchText);
            StringBuilder searchRegExp = new StringBuilder(searchText.length() + terms.length * FTS_TOKEN_SEPARATOR_RE.length());
            for (int i = 0; i < terms.length; ++i) {
                String term = terms[i];
                if (!term.isEmpty()) {
                    // Perform a case-insensitive match against the words in the text.
                    String lowerTerm = term.toLowerCase(Locale.US);
                    searchRegExp.append("^");
                    searchRegExp.append(lowerTerm);
                    searchRegExp.append("|" + FTS_TOKEN_SEPARATOR_RE);
                    searchRegExp.append(lowerTerm);
                    // Avoid adding a trailing separator.
                    if (i != terms.length - 1) {
                        searchRegExp.append("|");
                    }
                }
            }
            mPattern = Pattern.compile(searchRegExp.toString());
        }
    }

    public String getSearchText() {
        return mSearchText;
    }

    /**
     * Given a string of text, highlight all substrings that match.
     *
     * @param text A string to process and highlight using the current highlight style.
     * @return A CharSequence representing the text with highlighting applied
     *         using the current highlight style and the search text from the most
     *         recent call to {@link #setSearchText}.
     */
    public CharSequence highlightTerms(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        CharSequence result = text;
        final Pattern queryPattern = mPattern;   // Make thread safe.
        if (null != queryPattern) {
            SpannableStringBuilder styled = new SpannableStringBuilder(text);
            String lowerText = text.toLowerCase(Locale.US);
            Matcher tokenMatcher = queryPattern.matcher(lowerText);
            while (tokenMatcher.find()) {
                int start = tokenMatcher.start();
                if (start > 0) {
                    // Exclude the retained character from the pattern from
                    // being highlighted.
                    ++start;
                }
                int end = tokenMatcher.end();
                styled.setSpan(CharacterStyle.wrap(mHighlightStyle), start, end, 0);
            }
            result = styled;
        }
        return result;
    }

    private String[] splitTerms(String searchText) {
        return FTS_TOKEN_SEPARATOR_PATTERN.split(searchText);
    }
}
