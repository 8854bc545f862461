/*
 * Holds the constants clients need to reach the menu service: content URIs and the column or key
 * names for its resources and provider registrations. Each URI is built from one authority plus a
 * path segment.
 */
package com.garrobex.menu.internal;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class that holds the constants for accessing menu items
 */
public final class MenuServiceRegistryContract {

    /**
     * Base authority for every content URI here, so changing it moves them all.
     */
    public static final String AUTHORITY = "com.garrobex.menu.service";

    private MenuServiceRegistryContract() {
        // Empty private constructor
    }

    public static final class Resources {
        private Resources() {
            // Empty private constructor
        }

        public static final String ICON_ID = "icon";
        public static final String LABEL_ID = "label";
        public static final String MENU_ACTION = "action";
        public static final String SHORTCUT = "shortcut";
        public static final String PATH = "resources";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://" + AUTHORITY), "resources");
    }

    /**
     * Implementing BaseColumns adds the inherited _ID and _COUNT names to these columns.
     */
    public static final class Providers implements BaseColumns {
        private Providers() {
            // Empty private constructor
        }

        public static final String COLUMN_NAME_PROVIDER_URI = "provideruri";
        public static final String COLUMN_NAME_MIME_TYPE = "mimetype";
        public static final String COLUMN_NAME_PACKAGE = "package";
        public static final String COLUMN_NAME_IS_OWNER = "isowner";
        public static final String PATH = "providers";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://" + AUTHORITY), "providers");

        public static final class FallbackProvider {
            private FallbackProvider() {
                // Empty private constructor
            }

            /**
             * Uses its own authority, the base with .fallback_provider appended, and the path
             * menu.
             */
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Uri.parse("content://" + AUTHORITY + ".fallback_provider"), "menu");
        }
    }
}
