package com.garrobex.common.utils;

import java.util.List;

/**
 * String transform strategy base class.
 * This class is used to make sure each transform interface should provide skip tags
 * which are used to find out what tags should not be processed.
 */
public class LinksTransformerBase implements TextUtilities.StringMatchTransformer {
    /**
     * Tags whose contents are left unprocessed.
     */
    public static final String SKIP_TAGS[] = { "a", "title", "script", "style", "applet", "head" };

    @Override
    public boolean match(String text, List<MatchSpec> matches) {
        // The base class matches nothing and transforms to null; subclasses supply both.
        return false;
    }

    @Override
    public String transform(String text) {
        // A null spec means the whole text is transformed.
        return transform(text, null);
    }

    @Override
    public String transform(String text, MatchSpec spec) {
        return null;
    }

    @Override
    public String[] getSkipTags() {
        return SKIP_TAGS;
    }

    protected String getStringToTransform(String text, MatchSpec spec) {
        // With a spec, only [mStart, mEnd) of the text is used, with mEnd exclusive.
        return (text == null) ? null : spec == null ? text : text.substring(spec.mStart, spec.mEnd);
    }
}
