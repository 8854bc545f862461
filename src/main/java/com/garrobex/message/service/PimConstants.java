/*
 * Holds shared string and int constants, grouped into nested interfaces by feature, so callers
 * write qualified names such as PimConstants.Email.FOLDER_MIMETYPE. No code runs here. Every field
 * is implicitly public static final and every initializer is a compile-time constant that Java
 * copies into each class reading it, so a changed value reaches those classes only after they are
 * recompiled. Most strings are account types, intent keys or content mime types, many built as a
 * base plus dotted segments. Some groups hold the same string under different names, kept in step
 * only by hand.
 */
package com.garrobex.message.service;

/**
 * Constants required for various pim applications
 */
public interface PimConstants {

    /**
     * Multiple accounts can share this fixed id
     */
    interface AccountTypes {

        /**
         * Account types here are compared as whole strings, so a match needs the exact text; a
         * longer value that merely begins with one of these, as BBM_ACCOUNT_TYPE_FULL does with
         * BBM_ACCOUNT_TYPE, is not equal to it.
         */
        String LOCAL_ACCOUNT_TYPE = "com.android.localphone";

        /**
         * IMAP_ACCOUNT_TYPE, POP3_ACCOUNT_TYPE and UNIFIED_EMAIL_ACCOUNT_TYPE share one dotted
         * prefix and differ only in their last segment, so a prefix test on that shared part
         * matches all three, while EAS_ACCOUNT_TYPE falls outside it.
         */
        String IMAP_ACCOUNT_TYPE = "com.garrobex.email.imap";

        String EAS_ACCOUNT_TYPE = "com.garrobex.eas";

        String GOOGLE_ACCOUNT_TYPE = "com.google";

        String POP3_ACCOUNT_TYPE = "com.garrobex.email.pop3";

        String UNIFIED_EMAIL_ACCOUNT_TYPE = "com.garrobex.email.unified";

        String SUBSCRIBED_CALENDAR_ACCOUNT_TYPE = "com.garrobex.subscribed_calendar";

        String CALDAV_ACCOUNT_TYPE = "com.garrobex.dav.caldav";

        /**
         * Contacts.ACCOUNT_TYPE is a prefix of both this value and CALDAV_ACCOUNT_TYPE but equals
         * neither, so an equality check against it matches no DAV account type while a startsWith
         * check matches both.
         */
        String CARDDAV_ACCOUNT_TYPE = "com.garrobex.dav.carddav";

        // Not a real account type; shares the call group mime type
        String CALLLOG_ACCOUNT_TYPE = "vnd.android.cursor.dir/vnd.blackberry.callGroup";

        String FACEBOOK_ACCOUNT_TYPE = "com.facebook.auth.login";

        String TWITTER_ACCOUNT_TYPE = "com.twitter.android.auth.login";

        String BBM_ACCOUNT_TYPE = "com.bbm";

        /**
         * Written as its own literal rather than BBM_ACCOUNT_TYPE plus ".account", so editing one
         * of the two leaves the other unchanged.
         */
        String BBM_ACCOUNT_TYPE_FULL = "com.bbm.account";

        /**
         * Holds the same string as TxtMessage.TXTMSG_CONVERSATION_MIME_TYPE, so a type check
         * against either constant also matches the other.
         */
        String TXTMSG_ACCOUNT_TYPE = "vnd.android-dir/mms-sms-conversation";

        String LINKEDIN_ACCOUNT_TYPE = "com.linkedin.android";

        String NOTIFICATION_ACCOUNT_TYPE = "com.garrobex.notification";

    }

    /**
     * Special account names
     */
    interface AccountNames {

        /**
         * String comparison is case sensitive, so an account named "phone" or "Phone" does not
         * equal this value.
         */
        String LOCAL_ACCOUNT_NAME = "PHONE";

        /**
         * Equal to AccountTypes.NOTIFICATION_ACCOUNT_TYPE followed by ".snooze", but spelled out
         * as a separate literal, so renaming the account type does not carry over to this name.
         */
        String SNOOZE_NOTIFICATION_ACCOUNT_NAME = "com.garrobex.notification.snooze";

    }

