/*
 * Asks the sync adapter registered under MessageContract.AUTHORITY either to resolve recipients'
 * certificates or to validate one certificate, passing the instructions as sync extras keyed by
 * the constants below. requestSync first registers a CertificateSyncObserver under a random query
 * ID, puts that ID in the extras, then resolves the account's name and type by row ID and requests
 * the sync. The observer reports completion or error to the listener and unregisters itself.
 * hasCerts and getListOfMissingEmails work out which addresses already have certificates stored
 * locally.
 */
package com.garrobex.provider.utilities;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.garrobex.common.utils.LogUtils;
import com.garrobex.provider.AccountContract;
import com.garrobex.provider.CertificateContract;
import com.garrobex.provider.MessageContract;
import com.garrobex.provider.UnifiedCertificateContract;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This object provides methods for finding missing certificates.
 */
@SuppressWarnings("javadoc")
public final class CertificateUtilities {

    /**
     * Holds the addresses joined with ';' by createEmailBundle.
     */
    public static final String RESOLVE_RECIPIENTS_CERTIFICATES_EMAIL_LIST =
            "ResolveRecipientsCertificatesEmailList";

    public static final String RESOLVE_RECIPIENTS_CERTIFICATES = "ResolveRecipientsCertificates";

    /**
     * Holds the observer's query ID; the observer only reacts to notifications whose last path
     * segment equals it.
     */
    public static final String QUERY_ID = "QueryID";

    /**
     * Set to 1 to mark a validation request; the CRL flag is only added when requested.
     */
    public static final String VALIDATE_CERT = "validateCert";
    public static final String VALIDATE_CERT_CERTIFICATE = "validateCertCertificate";
    /**
     * Holds the chain joined with ';', and only when the chain is non-empty.
     */
    public static final String VALIDATE_CERT_CERTIFICATE_CHAIN = "validateCertCertificateChain";
    public static final String VALIDATE_CERT_CHECK_CRL = "validateCertCheckCRL";

    public interface CertificateSyncListener {
        public void onSyncComplete();
        public void onSyncError();
    }

    /**
     * One instance per requestSync call, registered on both the Sync and SyncError URIs; onChange
     * runs on the supplied handler.
     */
    private static class CertificateSyncObserver extends ContentObserver {

        private final String mQueryId;
        private ContentResolver mResolver;
        private final CertificateSyncListener mListener;

        private final static int SYNC_ID = 0;
        private final static int SYNC_ERROR_ID = 1;
        /**
         * URIs matching neither pattern fall through the switch in onChange and are ignored.
         */
        private final static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        static {
            URI_MATCHER.addURI("com.garrobex.cert.provider", "Sync/*", SYNC_ID);
            URI_MATCHER.addURI("com.garrobex.cert.provider", "SyncError/*", SYNC_ERROR_ID);
        }

        CertificateSyncObserver(CertificateSyncListener listener, Handler handler) {
            super(handler);
            mListener = listener;
            // A fresh random ID per request keeps concurrent requests from firing each other's
            // listeners.
            mQueryId = UUID.randomUUID().toString();
        }

        public void register(ContentResolver resolver) {
            mResolver = resolver;
            Uri uri = CertificateContract.SYNC_URI.buildUpon().appendPath(mQueryId).build();
            // notifyForDescendants is false, so only this exact URI, ending in the query ID, is
            // observed.
            resolver.registerContentObserver(uri, false, this);

            uri = CertificateContract.SYNC_ERROR_URI.buildUpon().appendPath(mQueryId).build();
            resolver.registerContentObserver(uri, false, this);
        }

