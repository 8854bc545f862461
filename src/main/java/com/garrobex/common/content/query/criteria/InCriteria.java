/*
 * Renders a column IN or NOT IN test with one slot per listed value. Non-null values are bound as
 * arguments, and null entries are written as a literal NULL. Both constructors go through init,
 * the array one by way of Arrays.asList. The text loop and the argument loop walk the same list in
 * order, so the placeholders and arguments stay aligned.
 */
package com.garrobex.common.content.query.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Content criteria descriptor for in comparisons.
 *
 */
public class InCriteria extends ContentCriteria {
    private String mColumn;
    private String mOperator;
    private List<?> mValuesList;

    public static class Operators {
        /**
         * The operator strings include the opening parenthesis, so buildSelection only appends the
         * slots and the closing one.
         */
        public static final String IN = " IN (";
        public static final String NOT_IN = " NOT IN (";
    }

    public InCriteria(String columnName, String operator, List<?> values) {
        init(columnName, operator, values);
    }

    public InCriteria(String columnName, String operator, Object[] values) {
        init(columnName, operator, Arrays.asList(values));
    }

    private void init(String columnName, String operator, List<?> valList) {
        mColumn = columnName;
        mOperator = operator;
        mValuesList = valList;
    }

    @Override
    public String buildSelection() {
        StringBuilder sb = new StringBuilder();
        
        if (mColumn != null) {
            sb.append(mColumn);
        }
        sb.append(mOperator);
        if (mValuesList != null) {
            // IN needs at least one value, so an empty list returns the always-false "1=0" in its
            // place, or the always-true "1=1" for NOT IN.
            if (mValuesList.size() <= 0) {
                return Operators.NOT_IN.equals(mOperator) ? "1=1" : "1=0";
            }
            // For example values [1, null, 3] on column c give "c IN (?, NULL, ?)" with the
            // arguments [1, 3].
            for (int i = 0; i < mValuesList.size(); i++) {
                if (mValuesList.get(i) != null) {
                    sb.append("?, ");
                } else {
                    sb.append("NULL, ");
                }
            }
        }
        // Removes the ", " left after the last slot.
        sb.setLength(sb.length() - 2);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public List<Object> buildArguments() {
        List<Object> ret = new ArrayList<Object>();
        if (mValuesList != null) {
            for (int i = 0; i < mValuesList.size(); i++) {
                // Nulls are skipped here because buildSelection wrote them as NULL text, not as ?.
                if (mValuesList.get(i) != null) {
                    ret.add(mValuesList.get(i));
                }
            }
        }
        return ret;
    }

}
