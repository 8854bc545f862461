package com.garrobex.account.registry;

import android.net.Uri;

/**
 * Contract of the mimetype registry, where each account states how the list items of its
 * mimetypes are decorated.
 */
public final class MimetypeRegistryContract {

    /**
     * The authority of the registry
     */
    public static final String AUTHORITY = "com.garrobex.account.registry";

    private MimetypeRegistryContract() {
    }

    /**
     * One decor element (see {@link ListItemDecor}) of the list items of a mimetype of an account
     * in a given item state.
     */
    public static final class DecorMapping {

        private DecorMapping() {
        }

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/decor_mapping");

        public static final String ACCOUNT_ID = "account_id";
        public static final String MIME_TYPE = "mime_type";

        /**
         * {@link ListItemDecor.Type#toInt()} of the element
         */
        public static final String ELEMENT_TYPE = "element_type";

        /**
         * Position of the element in the item template, e.g.
         * {@link ListItemDecor.StandardListItemTemplate#toInt()}
         */
        public static final String ELEMENT_POSITION = "element_position";

        /**
         * Id of the element's resource in the package {@link #PACKAGE_NAME}
         */
        public static final String ELEMENT_RESOURCE_ID = "element_resource_id";

        /**
         * The item state bits the element is shown for
         */
        public static final String ITEM_STATE = "item_state";
        public static final String PACKAGE_NAME = "package_name";
    }
}
