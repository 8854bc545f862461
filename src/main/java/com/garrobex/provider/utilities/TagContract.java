package com.garrobex.provider.utilities;

/**
 * The TagContract interface contains the common columns required for tag
 * definitions.
 */
@SuppressWarnings("javadoc")
public final class TagContract {

    /**
     * Columns shared by tag definitions. A new column here also belongs in PROJECTION_ALL.
     */
    public interface TagColumns {
        /** Column name for name of the tag. */
        static final String NAME = "name";
    }

    /** Default Tag projection containing all columns. */
    public static final String[] PROJECTION_ALL = new String[] {
            TagColumns.NAME
    };

    /**
     * The URI suffix for the tag URIs.
     */
    public static final String URI_SUFFIX = "tag";

    /**
     * Holds constants only and is never instantiated.
     */
    private TagContract() {
    }
}