    /**
     * Special notification constants
     */
    interface Notification {
        /**
         * Read as ARGB, the alpha byte and all three colour bytes are 0xFF, giving fully opaque
         * white; as a signed Java int the value is -1 because the top bit is set.
         */
        int DEFAULT_LED_ARGB = 0xFFFFFFFF;
        /**
         * With 200 ms on and 800 ms off, one blink cycle lasts 1000 ms and the light is lit for
         * 20% of it.
         */
        int DEFAULT_LED_ON_TIME_MS = 200;
        int DEFAULT_LED_OFF_TIME_MS = 800;
        int DEFAULT_VIBRATE = 0x2;
        /**
         * With 250 ms on and 150 ms off, one vibration cycle lasts 400 ms, about 2.5 pulses per
         * second.
         */
        int DEFAULT_VIBRATE_ON_TIME_MS = 250;
        int DEFAULT_VIBRATE_OFF_TIME_MS = 150;
        /**
         * Kept as a String, so code that needs an android.net.Uri has to parse it, for example
         * with Uri.parse.
         */
        String NOTIFICATION_SOUND = "content://settings/system/notification_sound";
        String NOTIFICATION_EXPIRED_SNOOZE_MIMETYPE = "vnd.bb.notification/vnd.bb.notification-expired-snooze";

        /**
         * Extra that can be added to an intent that overrides the ringtone and points to alert to play.
         * (type Uri)
         */
        String EXTRA_CUSTOM_ALERT_URI = "com.garrobex.intent.extra.CUSTOM_ALERT_URI";
    }

    /**
     * Follows the Android content-type convention: the item prefix on CALL_MIME_TYPE marks a
     * single row, and the dir prefix on CALL_GROUP_MIME_TYPE marks a set of rows.
     */
    interface Calls {
        String CALL_MIME_TYPE = "vnd.android.cursor.item/calls";
        String CALL_GROUP_MIME_TYPE = "vnd.android.cursor.dir/vnd.blackberry.callGroup";
    }

    /**
     * BBM_OPEN_CONVERSATION has the form of an intent action name, not a mime type, so it matches
     * intent actions and never the item type beside it.
     */
    interface BBM {
        String BBM_ITEM_MIMETYPE = "vnd.android.cursor.item/vnd.bb.bbm-item";
        String BBM_OPEN_CONVERSATION = "bbm.com.intent.action.ACTION_OPEN_CONVERSATION";
    }

    /**
     * Mime type constants for attachments.
     */
    interface Attachments {

        /**
         * The generic binary type, used when content has no more specific mime type.
         */
        String OCTET_STREAM = "application/octet-stream";
        String ANDROID_ARCHIVE = "application/vnd.android.package-archive";
        String CSV = "text/csv";
        /**
         * MIME_MESSAGE names a whole internet email message, while MSG_MESSAGE is a different
         * string, so a check for attached messages that should cover both formats must test each
         * one.
         */
        String MIME_MESSAGE = "message/rfc822";

        String MSG_MESSAGE = "application/msg";
        /**
         * VCARD, X_VCARD and DIRECTORY are three distinct strings, so a check meant to cover
         * contact-card attachments matches all of them only by testing each value.
         */
        String VCARD = "text/vcard";
        String X_VCARD = "text/x-vcard";
        String DIRECTORY = "text/directory";

        // MS Formats for office
        String MS_OFFICE_GENERIC_MIME_TYPE = "application/vnd.ms-office";
        /**
         * The MIME standard treats type names case-insensitively, but these are stored in lower
         * case and String.equals is case sensitive, so a type arriving as "macroEnabled" matches
         * only through equalsIgnoreCase or after lowercasing.
         */
        String MS_WORD_DOCUMENT_MACRO_ENABLED = "application/vnd.ms-word.document.macroenabled.12";
        String MS_WORD_TEMPLATE_MACRO_ENABLED = "application/vnd.ms-word.template.macroenabled.12";
        String MS_EXCEL_ADDIN_MACRO_ENABLED = "application/vnd.ms-excel.addin.macroenabled.12";
        String MS_EXCEL_SHEET_BINARY_MACRO_ENABLED = "application/vnd.ms-excel.sheet.binary.macroenabled.12";
        String MS_EXCEL_SHEET_MACRO_ENABLED = "application/vnd.ms-excel.sheet.macroenabled.12";
        String MS_EXCEL_TEMPLATE_MACRO_ENABLED = "application/vnd.ms-excel.template.macroenabled.12";
        String MS_POWERPOINT_ADDIN_MACRO_ENABLED = "application/vnd.ms-powerpoint.addin.macroenabled.12";
        String MS_POWERPOINT_PRESENTATION_MACRO_ENABLED = "application/vnd.ms-powerpoint.presentation.macroenabled.12";
        String MS_POWERPOINT_SLIDESHOW_MACRO_ENABLED = "application/vnd.ms-powerpoint.slideshow.macroenabled.12";
        String MS_POWERPOINT_TEMPLATE_MACRO_ENABLED = "application/vnd.ms-powerpoint.template.macroenabled.12";
    }

