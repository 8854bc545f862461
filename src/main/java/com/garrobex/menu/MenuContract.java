package com.garrobex.menu;

/**
 * The interface contract between the Menu Service (alias B-OIS,
 * BlackBerry Overflow Intent Service) and the Menu Providers.
 */
@SuppressWarnings("squid:S1118")
public final class MenuContract {
    /**
     * Bundle key requested items in Bundle passed to MenuProvider's getMenuItems method.
     */
    static final String REQUESTED_ITEMS_BUNDLE_KEY = "com.garrobex.menu.service.items";

    /**
     * Bundle key previous items in Bundle passed to MenuProvider's getMenuItems method.
     */
    static final String PREVIOUS_REQUESTED_ITEMS_BUNDLE_KEY = "com.garrobex.menu.service.previousItems";

    /**
     * Bundle key menu type in Bundle passed to MenuProvider's getMenuItems method.
     */
    static final String TYPE_BUNDLE_KEY = "com.garrobex.menu.service.type";

    /**
     * Bundle key guests in Bundle passed to MenuProvider's getMenuItems method.
     */
    static final String GUEST_PROVIDERS_BUNDLE_KEY = "com.garrobex.menu.service.guests";

    /**
     * Bundle key menu items in Bundle returned by MenuProvider's getMenuItems method.
     */
    static final String MENUITEMS_BUNDLE_KEY = "com.garrobex.menu.service.items";

    /**
     * Bundle key for multi-selection.
     */
    static final String MULTISELECT_KEY = "com.garrobex.menu.service.multiselect";

    /**
     * Bundle key existing menu item details in Bundle passed to MenuProvider's getMenuItems method.
     */
    static final String EXISTING_MENUITEMDETAILS_BUNDLE_KEY = "com.garrobex.menu.service.existingMenuItemDetails";

    /**
     * CONTACT_KEY
     */
    public static final String CONTACT_KEY = "com.garrobex.menu.service.contact";

    /**
     * Account Name
     */
    public static final String ACCOUNT_NAME_KEY = "com.garrobex.menu.service.accountname";

    /**
     * Menu Type Constants
     */
    public static final class Types {

        /// ======================
        /// SINGULAR MENUTYPES
        /// ======================
        /**
         * Type of menu displayed based on activity, such as in Reading and Composing Boards.
         */
        public static final int TYPE_NORMAL = 1;

        /**
         * Type of menu displayed in Speed Triage
         */
        public static final int TYPE_SPEED_TRIAGE = 2;

        /**
         * Typically only used by the Floating Action Button (FAB)
         */
        public static final int TYPE_FAB = 4;

        /**
         * @deprecated Shares its value with TYPE_FAB.
         */
        @Deprecated
        public static final int TYPE_SIGNATURE_ACTION = 4;

        /**
         * Type of menu displayed for Default Action: Reading, Composing
         */
        public static final int TYPE_DEFAULT_ACTION = 8;

        /**
         * Type of menu displayed for Notifications
         */
        public static final int TYPE_NOTIFICATION = 16;

        /**
         * Type of menu displayed for Tag Actions
         */
        public static final int TYPE_TAG_ACTIONS = 64;

        // Normal, Speed Triage and FAB menus combined
        public static final int TYPE_ALL_MENU = TYPE_NORMAL
                | TYPE_SPEED_TRIAGE | TYPE_FAB;

        /**
         * Type of menu displayed for Notification summaries
         */
        public static final int TYPE_NOTIFICATION_SUMMARY = 32;

        /**
         * Type of menu displayed for Composing Boards
         */
        public static final int TYPE_COMPOSE = 128;

        /**
         * Every single-bit type from TYPE_NORMAL (1) up to TYPE_COMPOSE (128) in one mask:
         * 1|2|4|8|16|32|64|128 = 255. MenuProvider rejects a requested type with any bit outside
         * this mask, so a type above 128 would also need this value widened.
         */
        public static final int TYPE_ALL = 0xFF;

        /**
         * Constants only; never instantiated.
         */
        private Types() {

        }
    }

