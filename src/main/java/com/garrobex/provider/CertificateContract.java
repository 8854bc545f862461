package com.garrobex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Constants only; the private constructor stops instantiation.
 */
public final class CertificateContract {

    /**
     * Prevent instantiation.
     */
    private CertificateContract() {}

    public static final String AUTHORITY = "com.garrobex.cert.provider";
    /**
     * A separate authority; no URI in this class is built from it.
     */
    public static final String NOTIFY_AUTHORITY = "com.garrobex.cert.notifier";
    public static final String INTENT_CATEGORY = "com.garrobex.intent.category.CERTIFICATE_DETAILS";

    public interface Certificates extends BaseColumns {
        /**
         * Code that stores an origin as an integer should use getValue(), which is fixed per
         * constant, rather than ordinal(), which moves if constants are reordered. For example,
         * EXCHANGE has ordinal 1 but value 2. Values start at 1, so 0 names no origin.
         */
        public static enum Origin {
            FILE(1),
            EXCHANGE(2),
            LDAP(3);

            private final int mValue;

            Origin(int value) {
                mValue = value;
            }

            /**
             * Returns the fixed number, for example 3 for LDAP. The enum offers no lookup from a
             * number back to a constant.
             */
            public int getValue() {
                return mValue;
            }
        }

        /**
         * The table name for Certificates
         */
        public static final String TABLE_NAME = "Certificates";

        /**
         * Contents URI for the Certificates table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * The comment for this certificate
         * <P>Type: TEXT</P>
         */
        public static final String DESCRIPTION = "description";

        /**
         * The "default" flag for this certificate
         * <P>Type: INTEGER (one if set, zero otherwise)</P>
         */
        public static final String DEFAULT = "default2";

        /**
         * A blob containing the certificate
         * <P>Type: BLOB</P>
         */
        public static final String CERTIFICATE = "certificate";

        /**
         * The email address associated with this certificate
         * <P>Type: TEXT</P>
         */
        public static final String EMAIL = "email";

        /**
         * The certificate's issuer and serial number
         * <P>Type: BLOB</P>
         */
        public static final String ISSUER_AND_SERIAL_NUMBER = "issuer_and_serial_number";

        /**
         * The public key
         * <P>Type: TEXT (integer)</P>
         */
        public static final String SUBJECT_KEY = "subject_key";

        /**
         * An MD5 hash of the certificate
         * <P>Type: BLOB</P>
         */
        public static final String MD5 = "md5";

        /**
         * The SHA1 hash of the certificate
         * <P>Type: BLOB</P>
         */
        public static final String SHA1 = "sha1";

        /**
         * The SHA256 hash of the certificate
         * <P>Type: BLOB</P>
         */
        public static final String SHA256 = "sha256";

        /**
         * The date the certificate was issued
         * <P>Type: INTEGER</P>
         */
        public static final String ISSUED_DATE = "issued_date";

        /**
         * The date the certificate expires
         * <P>Type: INTEGER</P>
         */
        public static final String EXPIRY_DATE = "expiry_date";

        /**
         * The origin of the certificate
         * <P>Type: INTEGER </P>
         */
        public static final String ORIGIN = "origin";

        /**
         * The timestamp of the insertion/update into/of the table
         * <P>Type: INTEGER</P>
         */
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * Rows here tie an email address to a certificate through CERT_ID, which holds a Certificates
     * row id. CERT_STATUS and RESPONSE_STATUS are plain integers, and this class defines no codes
     * for them.
     */
    public interface Status extends BaseColumns {
        /**
         * The table name for Status
         */
        public static final String TABLE_NAME = "Status";

        /**
         * Contents URI for the Status table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        /**
         * The email address associated with this status.
         */
        public static final String EMAIL = "email";

        /**
         * The ID of the certificate for this status
         * <P>Type: INTEGER</P>
         */
        public static final String CERT_ID = "cert_id";

        /**
         * The encryption status of this certificate
         * <P>Type: INTEGER</P>
         */
        public static final String CERT_STATUS = "cert_status";

        /**
         * The timestamp of when the status was last requested
         * <P>Type: INTEGER</P>
         */
        public static final String TIMESTAMP = "timestamp";

        /**
         * The last response status for a request
         * <P>Type: INTEGER</P>
         */
        public static final String RESPONSE_STATUS = "response_status";
    }

    public interface Import {
        /**
         * The table name for Import
         */
        public static final String NAME = "Import";

        /**
         * Contents URI for the Import table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);

        /**
         * The email address associated with this certificate
         * <P>Type: TEXT</P>
         */
        public static final String EMAIL = "email";

        /**
         * A Blob containing the certificate
         * <P>Type: BLOB</P>
         */
        public static final String CERTIFICATE = "certificate";

        /**
         * The encryption status of this certificate
         * <P>Type: INTEGER</P>
         */
        public static final String CERT_STATUS = "cert_status";

        /**
         * The origin of the certificate
         * <P>Type: INTEGER</P>
         */
        public static final String ORIGIN = "origin";

        /**
         * The last response status for a request
         * <P>Type: INTEGER</P>
         */
        public static final String RESPONSE_STATUS = "response_status";
    }

    /**
     * The table name for most recent SYNC timestamp
     */
    public static final String SYNC = "Sync";

    /**
     * The table name for most recent SYNC_ERROR timestamp
     */
    public static final String SYNC_ERROR = "SyncError";

    /**
     * The SYNC URI used to get the timestamp since last SYNC
     */
    public static final Uri SYNC_URI = Uri.parse("content://" + AUTHORITY + "/" + SYNC);

    /**
     * The SYNC_ERROR URI used to get the timestamp of last SYNC error
     */
    public static final Uri SYNC_ERROR_URI = Uri.parse("content://" + AUTHORITY + "/" + SYNC_ERROR);

    /**
     * Contents URI for the provider
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
}
