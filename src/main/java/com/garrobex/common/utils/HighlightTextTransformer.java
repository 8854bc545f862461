/*
 * Marks every case-insensitive occurrence of a fixed phrase and wraps each one in a span styled
 * with the given text and background colors.
 */
package com.garrobex.common.utils;

import java.util.List;

/**
 * LinkTransformer implementation to find occurrences of predefined text,
 * highlight the text, and return HTML string to wrap the highlighted value.
 */
public class HighlightTextTransformer extends LinksTransformerBase {
    private final String mHighlightText;
    private final String mHighlightColor;
    private final String mTextColor;

    public HighlightTextTransformer(String matchThis, int highlightColor,
                                    int textColor) {
        mHighlightText = matchThis.toLowerCase();
        // Masking drops the alpha byte so that six hex digits of RGB remain; for example,
        // 0xFF00FF00 becomes #00FF00.
        mHighlightColor = String.format("#%06X", 0xFFFFFF & highlightColor);
        mTextColor = String.format("#%06X", 0xFFFFFF & textColor);
    }

    @Override
    public boolean match(String text, List<MatchSpec> matches) {
        boolean atLeastOneMatch = false;
        String s = text.toLowerCase();

        int startIndex = s.indexOf(mHighlightText);
        int length = mHighlightText.length();
        // An empty phrase would match at the same index forever, so zero length stops the loop;
        // the search resumes past each match, so "aa" in "aaaa" matches at 0 and 2 only.
        while (length > 0 && startIndex >= 0) {
            MatchSpec.add(matches, startIndex, startIndex + length, this);
            atLeastOneMatch = true;
            startIndex = s.indexOf(mHighlightText, startIndex + length);
        }
        return atLeastOneMatch;
    }

    @Override
    public String transform(String text, MatchSpec spec) {
        if (text == null) {
            return null;
        }
        text = getStringToTransform(text, spec);
        return "<span style='color:" + mTextColor + ";background-color:" + mHighlightColor + "'>" + text + "</span>";
    }
}