    /**
     * List of error codes
     */
    interface ErrorCodes {
        /**
         * SUCCESS is 0 and each failure has its own positive value; callers compare by value, so a
         * new code needs an integer not already used here.
         */
        int SUCCESS = 0;
        int NETWORK_SYSTEM_ERROR = 1;
        int FOLDER_EXISTS_ERROR = 2;
    }

    /**
     * Mime type constants of the tasks.
     */
    interface Tasks {
        /**
         * The folder types for tasks, notes, contacts, calendar, text messages and email share the
         * same item prefix and the "-folder" ending and differ only in the segment between, so an
         * endsWith("-folder") test matches all six.
         */
        String FOLDER_MIMETYPE = "vnd.android.cursor.item/vnd.bb.tasks-folder";

    }

    /**
     * Mime type constants of the notes.
     */
    interface Notes {
        String FOLDER_MIMETYPE = "vnd.android.cursor.item/vnd.bb.notes-folder";

    }

    /**
     * Provides constants to the Contacts package.
     */
    interface Contacts {

        /**
         * Plain keys without a dotted prefix; a Bundle lookup finds a value only if it uses
         * exactly the same key string that was used to store it.
         */
        String ACCOUNT_TYPE = "com.garrobex.dav";

        String EXTRAS_ADDRESS_KEY = "address";

        String EXTRAS_ADDRESS_TYPE_KEY = "addressType";

        String EXTRAS_DISPLAY_NAME_KEY = "displayName";

        // The root of the pim-provider also contains folders
        String FOLDER_MIMETYPE = "vnd.android.cursor.item/vnd.bb.contacts-folder";

    }

    interface Calendar {

        /**
         * Holds the same string as AccountTypes.CALDAV_ACCOUNT_TYPE as a separate literal, so
         * changing one leaves the other alone and checks written against each would then disagree.
         */
        String ACCOUNT_TYPE = "com.garrobex.dav.caldav";

        // The root of the pim-provider contains folders
        String FOLDER_MIMETYPE = "vnd.android.cursor.item/vnd.bb.calendar-folder";

        // The event MIME type is used in Intent calls when creating new events.
        String EVENT_MIMETYPE = "vnd.android.cursor.dir/event";

        /**
         * text/calendar is the registered iCalendar type and application/ics is a second spelling
         * of it, so recognising calendar files means testing both.
         */
        String TEXT_CALENDAR_MIMETYPE = "text/calendar";

        String APPLICATION_ICS_MIMETYPE = "application/ics";

        /**
         * View Event Intent Event Colour Key
         * Content type : The colour of the event.
         */
        String VIEW_INTENT_KEY_EVENT_COLOUR = "com.garrobex.calendar.ui.viewevent.EVENT_COLOUR";

        /**
         * View Event Intent Is All Day Key
         * Content type : Whether the event is a full day, 1 = true 0 = false.
         */
        String VIEW_INTENT_KEY_IS_ALL_DAY = "com.garrobex.calendar.ui.viewevent.IS_ALL_DAY";

        /**
         * View Event Intent Location Key
         * Content type : The location of the event stored as a single string.
         */
        String VIEW_INTENT_KEY_LOCATION = "com.garrobex.calendar.ui.viewevent.LOCATION";

        /**
         * View Event Intent Title Key
         * Content type : The event title stored as a single string.
         */
        String VIEW_INTENT_KEY_TITLE = "com.garrobex.calendar.ui.viewevent.TITLE";

        /**
         * View Event Intent Availability Key
         * The user's availability within the event.
         */
        String VIEW_INTENT_KEY_AVAILABILITY = "com.garrobex.calendar.ui.viewevent.AVAILABILITY";

        /**
         * This class contains a set of extended properties that are used when editing calendar events through an account compose view.
         */
        interface ExtendedProperties {

            /**
             * Intent Extra used to convey the users response text.
             */
            String RESPONSE_TEXT = "com.garrobex.calendar.RESPONSE_TEXT";

            /**
             * A value of 1 or 0 indicating the user response should be sent to the organiser of the event.
             */
            String NOTIFY_ORGANISER = "com.garrobex.calendar.NOTIFY_ORGANISER";

        }

    }