        /**
         * A single unregister call removes both registrations because the same observer object was
         * registered twice; an IllegalStateException here is only logged.
         */
        private void unregister() {
            // Null until register has run, in which case there is nothing to remove.
            if (mResolver != null) {
                try {
                    mResolver.unregisterContentObserver(this);
                } catch (IllegalStateException e) {
                    LogUtils.w(LogUtils.TAG, "CCP unregister");
                }
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            switch (URI_MATCHER.match(uri)) {
                case SYNC_ID:
                    // Rechecks the ID, since the matcher accepts any last segment.
                    if (mQueryId.equals(uri.getLastPathSegment())) {
                        onSyncComplete();
                    }
                    break;
                case SYNC_ERROR_ID:
                    if (mQueryId.equals(uri.getLastPathSegment())) {
                        onSyncError();
                    }
                    break;
            }
        }

        /**
         * The finally block unregisters even if the listener throws, so an error in a listener
         * doesn't leave the observer registered.
         */
        private void onSyncComplete() {
            try {
                if (mListener != null) {
                    mListener.onSyncComplete();
                }
            } finally {
                unregister();
            }
        }

        private void onSyncError(){
            try {
                if (mListener != null) {
                    mListener.onSyncError();
                }
            } finally {
                unregister();
            }
         }
    }

    /**
     * Perform a Certificate Sync Request.
     * @param listOfEmails List of email addresses with missing certificates.
     * @param pim PIM account ID to perform sync on.
     * @param resolver A valid ContentResolver.
     * @param listener An implementation that implements CertificateSyncListener, can be null.
     * @param handler A valid handler.
     */
    public static void requestSync(Iterable<String> listOfEmails, final String pim,
            ContentResolver resolver, CertificateSyncListener listener, Handler handler) {
        // The listener may be null; the handler is passed straight to ContentObserver.
        if (listOfEmails == null || pim == null || resolver == null) {
            throw new NullPointerException();
        }

        // Registering before the sync is requested means a fast completion cannot fire before the
        // observer is listening.
        CertificateSyncObserver observer = new CertificateSyncObserver(listener, handler);
        observer.register(resolver);

        Bundle bundle = createEmailBundle(listOfEmails);
        bundle.putString(QUERY_ID, observer.mQueryId);
        Account acc = null;

        try (Cursor pimAccount = resolver.query(AccountContract.Account.CONTENT_URI, new String[] {
                "name",
                "type"
        }, BaseColumns._ID + "=?", new String[] {
                pim
        }, null)) {

            if ((pimAccount == null) || !pimAccount.moveToFirst()) {
                // No sync will be requested for an unknown account, so the observer is removed
                // before throwing.
                observer.unregister();
                throw new IllegalArgumentException("Invalid Account ID");
            }

            // Indexes 0 and 1 follow the projection order: name, then type.
            acc = new Account(pimAccount.getString(0), pimAccount.getString(1));

            ContentResolver.requestSync(acc, MessageContract.AUTHORITY, bundle);
        }

    }

    /**
     * Requests a sync that validates the given certificate for the account.
     * @param resolver A valid ContentResolver.
     * @param account PIM account ID to perform sync on.
     * @param certificate The certificate to validate.
     * @param certificateChain Optional certificate chain.
     * @param queryCRL True to also check the CRL.
     */
    public static void validateCert(ContentResolver resolver, String account,
            String certificate, ArrayList<String> certificateChain, boolean queryCRL) {

        // An empty account or certificate is rejected, while a null or empty chain is allowed.
        // Unlike requestSync, no observer is registered, so no result is reported to the caller.
        if (resolver == null || TextUtils.isEmpty(account) ||
                TextUtils.isEmpty(certificate)) {
            throw new IllegalArgumentException();
        }
        Bundle bundle = new Bundle();

        bundle.putInt(VALIDATE_CERT, 1);
        if (queryCRL) {
            bundle.putInt(VALIDATE_CERT_CHECK_CRL, 1);
        }
        bundle.putString(VALIDATE_CERT_CERTIFICATE, certificate);

        // For example, the chain ["A", "B"] is stored as "A;B".
        if (certificateChain != null && certificateChain.size() > 0) {
            bundle.putString(VALIDATE_CERT_CERTIFICATE_CHAIN,
                    TextUtils.join(";", certificateChain));
        }

        Account acc = null;

        try (Cursor pimAccount = resolver.query(AccountContract.Account.CONTENT_URI, new String[] {
                "name",
                "type"
        }, BaseColumns._ID + "=?", new String[] {
                account
        }, null)) {

            if (pimAccount == null || !pimAccount.moveToFirst()) {
                throw new IllegalArgumentException("Invalid Account ID");
            }

            acc = new Account(pimAccount.getString(0), pimAccount.getString(1));

            ContentResolver.requestSync(acc, MessageContract.AUTHORITY, bundle);

        }

    }

