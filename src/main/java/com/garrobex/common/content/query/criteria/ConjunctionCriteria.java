/*
 * Joins two criteria with an operator string that carries its own spaces, such as " AND ", giving
 * "left AND right". Either side may be null and is then left out, which is how a leading "NOT (x)"
 * is formed. Arguments are collected left side first, then right side, matching the order of the ?
 * marks in the text.
 */
package com.garrobex.common.content.query.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Content criteria descriptor for conjunctions.
 *
 */
public class ConjunctionCriteria extends ContentCriteria {
    private ContentCriteria mLeft;
    private String mOperator;
    private ContentCriteria mRight;

    public static class Operators {
        public static final String AND = " AND ";
        public static final String OR = " OR ";
        public static final String AND_NOT = " AND NOT ";
        public static final String NOT = "NOT ";
    }

    public ConjunctionCriteria(ContentCriteria left, String op, ContentCriteria right) {
        mLeft = left;
        mOperator = op;
        mRight = right;
    }

    @Override
    public String buildSelection() {
        String ret = mOperator;
        if (mLeft != null) {
            ret = mLeft.buildSelection() + ret;
        }
        if (mRight != null) {
            ret = ret + mRight.buildSelection();
        }
        return ret;
    }

    @Override
    public List<Object> buildArguments() {
        List<Object> ret = new ArrayList<Object>();
        if (mLeft != null) {
            ret.addAll(mLeft.buildArguments());
        }
        if (mRight != null) {
            ret.addAll(mRight.buildArguments());
        }
        return ret;
    }
}
