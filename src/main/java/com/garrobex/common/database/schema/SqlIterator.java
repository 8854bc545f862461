/*
 * Yields a SQL string one significant character at a time so that two CREATE statements can be
 * compared while ignoring whitespace and letter case outside quoted literals.
 */
package com.garrobex.common.database.schema;

class SqlIterator {
    private int mIndex = 0;
    private boolean mInLiteral = false;
    private boolean mIsEscaped = false;
    private final String mSql;

    public SqlIterator(String sql) {
        mSql = sql;
    }

    public boolean hasNext() {
        return mIndex < mSql.length();
    }

    public char next() {
        skipWhitespace();
        char c = mSql.charAt(mIndex);
        // Zero when c is the last character, so a quote at the very end always closes the literal.
        char next = (mIndex < mSql.length() - 1) ? mSql.charAt(mIndex + 1) : 0;

        if (mInLiteral && c == '\'') {
            // In 'a''b' the first quote of the pair sets mIsEscaped and the second clears it, so
            // the literal stays open until the final quote.
            if (mIsEscaped) {
                // Handles case where we see '' in an escaped string such as 'My house''s'
                mIsEscaped = false;
            } else if (next == '\'') {
                mIsEscaped = true;
            } else {
                mInLiteral = false;
            }
        } else if (!mInLiteral && c == '\'') {
            mInLiteral = true;
        }

        ++mIndex;

        // Skipping here lets hasNext() turn false when only trailing whitespace remains.
        skipWhitespace();

        if (!mInLiteral) {
            c = Character.toUpperCase(c);
        }

        return c;
    }

    /**
     * Only space, tab and newline count; any other character is compared.
     */
    private static boolean isWhitespace(char c) {
        switch(c) {
            case ' ':
            case '\t':
            case '\n':
                return true;
            default:
                break;
        }

        return false;
    }

    private void skipWhitespace() {
        if (!mInLiteral && mIndex < mSql.length()) {
            char c = mSql.charAt(mIndex);

            while (isWhitespace(c)) {
                ++mIndex;
                if (mIndex < mSql.length()) {
                    c = mSql.charAt(mIndex);
                } else {
                    break;
                }
            }
        }
    }
}