    private CertificateUtilities() {
    }

    /**
     * Check if there are certificates for the email address
     * @param resolver A valid ContentResolver
     * @param emailAddress The EmailAddress to check
     * @return True if there are certificates for the emailAddress otherwise false.
     */
    public static boolean hasCerts(ContentResolver resolver, String emailAddress) {
        if (resolver == null || emailAddress == null) {
            throw new NullPointerException();
        }
        boolean hasCerts = false;
        // Queries the unified view of the certificates table; only the row count is used, so only
        // _ID is projected.
        Uri uri = UnifiedCertificateContract.buildUnifiedUri(CertificateContract.Certificates.CONTENT_URI);
        String[] proj = new String[] {
                BaseColumns._ID
        };

        String selection = "email=?";
        String[] selectionArgs = new String[] {
                emailAddress
        };

        try (Cursor cursor = resolver.query(uri, proj, selection, selectionArgs, null)) {
            if (cursor != null) {
                hasCerts = cursor.getCount() > 0;
            } else {
                LogUtils.e(LogUtils.TAG, "Failed to query Certificate Content Provider");
            }
        }

        return hasCerts;
    }

    /**
     * A list of email address that do not have local certificates
     * @param emailAddresses The email addresses to check
     * @param cursor A cursor with an EMAIL column
     * @return Never returns null
     */
    public static ArrayList<String> getListOfMissingEmails(final List<String> emailAddresses,
            final Cursor cursor) {
        // Both arguments are required, and the result is a new list even when nothing is missing.
        if (emailAddresses == null ||  cursor == null) {
            throw new NullPointerException();
        }
        ArrayList<String> emailsInCursor =
                getColumnAsList(cursor, "email");
        ArrayList<String> list = new ArrayList<>(emailAddresses.size());

        for (String email : emailAddresses) {
            // Matching is exact and case-sensitive. For example, ["a@x", "b@x"] checked against
            // cursor emails ["b@x"] gives ["a@x"]. Input duplicates are kept, and the input order
            // is preserved.
            if (!emailsInCursor.contains(email)) {
                list.add(email);
            }
        }

        return list;
    }
    /**
     * Builds the same extras requestSync sends. For example, ["a@x", "b@x"] gives the flag 1 and
     * the list "a@x;b@x".
     */
    public static Bundle createEmailBundle(Iterable<String> listOfEmails) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESOLVE_RECIPIENTS_CERTIFICATES, 1);
        bundle.putString(RESOLVE_RECIPIENTS_CERTIFICATES_EMAIL_LIST,
                TextUtils.join(";", listOfEmails));
        return bundle;
    }

    /**
     * Returns an empty list if the column is absent. Otherwise it reads every row and leaves the
     * cursor at the position it started from.
     */
    private static ArrayList<String> getColumnAsList(final Cursor cursor, final String column) {
        final int cursorRowCount = cursor.getCount();
        final int columnIndex = cursor.getColumnIndex(column);
        final ArrayList<String> list = new ArrayList<>(cursorRowCount);

        if (columnIndex != -1) {
            final int startingPosition = cursor.getPosition();
            // Rewinding to before the first row makes the loop read every row, whatever the
            // caller's current position.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                list.add(cursor.getString(columnIndex));
            }
            // Restores the caller's position so that reading the column has no visible effect on
            // the cursor.
            cursor.moveToPosition(startingPosition);
        }

        return list;
    }
}
