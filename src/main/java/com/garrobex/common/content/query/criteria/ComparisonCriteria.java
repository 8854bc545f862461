/*
 * Renders a single column comparison as selection text with one ? placeholder and supplies its
 * value as the matching argument. A null value is never bound: the constructor turns the
 * comparison into IS NULL or IS NOT NULL, so both buildSelection and buildArguments skip the value
 * and stay in step. An optional COLLATE NOCASE suffix makes the comparison ignore case.
 */
package com.garrobex.common.content.query.criteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Content criteria descriptor for comparisons.
 *
 */
public class ComparisonCriteria extends ContentCriteria {
    private String mColumn;
    private String mOperator;
    private Object mValue;
    private boolean mNoCase;

    public static class Operators {
        public static final String EQUALS = "=";
        public static final String NOT_EQUALS = "!=";
        public static final String GREATER = ">";
        public static final String LESSER = "<";
        public static final String GREATER_OR_EQUALS = ">=";
        public static final String LESSER_OR_EQUALS = "<=";
        public static final String LIKE = "LIKE";
        public static final String NOT_LIKE = "NOT LIKE";
        public static final String IS_NULL = "IS NULL";
        public static final String IS_NOT_NULL = "IS NOT NULL";
    }

    public ComparisonCriteria(String columnName, String operator, Object value) {
        mColumn = columnName;
        mOperator = operator;
        mValue = value;
        mNoCase = false;
        // With a null value, IS NULL, = and LIKE become IS NULL, and every other operator,
        // including != and >, becomes IS NOT NULL; for example equals("a", null) renders "a IS
        // NULL ".
        if (value == null) {
            if (Operators.IS_NULL.equals(operator) || Operators.EQUALS.equals(operator) ||
                    Operators.LIKE.equals(operator)) {
                mOperator = Operators.IS_NULL;
            } else {
                mOperator = Operators.IS_NOT_NULL;
            }
        }
    }

    public ComparisonCriteria(String columnName, String operator, Object value, boolean noCase) {
        this(columnName, operator, value);
        mNoCase = noCase;
    }
    
    @Override
    public String buildSelection() {
        StringBuilder sb = new StringBuilder();
        
        if (mColumn != null) {
            sb.append(mColumn);
        }
        sb.append(" ");
        sb.append(mOperator);
        sb.append(" ");
        // For example ("a", ">", 5) renders "a > ?" with the single argument 5.
        if (mValue != null) {
            sb.append("?");
        }
        if (mNoCase) {
            sb.append(" COLLATE NOCASE");
        }
        return sb.toString();
    }

    @Override
    public List<Object> buildArguments() {
        List<Object> ret = new ArrayList<Object>();
        if (mValue != null) {
            ret.add(mValue);
        }
        return ret;
    }

}
