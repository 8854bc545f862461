/*
 * Finds email addresses using the platform's email pattern and wraps each matched span in a mailto
 * anchor, with the address serving as both the link target and the visible text.
 */
package com.garrobex.common.utils;

import android.util.Patterns;

import java.util.List;
import java.util.regex.Matcher;

/**
 * LinkTransformerBase implementation to find email addresses and convert
 * them into valid HTML link string.
 */
public class EmailLinksTransformer extends LinksTransformerBase {
    @Override
    public boolean match(String text, List<MatchSpec> matches) {
        boolean atLeastOneMatch = false;
        Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(text);
        // Each find resumes after the previous match ends, so the recorded spans never overlap one
        // another.
        while (matcher.find()) {
            MatchSpec.add(matches, matcher.start(), matcher.end(), this);
            atLeastOneMatch = true;
        }

        return atLeastOneMatch;
    }

    @Override
    public String transform(String text, MatchSpec spec) {
        if (text == null) {
            return null;
        }

        String str = getStringToTransform(text, spec);
        return "<a href='mailto:" + str + "'>" + str + "</a>";
    }
}
