package com.garrobex.account.setup;

/**
 * Account Setup Constants.
 */

public interface AccountSetupConstants {

    /**
     * Constants for the account input fields contained in the Intent.
     */
    String ACCOUNT_TYPE = "ACCOUNT_TYPE";
    /**
     * The string values are the keys the Intent extras are stored under. The Java names can be
     * renamed freely, but changing a value breaks any sender still using the old key.
     */
    String ACCOUNT_NAME = "ACCOUNT_NAME";
    String EXTRA_CREATE_ACCOUNT_SERVER_TYPE = "SERVER_TYPE";
    String EXTRA_CREATE_ACCOUNT_HOST = "HOST";
    String EXTRA_CREATE_ACCOUNT_PASSWORD = "PASSWORD";
    String EXTRA_CREATE_ACCOUNT_USERNAME = "USERNAME";
    String EXTRA_CREATE_ACCOUNT_EMAIL = "EMAIL";
    String EXTRA_CREATE_ACCOUNT_DESC = "DESC";
    String EXTRA_CREATE_ACCOUNT_SENDER = "SENDER";
    String EXTRA_CREATE_ACCOUNT_SECURITY_TYPE = "SECURITY_TYPE";
    String EXTRA_CREATE_ACCOUNT_LOGIN_CERFICATE_ALIAS = "LOGIN_CERFICATE_ALIAS";
    String EXTRA_CREATE_ACCOUNT_PORT = "PORT";
    String EXTRA_CREATE_ACCOUNT_OUTGOING_HOST = "OUTGOING_HOST";
    String EXTRA_CREATE_ACCOUNT_OUTGOING_PASSWORD = "OUTGOING_PASSWORD";
    String EXTRA_CREATE_ACCOUNT_OUTGOING_USERNAME = "OUTGOING_USERNAME";
    String EXTRA_CREATE_ACCOUNT_OUTGOING_SECURITY_TYPE = "OUTGOING_SECURITY_TYPE";
    String EXTRA_CREATE_ACCOUNT_OUTGOING_PORT = "OUTGOING_PORT";
    String EXTRA_CREATE_ACCOUNT_OUTGOING_AUTH_REQUIRED = "OUTGOING_AUTH_REQUIRED";
    String EXTRA_CREATE_ACCOUNT_SYNC_BODY_ROAMING = "SYNC_BODY_ROAMING";
    String EXTRA_CREATE_ACCOUNT_POP_DELETE_POLICY = "POP_DELETE_POLICY";
    String EXTRA_CREATE_ACCOUNT_DEVICE_ID = "DEVICE_ID";
    String EXTRA_CREATE_ACCOUNT_IMAP_PATH_PREFIX = "IMAP_PATH_PREFIX";
    String EXTRA_CREATE_ACCOUNT_CALENDAR_SYNC_WINDOW = "CALENDAR_SYNC_WINDOW";

    /**
     * These managed-policy fields have matching RESTRICTION_KEY_* entries in AccountRestrictions,
     * but the two sets use different key strings.
     */
    String EXTRA_CREATE_ACCOUNT_EMAIL_DOMAINS_ALLOWED = "EMAIL_DOMAINS_ALLOWED";
    String EXTRA_CREATE_ACCOUNT_EMAIL_DOMAINS_RESTRICTED = "EMAIL_DOMAINS_RESTRICTED";
    String EXTRA_CREATE_ACCOUNT_EMAIL_MAX_ATTACHMENT_SIZE = "EMAIL_MAX_ATTACHMENT_SIZE";
    String EXTRA_CREATER_ACCOUNT_DEFAULT_EMAIL_SIGNATURE = "DEFAULT_EMAIL_SIGNATURE";
    String EXTRA_CREATE_ACCOUNT_EMAIL_SIGNATURE_MANAGED = "EMAIL_SIGNATURE_MANAGED";
    String EXTRA_CREATE_ACCOUNT_EMAIL_MAX_BODY_ROAMING = "EMAIL_MAX_BODY_ROAMING";
    String EXTRA_CREATE_ACCOUNT_EMAIL_MAX_BODY_WIFI = "EMAIL_MAX_BODY_WIFI";
    String EXTRA_CREATE_ACCOUNT_EMAIL_MAX_BODY_CELLULAR = "EMAIL_MAX_BODY_CELLULAR";