    /**
     * TXTMSG_MIME_TYPE is a prefix of TXTMSG_CONVERSATION_MIME_TYPE, so startsWith on the first
     * matches both values while equals matches only one.
     */
    interface TxtMessage {
        String TXTMSG_MIME_TYPE = "vnd.android-dir/mms-sms";
        String TXTMSG_CONVERSATION_MIME_TYPE = "vnd.android-dir/mms-sms-conversation";
        String FOLDER_MIMETYPE = "vnd.android.cursor.item/vnd.bb.mms-folder";
    }

    /**
     * Both virtual types share the remote-search prefix and differ only in their final segment, so
     * they can be told apart only by comparing the full string.
     */
    interface RemoteSearch {

        // A virtual message that appears at the end of the list of messages
        // It indicates If the corresponding folder could be synced further
        String REMOTE_SEARCH_FETCH_MORE_MIMETYPE = "vnd.android.cursor.item/vnd.bb.remote-search-fetch-more";
        // A virtual message that appears next to the above one and, it allows you to launch the
        //remote search UI from there
        String REMOTE_SEARCH_LAUNCH_ITEM_MIMETYPE = "vnd.android.cursor.item/vnd.bb.remote-search-launch-item";
    }

    interface Email {
        /**
         * A fully qualified class name stored as a String, so the compiler does not check it;
         * moving or renaming that class leaves this value stale until it is edited by hand.
         */
        String MESSAGING_SERVICE_CLASS_NAME = "com.garrobex.email.service.EmailMessagingServiceInternal";

        // Account related mime types
        String ACCOUNTS_MIMETYPE = "vnd.android.cursor.dir/vnd.bb.email-account";
        /**
         * Each pair in this group differs only in dir versus item and in plural versus singular,
         * following the Android convention that a dir type describes a set of rows and an item
         * type a single row.
         */
        String ACCOUNT_MIMETYPE = "vnd.android.cursor.item/vnd.bb.email-account";

        // HostAuth related mime types
        String HOSTAUTHS_MIMETYPE = "vnd.android.cursor.dir/vnd.bb.email-hostauth";
        String HOSTAUTH_MIMETYPE = "vnd.android.cursor.item/vnd.bb.email-hostauth";

        // Folder related mime types
        String FOLDERS_MIMETYPE = "vnd.android.cursor.dir/vnd.bb.email-folder";
        String FOLDER_MIMETYPE = "vnd.android.cursor.item/vnd.bb.email-folder";

        // Message related mime types
        String CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.bb.email-conversation";
        String MESSAGES_MIMETYPE = "vnd.android.cursor.dir/vnd.bb.email-message";

        // Message related mime types
        String MESSAGE_MIMETYPE = "vnd.android.cursor.item/vnd.bb.email-message";

        // Attachments related mime types
        String MESSAGE_ATTACHMENTS_MIMETYPE = "vnd.android.cursor.dir/vnd.bb.email-attachment";
        String MESSAGE_ATTACHMENT_MIMETYPE = "vnd.android.cursor.item/vnd.bb.email-attachment";

        // Body related mime types
        String MESSAGE_BODIES_MIMETYPE = "vnd.android.cursor.dir/vnd.bb.email-body";
        String MESSAGE_BODY_MIMETYPE = "vnd.android.cursor.item/vnd.bb.email-body";

        // Meeting Message
        String MEETING_MESSAGE_MIMETYPE = "vnd.android.cursor.item/vnd.bb.meeting-message";

        /**
         * The same kind of content has two spellings, with and without the "x-" prefix, so a check
         * has to test both.
         */
        String WATCH_HTML_MIMETYPE = "text/watch-html";
        String X_WATCH_HTML_MIMETYPE = "text/x-watch-html";
    }

    /**
     * Mime types here are layered: BASE_MIMETYPE_ITEM plus ".notification" gives
     * NOTIFICIATION_MIMETYPE_ITEM, that plus ".tray_notification" gives the tray type, an app
     * segment follows, and CONVERSATION_MIMETYPE_SUFFIX closes the conversation form. Every value
     * is still written out as a literal.
     */
    interface Social {
        // Mime type of the conversation items
        String BASE_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis";

        // For conversations of the base items
        String CONVERSATION_MIMETYPE_SUFFIX = ".conversation";

