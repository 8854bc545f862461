/*
 * Orders version strings by splitting each on '.' into tokens, each a leading decimal number plus
 * any trailing text. compare walks two VersionTokenizer cursors in lockstep and passes each pair
 * of tokens to compareOneToken. Leftover tokens on the longer side matter only if one is non-zero
 * or has text, so "1.0.0" equals "1". Null input throws IllegalArgumentException.
 */
package com.garrobex.common.utils;

import java.util.Comparator;

public class VersionComparator implements Comparator<String> {

    @Override
    public int compare(String version1, String version2) {
        VersionTokenizer tokenizer1 = new VersionTokenizer(version1);
        VersionTokenizer tokenizer2 = new VersionTokenizer(version2);

        int result;

        while (tokenizer1.moveNext()) {
            // Only version1 has tokens left, and any leftover with a non-zero number or a suffix
            // makes it greater, e.g. "2.0.a" over "2".
            if (!tokenizer2.moveNext()) {
                do {
                    int number1 = tokenizer1.getNumber();
                    String suffix1 = tokenizer1.getSuffix();
                    result = 1;
                    if (number1 != 0 || suffix1.length() != 0) {
                        return result;
                    }
                } while (tokenizer1.moveNext());
                // Every leftover token was a bare zero, so the versions are equal.
                result = 0;
                return result;
            }

            result = compareOneToken(tokenizer1, tokenizer2);
            if (result != 0) {
                return result;
            }
        }

        // Mirror case: leftover tokens in version2 make it greater unless all of them are bare
        // zeros.
        if (tokenizer2.moveNext()) {
            do {
                int number2 = tokenizer2.getNumber();
                String suffix2 = tokenizer2.getSuffix();
                result = -1;
                if (number2 != 0 || suffix2.length() != 0) {
                    return result;
                }
            } while (tokenizer2.moveNext());
            result = 0;
            return result;
        }

        result = 0;
        return result;
    }

    private int compareOneToken(VersionTokenizer tokenizer1, VersionTokenizer tokenizer2) {
        // Get the number and suffix from token1
        int number1 = tokenizer1.getNumber();
        String suffix1 = tokenizer1.getSuffix();
        int result, number2;
        String suffix2;

        // Get the number and suffix from token2
        number2 = tokenizer2.getNumber();
        suffix2 = tokenizer2.getSuffix();

        // Numbers decide first: "1.10" against "1.9" gives 10 > 9 on the second token, so the
        // result is 1.
        if (number1 < number2) {
            result = -1;
        } else if (number1 > number2) {
            // If the first number is bigger, then the first version is larger.
            result = 1;
        } else {
            // The numbers are the same; need to compare the suffixes
            boolean empty1 = suffix1.length() == 0;
            // With equal numbers a token without a suffix ranks higher, so "1.0" is greater than
            // "1.0beta".
            boolean empty2 = suffix2.length() == 0;

            // Handle the case where the first suffix is empty
            if (empty1) {
                // If both are empty, they are equal; otherwise the first is larger
                result = (empty2 ? 0 : 1);
            } else if (empty2) {
                // The first is not empty and the second is empty,
                // so the second is larger
                result = -1;
            } else {
                // Two suffixes are ordered by case-sensitive String.compareTo, and the difference
                // is clamped to -1 or 1.
                result = suffix1.compareTo(suffix2);
                if (result != 0) {
                    if (result > 0) {
                        result = 1;
                        } else {
                            result = -1;
                        }
                    } else {
                    result = 0;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Cursor over one version string; each moveNext overwrites mNumber and mSuffix with the next
     * token.
     */
    private class VersionTokenizer {
        private final String mVersionString;
        private final int mLength;
        private int mPosition;
        private int mNumber;
        private String mSuffix;

        public VersionTokenizer(String versionString) {
            if (versionString == null) {
                throw new IllegalArgumentException("versionString is null");
            }

            mVersionString = versionString;
            mLength = mVersionString.length();
        }

        public int getNumber() {
            return mNumber;
        }

        public String getSuffix() {
            return mSuffix;
        }

        public boolean moveNext() {
            char c;

            mNumber = 0;
            mSuffix = "";

            // An empty string yields no tokens, so "" equals "0".
            if (mPosition >= mLength) {
                return false;
            }

            // Read the number
            while (mPosition < mLength) {
                c = mVersionString.charAt(mPosition);
                if (c < '0' || c > '9') {
                    break;
                }

                // A token without leading digits, such as "beta", keeps number 0.
                mNumber = (mNumber * 10) + (c - '0');
                mPosition++;
            }

            // Read the suffix
            int suffixStart = mPosition;

            // The suffix runs to the next '.', digits included, so "1rc2" gives number 1 and
            // suffix "rc2".
            while (mPosition < mLength) {
                c = mVersionString.charAt(mPosition);
                if (c == '.') {
                    break;
                }

                mPosition++;
            }

            mSuffix = mVersionString.substring(suffixStart, mPosition);

            // Skip over separator
            if (mPosition < mLength) {
                // Skips the '.'; a trailing '.' leaves nothing more to read, so "1." equals "1".
                mPosition++;
            }

            return true;
        }
    }
}
