/*
 * Defines the criteria tree, in which each node renders selection text with ? placeholders and a
 * list of arguments in the same order. The instance methods and, andNot and or wrap this node and
 * another into a ConjunctionCriteria without changing either one. Static factories build the leaf
 * nodes for comparisons, LIKE patterns, IN lists and bit-state tests. ContentQueryBuilder combines
 * these nodes and reads both outputs from the root when it builds a query.
 */
package com.garrobex.common.content.query.criteria;

import java.util.List;

/**
 * Base criteria descriptor.
 *
 */
public abstract class ContentCriteria {
    /**
     * Must return arguments in the same order as the ? marks produced by buildSelection, since
     * they are bound by position.
     */
    public abstract List<Object> buildArguments();

    public abstract String buildSelection();

    ////////////////////////////////////////////
    //       Compound Criteria Constructors
    ////////////////////////////////////////////
    public ConjunctionCriteria and(ContentCriteria criteria) {
        // Nesting goes to the left: a.and(b).or(c) renders "a AND b OR c" with no parentheses
        // added, so wrap a node in GroupCriteria to force grouping.
        return new ConjunctionCriteria(this, ConjunctionCriteria.Operators.AND, criteria);
    }

    public ConjunctionCriteria andNot(ContentCriteria criteria) {
        return new ConjunctionCriteria(this, ConjunctionCriteria.Operators.AND_NOT, criteria);
    }

    public ConjunctionCriteria or(ContentCriteria criteria) {
        return new ConjunctionCriteria(this, ConjunctionCriteria.Operators.OR, criteria);
    }

    ////////////////////////////////////////////
    //    Column Comparison Criteria Builders
    ////////////////////////////////////////////
    public static ContentCriteria isNull(String columnName) {
        // The value is null, so the comparison keeps IS NULL and binds no argument.
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.IS_NULL, null);
    }

    public static ContentCriteria isNotNull(String columnName) {
        // The value is null and the operator is not IS NULL, = or LIKE, so ComparisonCriteria
        // keeps IS NOT NULL.
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.IS_NOT_NULL, null);
    }

    public static ContentCriteria equals(String columnName, Object value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.EQUALS, value);
    }

    public static ContentCriteria equalsNoCase(String columnName, Object value) {
        // Adds COLLATE NOCASE, rendering for example "name = ? COLLATE NOCASE".
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.EQUALS, value,
                                      true);
    }

    public static ContentCriteria notEquals(String columnName, Object value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.NOT_EQUALS, value);
    }

    public static ContentCriteria greaterThan(String columnName, Object value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.GREATER, value);
    }

    public static ContentCriteria lesserThan(String columnName, Object value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.LESSER, value);
    }

    public static ContentCriteria greaterThanOrEqual(String columnName, Object value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.GREATER_OR_EQUALS,
                                      value);
    }

    public static ContentCriteria lesserThanOrEqual(String columnName, Object value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.LESSER_OR_EQUALS,
                                      value);
    }

    /**
     * The % wildcard goes into the bound value, not the selection text; startsWith("name", "ab")
     * binds "ab%". A null value becomes the string "null%", so it does not switch to IS NULL.
     */
    public static ContentCriteria startsWith(String columnName, String value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.LIKE, value + "%");
    }

    public static ContentCriteria notStartsWith(String columnName, String value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.NOT_LIKE,
                                      value + "%");
    }

    public static ContentCriteria endsWith(String columnName, String value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.LIKE, "%" + value);
    }

    public static ContentCriteria notEndsWith(String columnName, String value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.NOT_LIKE,
                                      "%" + value);
    }

    /**
     * contains("name", "ab") binds "%ab%"; the NOT LIKE variants bind the same patterns.
     */
    public static ContentCriteria contains(String columnName, String value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.LIKE,
                                      "%" + value + "%");
    }

    public static ContentCriteria notContains(String columnName, String value) {
        return new ComparisonCriteria(columnName, ComparisonCriteria.Operators.NOT_LIKE,
                                      "%" + value + "%");
    }

    /**
     * The array is wrapped as a list inside InCriteria; an empty array renders as a constant
     * condition rather than as an empty IN ().
     */
    public static ContentCriteria in(String columnName, Object[] values) {
        return new InCriteria(columnName, InCriteria.Operators.IN, values);
    }

    public static ContentCriteria notIn(String columnName, Object[] values) {
        return new InCriteria(columnName, InCriteria.Operators.NOT_IN, values);
    }

    public static ContentCriteria in(String columnName, List<? extends Object> values) {
        return new InCriteria(columnName, InCriteria.Operators.IN, values);
    }

    public static ContentCriteria notIn(String columnName, List<? extends Object> values) {
        return new InCriteria(columnName, InCriteria.Operators.NOT_IN, values);
    }

    ////////////////////////////////////////////
    //      State Criteria Builders
    ////////////////////////////////////////////
    public static ContentCriteria stateMatches(String columnName, long bitmask) {
        // The long mask is boxed and bound as the single argument; StateCriteria decides the text
        // that each operator renders.
        return new StateCriteria(columnName, StateCriteria.Operator.MATCHES, bitmask);
    }

    public static ContentCriteria stateNotMatches(String columnName, long bitmask) {
        return new StateCriteria(columnName, StateCriteria.Operator.NOT_MATCHES, bitmask);
    }

    public static ContentCriteria stateContains(String columnName, long bitmask) {
        return new StateCriteria(columnName, StateCriteria.Operator.CONTAINS, bitmask);
    }

    public static ContentCriteria stateNotContains(String columnName, long bitmask) {
        return new StateCriteria(columnName, StateCriteria.Operator.NOT_CONTAINS, bitmask);
    }

    public static ContentCriteria stateEquals(String columnName, long bitmask, long expectedvalue) {
        // The expected value is written into the text while the mask is bound;
        // stateEquals("flags", 6, 2) renders "(( flags & ? ) == 2)" with the argument 6.
        return new StateCriteria(columnName, StateCriteria.Operator.EQUALS, bitmask, expectedvalue);
    }

    public static ContentCriteria stateNotEquals(String columnName, long bitmask,
            long expectedvalue) {
        return new StateCriteria(columnName, StateCriteria.Operator.NOT_EQUALS, bitmask,
                expectedvalue);
    }

}