    /**
     * Constants for the sync input fields contained in the Intent.
     */
    String EXTRA_CREATE_ACCOUNT_SYNC_EMAIL = "SYNC_EMAIL";
    /**
     * Sync options travel in the same Intent as the account fields, so their key strings must not
     * collide with any key above.
     */
    String EXTRA_CREATE_ACCOUNT_SYNC_COUNT = "SYNC_COUNT";
    String EXTRA_CREATE_ACCOUNT_SYNC_WINDOW = "SYNC_WINDOW";
    String EXTRA_CREATE_ACCOUNT_SYNC_NOTIFY = "SYNC_NOTIFY";
    String EXTRA_CREATE_ACCOUNT_DOWNLOAD_IMAGES = "DOWNLOAD_IMAGES";
    String EXTRA_CREATE_ACCOUNT_SYNC_CONTACTS = "SYNC_CONTACTS";
    String EXTRA_CREATE_ACCOUNT_SYNC_FREQUENCY = "SYNC_FREQUENCY";
    String EXTRA_CREATE_ACCOUNT_SYNC_CALENDAR = "SYNC_CALENDAR";
    String EXTRA_CREATE_ACCOUNT_SYNC_TASKS = "SYNC_TASKS";
    String EXTRA_CREATE_ACCOUNT_SYNC_NOTES = "SYNC_NOTES";
    String EXTRA_CREATE_ACCOUNT_ATTACHMENT_PRELOAD = "ATTACHMENT_PRELOAD";

    /**
     * Allowed result values for account setup.
     */
    int ACCOUNT_SETUP_COMPLETED = 0; // Successful operation
    int ACCOUNT_SETUP_ERROR_CHECKING_ACCOUNT_SETTINGS = 1; // Passed in fields failed to match server
    int ACCOUNT_SETUP_ERROR_SECURITY_POLICIES_REQUIRED = 2; // Required security policies are not currently set.
    /**
     * Failure codes start at 48, leaving a gap after the low codes 0 to 2. Every code must stay
     * distinct, because callers tell outcomes apart by the number alone.
     */
    int ACCOUNT_SETUP_FAILED = 48; // general setup failure
    int ACCOUNT_SETUP_FAILED_PERMISSION_DENIED = 49; // caller lacks the required permissions
    int ACCOUNT_SETUP_FAILED_INVALID_ARGUMENTS = 50; // caller provided invalid or missing mandatory values
    int ACCOUNT_SETUP_FAILED_ACCOUNT_EXISTS = 51; // one of the requested accounts already exists
    int ACCOUNT_SETUP_FAILED_UNSUPPORTED = 52; // creation is not supported
    int ACCOUNT_SETUP_FAILED_REGISTRATION = 53; // registration failed
    int ACCOUNT_SETUP_FAILED_CANCELED = 54; // account creation was cancelled
    int ACCOUNT_SETUP_FAILED_NETWORK = 55; // a network error occurred
    int ACCOUNT_SETUP_FAILED_AUTHENTICATION = 56; // authentication failed
    /**
     * This is an extra key, not a result code, so it takes no number from the result range.
     */
    String ACCOUNT_SETUP_RET_ACCOUNT_ID = "ACCOUNT_SETUP_RET_ACCOUNT_ID";
    /**
     * This continues the failure numbering after 56. Any new code needs a value not already listed
     * here.
     */
    int ACCOUNT_UPDATE_FAILED_ACCOUNT_DOES_NOT_EXIST = 57; // account can not be updated it does not exist

    /**
     * Extra fields used in account setup Intent.
     */
    String EXTRA_CREATE_ACCOUNT_OUTGOING = "OUTGOING";
    /**
     * OUTGOING and INCOMING are separate keys from the flat HOST, PORT and OUTGOING_* fields. Both
     * styles coexist in this interface.
     */
    String EXTRA_CREATE_ACCOUNT_INCOMING = "INCOMING";
    String ACCOUNT_VALUE_PARCEL = "ACCOUNT_VALUE_PARCEL";
    String ACCOUNT_ID_INTERNAL = "ACCOUNT_ID_INTERNAL";
    /**
     * Unlike the other keys, this value is lower case. Bundle keys are case-sensitive, so it must
     * be used exactly as written.
     */
    String DARK_THEME = "dark_theme_settings";

    /**
     * Specifies the valid security type for an account setup request.
     */
    public interface SecurityType {

        //no security.
        int SECURITY_TYPE_NONE = 0;

        //SSL.
        int SECURITY_TYPE_SSL = 1;

