package com.garrobex.common.utils;

import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Text helpers for the link and highlight transformers.
 */
public class TextUtilities {

    /**
     * Finds the parts of a text that it transforms, and transforms them.
     */
    public interface StringMatchTransformer {
        /**
         * Adds a {@link MatchSpec} for each match in the text.
         *
         * @return true if anything matched.
         */
        boolean match(String text, List<MatchSpec> matches);

        String transform(String text);

        String transform(String text, MatchSpec spec);

        /**
         * @return the tags whose contents are left unprocessed.
         */
        String[] getSkipTags();
    }

    /**
     * @return the number with only its dialable characters (digits, '+', '*', '#').
     */
    public static String normalizePhoneNumber(String number) {
        return PhoneNumberUtils.normalizeNumber(number);
    }
}
