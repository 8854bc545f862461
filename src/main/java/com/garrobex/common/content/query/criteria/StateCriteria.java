/*
 * Builds bitwise tests on an integer column: the column is ANDed with a mask, and the result is
 * compared with the mask, with zero or with an expected value. The operator chosen at construction
 * picks one of three private builders, each taking a flag for its negated form. Each form places
 * exactly one ? for the mask, and buildArguments supplies that mask as the only argument.
 */
package com.garrobex.common.content.query.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Content criteria descriptor for state comparisons.
 *
 */
public class StateCriteria extends ContentCriteria {
    public static enum Operator {
        MATCHES,
        NOT_MATCHES,
        CONTAINS,
        NOT_CONTAINS,
        EQUALS,
        NOT_EQUALS
    }

    private String mColumn;
    private Operator mOperator;
    private Object mBitMask;
    private Object mExpectedValue;

    public StateCriteria(String columnName, Operator operator, long bitmask) {
        mColumn = columnName;
        mOperator = operator;
        // The long is autoboxed, so mBitMask is never null and buildArguments always returns one
        // element.
        mBitMask = bitmask;
        mExpectedValue = null;
    }

    public StateCriteria(String columnName, Operator operator, long bitmask, long expectedvalue) {
        mColumn = columnName;
        mOperator = operator;
        mBitMask = bitmask;
        mExpectedValue = expectedvalue;
    }

    @Override
    public String buildSelection() {
        String s;
        switch (mOperator) {
            case MATCHES:
                s = buildMatches(false);
                break;
            case NOT_MATCHES:
                s = buildMatches(true);
                break;
            case CONTAINS:
                s = buildContains(false);
                break;
            case NOT_CONTAINS:
                s = buildContains(true);
                break;
            case EQUALS:
                s = buildEquals(false);
                break;
            case NOT_EQUALS:
                s = buildEquals(true);
                break;
            default:
                s = null;
                break;
        }
        return s;
    }

    @Override
    public List<Object> buildArguments() {
        List<Object> ret = new ArrayList<Object>();
        if (mBitMask != null) {
            ret.add(mBitMask);
        }
        return ret;
    }

    /**
     * Tests that all mask bits are set: stateMatches("flags", 4) renders "(( flags & ? ) == 4)"
     * with the argument 4, and the negated form uses != instead.
     */
    private String buildMatches(boolean not) {
        StringBuilder sb = new StringBuilder();
        sb.append("(( ");
        if (mColumn != null) {
            sb.append(mColumn);
        }
        sb.append(" & ? )");
        sb.append(not ? " != " : " == ");
        sb.append(mBitMask);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Tests whether any mask bit is set, rendering "(( flags & ? ) > 0) ", or "== 0) " when
     * negated, in both cases with a trailing space.
     */
    private String buildContains(boolean not) {
        StringBuilder sb = new StringBuilder();
        sb.append("(( ");
        if (mColumn != null) {
            sb.append(mColumn);
        }
        sb.append(" & ? )");
        sb.append(not ? " == 0) " : " > 0) ");
        return sb.toString();
    }

    private String buildEquals(boolean not) {
        StringBuilder sb = new StringBuilder();
        sb.append("(( ");
        if (mColumn != null) {
            sb.append(mColumn);
        }
        sb.append(" & ? )");
        sb.append(not ? " != " : " == ");
        // Only the bits in the mask are compared; with mask 6 and expected value 2, a column value
        // of 3 matches because 3 & 6 = 2.
        sb.append(mExpectedValue);
        sb.append(")");
        return sb.toString();
    }

}
