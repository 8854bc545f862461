package com.garrobex.provider;

/**
 * Constants only. FILTER_COLUMN_PARAMETER is a query parameter name, while FILTER_SUFFIX is a path
 * segment, so the two are added to a URI in different ways.
 */
public final class FilterListItemContract {

    /**
     * Prevent instantiation.
     */
    private FilterListItemContract() {
    }

    /**
     * The filter column name to use when building a content URI object for a Column that is the target "filter" column of a filterable list. For example, suppose you want to filter your
     * content list to retrieve emails from a particular account. Then you must know the column in your content URI to which the account ID corresponds. Then the example content URI would look
     * something like:
     * 
     * <pre class="prettyprint">
     * content://messages/email?account_id=8&filterColumn=mailbox_type
     * </pre>
     * 
     * In the above example here "account_id" is the "filter" value, which is always going to equal 8. The "filterColumn" then is "mailbox_type", which informs the util function which column to fill
     * the "filter" value of 8 into.
     */
    public static final String FILTER_COLUMN_PARAMETER = "filterColumn";

    /**
     * The URI suffix appended to all "filter" URIs.
     */
    public static final String FILTER_SUFFIX = "filter";
}