        /**
         * Because the tray type and every per-app notification type begin with this string,
         * startsWith(NOTIFICIATION_MIMETYPE_ITEM) matches all of them, while equals matches only
         * this generic type.
         */
        String NOTIFICIATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification";
        String NOTIFICIATION_TRAY_NOTIFICATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification";
        /**
         * The two extra keys below are built from this value, so changing it renames both. With
         * the current value NOTIFICATION_TRIGGER is
         * "com.garrobex.bbsis.notification.NOTIFICATION_TRIGGER".
         */
        String NOTIFICATION_BASE_ACTION = "com.garrobex.bbsis.notification";
        /**
         * Flag used together with NOTIFICATION_TRIGGER.
         */
        String NOTIFICATION_DO_NOT_ASK = NOTIFICATION_BASE_ACTION + ".NOTIFICATION_DO_NOT_ASK";

        /**
         * Boolean flag identifying if a notification should be generated for the message.
         */
        String NOTIFICATION_TRIGGER = NOTIFICATION_BASE_ACTION + ".NOTIFICATION_TRIGGER";

        /**
         * Equals BASE_MIMETYPE_ITEM plus ".facebook"; FACEBOOK_LOGIN_MESSAGE plus
         * CONVERSATION_MIMETYPE_SUFFIX gives FACEBOOK_LOGIN_CONVERSATION exactly.
         */
        String FACEBOOK_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.facebook";
        String FACEBOOK_LOGIN_MESSAGE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.facebook.login";
        String FACEBOOK_LOGIN_CONVERSATION = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.facebook.login.conversation";
        /**
         * The four notification types for an app follow one pattern. NOTIFICIATION_MIMETYPE_ITEM
         * plus ".facebook" gives this value, and adding ".conversation" gives the CONV form.
         * NOTIFICIATION_TRAY_NOTIFICATION_MIMETYPE plus ".facebook" gives the tray form, and
         * adding ".conversation" gives the tray CONV form.
         */
        String FACEBOOK_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook";
        String FACEBOOK_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook.conversation";
        String FACEBOOK_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.facebook";
        String FACEBOOK_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.facebook.conversation";

        /**
         * Equals BASE_MIMETYPE_ITEM plus ".twitter", and each item type below adds one more
         * segment, such as ".status" or ".direct_message".
         */
        String TWITTER_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter";
        String TWITTER_STATUS_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.status";
        String TWITTER_FAVORITED_MENTION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.favorited_mention";
        String TWITTER_RETWEETED_MENTION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.retweeted_mention";
        String TWITTER_FOLLOWED_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.followed";
        String TWITTER_FAVORITED_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.favorited";
        String TWITTER_RETWEETED_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.retweeted";
        String TWITTER_MENTIONED_TAGGED_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.mentioned_tagged";
        String TWITTER_QUOTED_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.quoted";
        /**
         * The constant says REPLIED_TO but its string ends in ".replied"; its conversation form is
         * built from the string, not from the constant name.
         */
        String TWITTER_REPLIED_TO_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.replied";
        String TWITTER_MEDIA_TAGGED_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.media_tagged";
        String TWITTER_DIRECT_MESSAGE_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.direct_message";
        String TWITTER_FOLDER_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.folder";
        String TWITTER_ADDED_TO_LIST_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.added_to_list";
        String TWITTER_MENTIONED_ACTIVITY_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.mentioned_activity";
        /**
         * Adding CONVERSATION_MIMETYPE_SUFFIX to this value gives TWITTER_LOGIN_CONVERSATION
         * exactly.
         */
        String TWITTER_LOGIN_MESSAGE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.login";
        String TWITTER_LOGIN_CONVERSATION = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.login.conversation";

        /**
         * Equals NOTIFICIATION_TRAY_NOTIFICATION_MIMETYPE plus ".twitter", in the same shape as
         * the tray types of the other apps.
         */
        String TWITTER_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.twitter";

