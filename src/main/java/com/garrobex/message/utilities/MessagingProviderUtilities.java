package com.garrobex.message.utilities;

import android.content.ContentUris;
import android.net.Uri;

/**
 * This class contains utility methods for Message Provider
 */
public final class MessagingProviderUtilities {

    public static final int ID_PROJECTION_COLUMN = 0;
    public static final String[] ID_PROJECTION = {
            "_id"
    };

    private MessagingProviderUtilities() {
    }

    /**
     * Creates a Uri from the base Uri passed as parameter and the id passed as parameter.
     *
     * @param uriBase The base Uri
     * @param id The id appended to the base Uri
     * @param callerIsSyncAdapter Flag used to differentiate query from user and SyncAdapter
     */
    public static Uri buildUri(final Uri uriBase, final long id,
            final boolean callerIsSyncAdapter) {
        // For example, base ".../message", id 7 and true give
        // ".../message/7?caller_is_syncadapter=true".
        return ContentUris.appendId(
                uriBase.buildUpon(), id)
                .appendQueryParameter("caller_is_syncadapter",
                        callerIsSyncAdapter ? "true" : "false")
                .build();
    }

    /**
     * Append the caller_is_syncadapter query parameter to a Uri.
     * Unlike buildUri, no id is appended to the Uri.
     *
     * @param uriBase The base Uri
     * @param callerIsSyncAdapter Flag used to differentiate query from user and SyncAdapter
     */
    public static Uri appendSamQueryParameter(final Uri uriBase, final boolean callerIsSyncAdapter) {
        // buildUpon keeps the query parameters the base Uri already has; this one is added after
        // them.
        return uriBase.buildUpon().appendQueryParameter(
                "caller_is_syncadapter",
                callerIsSyncAdapter ? "true" : "false").build();
    }
}