    /**
     * Types of actions that can be expressed
     */
    public static final class Actions {
        /**
         * Unlike Types, these codes are sequential ints rather than single bits, so they cannot be
         * OR-ed together. For example 1|2 gives 3, which is ACTION_MARK_AS_UNREAD and not delete
         * plus mark-as-read. Values 45 to 47 are not assigned in this list.
         */
        public static final int ACTION_DELETE = 1;
        public static final int ACTION_MARK_AS_READ = 2;
        public static final int ACTION_MARK_AS_UNREAD = 3;
        public static final int ACTION_ADD_PRIORITY = 4;
        public static final int ACTION_REMOVE_PRIORITY = 5;
        public static final int ACTION_FLAG = 6;
        public static final int ACTION_CLEAR_FLAG = 7;
        public static final int ACTION_FILE = 8;
        public static final int ACTION_REPLY = 9;
        public static final int ACTION_REPLY_ALL = 10;
        public static final int ACTION_FORWARD = 11;
        public static final int ACTION_VIEW_CONTACT = 12;
        public static final int ACTION_ADD_CONTACT = 13;
        public static final int ACTION_SEND = 14;
        public static final int ACTION_MUTE = 15;
        public static final int ACTION_ADD_STAR = 16;
        public static final int ACTION_REMOVE_STAR = 17;
        public static final int ACTION_REMOVE_FOLDER = 18;
        public static final int ACTION_ARCHIVE = 19;
        public static final int ACTION_REPORT_SPAM = 20;
        public static final int ACTION_MARK_NOT_SPAM = 21;
        public static final int ACTION_REPORT_PHISHING = 22;
        public static final int ACTION_DISCARD_DRAFTS = 23;
        public static final int ACTION_REFRESH = 24;
        public static final int ACTION_RESUME_DRAFT = 25;
        public static final int ACTION_COMPOSE = 26;
        public static final int ACTION_CHANGE_FOLDERS = 27;
        public static final int ACTION_MOVE_TO = 28;
        public static final int ACTION_MOVE_TO_INBOX = 29;
        public static final int ACTION_MANAGE_FOLDERS = 30;
        public static final int ACTION_SHOW_ORIGINAL = 31;
        public static final int ACTION_FOLDER_OPTIONS = 32;
        public static final int ACTION_SETTINGS = 33;
        public static final int ACTION_SEARCH = 34;
        public static final int ACTION_MARK_IMPORTANT = 35;
        public static final int ACTION_MARK_NOT_IMPORTANT = 36;
        public static final int ACTION_ADD_CC_LABEL = 37;
        public static final int ACTION_ADD_BCC_LABEL = 38;
        public static final int ACTION_REMOVE_BCC_LABEL = 39;
        public static final int ACTION_FEEDBACK = 40;
        public static final int ACTION_HELP_AND_INFO = 41;
        public static final int ACTION_SNOOZE = 42;
        public static final int ACTION_UNSNOOZE = 43;
        public static final int ACTION_ACCOUNT_VIEW = 44;
        public static final int ACTION_EDIT = 49;
        public static final int ACTION_VIEW = 50;
        public static final int ACTION_COMPOSE_TWEET = 51;
        public static final int ACTION_COMPOSE_TWITTER_DIRECT_MESSAGE = 52;
        public static final int ACTION_POST_FACEBOOK_STATUS = 53;
        public static final int ACTION_COMPOSE_FACEBOOK_MESSAGE = 54;
        public static final int ACTION_COMPOSE_FACEBOOK_MESSENGER_MESSAGE = 55;
        public static final int ACTION_VIEW_FACEBOOK_NOTIFICATION = 56;
        public static final int ACTION_PIN = 57;
        /**
         * Listed out of numeric order: 48 falls between ACTION_ACCOUNT_VIEW (44) and ACTION_EDIT
         * (49). A new action must not reuse it.
         */
        public static final int ACTION_PLACE_CALL = 48;

        public static final int ACTION_UNMUTE = 58;
        /**
         * Jumps from 58 to 64, leaving 59 to 63 unassigned. Any new code must avoid every value
         * already listed here.
         */
        public static final int ACTION_UNPIN = 64;


        /**
         * Constants only; never instantiated.
         */
        private Actions() {
        }
    }

    /**
     * Constants only; never instantiated.
     */
    private MenuContract() {
    }
}