        //STARTTLS.
        int SECURITY_TYPE_STARTTLS = 2;
        //SSL, trusting all certificates.
        int SECURITY_TYPE_SSL_TRUST_ALL = 9;

        //STARTTLS, trusting all certificates.
        int SECURITY_TYPE_STARTTLS_TRUST_ALL = 10;

        //Flags the security types are combined from.
        int FLAG_NONE = 0;
        /**
         * Combined types are bitwise ORs of these flags. For example, SSL_TRUST_ALL is 1 | 8 = 9
         * and STARTTLS_TRUST_ALL is 2 | 8 = 10. To test a type, mask it with a flag, e.g. (type &
         * FLAG_TRUST_ALL) != 0, rather than comparing it to a single value.
         */
        int FLAG_SSL = 1;
        int FLAG_TLS = 2;
        int FLAG_TRUST_ALL = 8;
    }

    /**
     * Every restriction key shares one common prefix followed by the field name. Keys are matched
     * as exact strings, so the prefix and the field part must both stay unchanged.
     */
    public interface AccountRestrictions {

        /**
         * Name of the host name or IP address of the account server
         */
        String RESTRICTION_KEY_HOST = "com.garrobex.pim.accounts-host";

        /**
         * Port number for the server
         */
        String RESTRICTION_KEY_PORT = "com.garrobex.pim.accounts-port";

        /**
         * Name of the user on the server
         */
        String RESTRICTION_KEY_USERNAME = "com.garrobex.pim.accounts-username";

        /**
         * Password for the account on the server
         */
        String RESTRICTION_KEY_PASSWORD = "com.garrobex.pim.accounts-password";

         /**
         * Type of server being setup
         */
        String RESTRICTION_KEY_SERVER_TYPE = "com.garrobex.pim.accounts-server_type";

        /**
         * Security to be applied on a connection to the server
         */
        String RESTRICTION_KEY_SECURITY_TYPE = "com.garrobex.pim.accounts-security_type";


        /**
         * Address of the user
         */
        String RESTRICTION_KEY_EMAIL_ADDRESS = "com.garrobex.pim.accounts-emailAddress";

        /**
         * Identifier for the device account belongs to
         */
        String RESTRICTION_KEY_DEVICE_IDENTIFIER = "com.garrobex.pim.accounts-device_identifier";

        /**
         * Email domains that are permitted on this server (if managed policy)
         */
        String RESTRICTION_KEY_EMAIL_DOMAINS_ALLOWED = "com.garrobex.pim.accounts-email_domains_allowed";

        /**
         * Email domains that are not permitted on this server (if managed policy)
         */
        String RESTRICTION_KEY_EMAIL_DOMAINS_RESTRICTED = "com.garrobex.pim.accounts-email_domains_restricted";

        /**
         * Maximum attachment size as policy.
         */
        String RESTRICTION_KEY_EMAIL_MAX_ATTACHMENT_SIZE = "com.garrobex.pim.accounts-email_max_attachment_size";

        /**
         * Maximum body size when connected via cellular data
         */
        String RESTRICTION_KEY_EMAIL_MAX_BODY_CELLULAR = "com.garrobex.pim.accounts-email_max_body_cellular";

        /**
         * Maximum body size when connected via roaming data
         */
        String RESTRICTION_KEY_EMAIL_MAX_BODY_ROAMING = "com.garrobex.pim.accounts-email_max_body_roaming";

        /**
         * Maximum body size when connected via WiFi
         */
        String RESTRICTION_KEY_EMAIL_MAX_BODY_WIFI = "com.garrobex.pim.accounts-email_max_body_wifi";

        /**
         * Default email signature as managed policy
         */
        String RESTRICTION_KEY_EMAIL_SIGNATURE_DEFAULT = "com.garrobex.pim.accounts-email_signature_default";

        /**
         * Alias to use when using certificate as part of authentication
         */
        String RESTRICTION_KEY_LOGIN_CERTIFICATE_ALIAS = "com.garrobex.pim.accounts-login_certificate_alias";

     }

    /**
     * Defines allowed pop delete policies
     */
    public interface DeletePolicy {
        /**
         * These values are not consecutive and 1 is not defined. Validate a policy against these
         * constants, not against a numeric range or as a boolean.
         */
        int NEVER_DELETE_FROM_SERVER = 0;
        int DELETE_FROM_SERVER = 2;
    }
}