        // Twitter conversations
        String TWITTER_STATUS_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.status.conversation";
        /**
         * Each conversation type in this run equals the matching item type above plus
         * CONVERSATION_MIMETYPE_SUFFIX; for example TWITTER_FOLLOWED_MIMETYPE plus ".conversation"
         * gives TWITTER_FOLLOWED_CONVERSATION_MIMETYPE. They are separate literals, so changing an
         * item type needs the same change here.
         */
        String TWITTER_FAVORITED_MENTION_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.favorited_mention.conversation";
        String TWITTER_RETWEETED_MENTION_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.retweeted_mention.conversation";
        String TWITTER_FOLLOWED_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.followed.conversation";
        String TWITTER_FAVORITED_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.favorited.conversation";
        String TWITTER_RETWEETED_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.retweeted.conversation";
        String TWITTER_MENTIONED_TAGGED_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.mentioned_tagged.conversation";
        String TWITTER_QUOTED_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.quoted.conversation";
        String TWITTER_REPLIED_TO_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.replied.conversation";
        String TWITTER_MEDIA_TAGGED_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.media_tagged.conversation";
        String TWITTER_DIRECT_MESSAGE_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.direct_message.conversation";
        String TWITTER_FOLDER_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.folder.conversation";
        String TWITTER_ADDED_TO_LIST_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.added_to_list.conversation";
        String TWITTER_MENTIONED_ACTIVITY_CONVERSATION_MIMETYPE = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.mentioned_activity.conversation";

        /**
         * Unlike its neighbours, this value has no mime-type prefix, so it never equals any of the
         * Twitter mime types.
         */
        String TWITTER_LOGIN = "twitter_login";

        /**
         * The KIK block sets the four-constant pattern that each app below repeats: notification,
         * conversation notification, tray, and conversation tray, differing only in the app
         * segment.
         */
        String KIK_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.kik";
        String KIK_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.kik.conversation";
        String KIK_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.kik";
        String KIK_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.kik.conversation";

        String LINKEDIN_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.linkedin";
        String LINKEDIN_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.linkedin.conversation";
        String LINKEDIN_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.linkedin";
        String LINKEDIN_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.linkedin.conversation";

        String WECHAT_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.wechat";
        String WECHAT_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.wechat.conversation";
        String WECHAT_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.wechat";
        String WECHAT_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.wechat.conversation";

        String HANGOUTS_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.hangouts";
        String HANGOUTS_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.hangouts.conversation";
        String HANGOUTS_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.hangouts";
        String HANGOUTS_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.hangouts.conversation";

        String TELEGRAM_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.telegram";
        String TELEGRAM_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.telegram.conversation";
        String TELEGRAM_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.telegram";
        String TELEGRAM_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.telegram.conversation";

        /**
         * Adding an app block means writing all four literals in this shape; only then does a
         * prefix or suffix test built on the shared bases treat the new app like the others.
         */
        String PINTEREST_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.pinterest";
        String PINTEREST_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.pinterest.conversation";
        String PINTEREST_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.pinterest";
        String PINTEREST_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.pinterest.conversation";

        String INSTAGRAM_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.instagram";
        String INSTAGRAM_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.instagram.conversation";
        String INSTAGRAM_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.instagram";
        String INSTAGRAM_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.instagram.conversation";

        String SLACK_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.slack";
        String SLACK_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.slack.conversation";
        String SLACK_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.slack";
        String SLACK_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.slack.conversation";

        String SKYPE_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.skype";
        String SKYPE_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.skype.conversation";
        String SKYPE_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.skype";
        String SKYPE_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.skype.conversation";

        /**
         * The "line" segment is just the app name, so NOTIFICIATION_MIMETYPE_ITEM plus ".line"
         * gives this value, just as for the other apps.
         */
        String LINE_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.line";
        String LINE_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.line.conversation";
        String LINE_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.line";
        String LINE_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.line.conversation";

        String SNAPCHAT_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.snapchat";
        String SNAPCHAT_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.snapchat.conversation";
        String SNAPCHAT_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.snapchat";
        String SNAPCHAT_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.snapchat.conversation";

        String MESSENGER_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.messenger";
        String MESSENGER_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.messenger.conversation";
        String MESSENGER_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.messenger";
        String MESSENGER_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.messenger.conversation";

        String VIBER_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.viber";
        String VIBER_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.viber.conversation";
        String VIBER_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.viber";
        String VIBER_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.viber.conversation";

        /**
         * The last block in Social; the CONV_TRAY value here is
         * NOTIFICIATION_TRAY_NOTIFICATION_MIMETYPE plus ".whatsapp" plus
         * CONVERSATION_MIMETYPE_SUFFIX.
         */
        String WHATSAPP_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.whatsapp";
        String WHATSAPP_CONV_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.whatsapp.conversation";
        String WHATSAPP_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.whatsapp";
        String WHATSAPP_CONV_TRAY_NOTIFICATION_MIMETYPE_ITEM = "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.tray_notification.whatsapp.conversation";
    }
}
