package com.garrobex.note.provider;

import android.net.Uri;

/**
 * Constants for the note property values.
 */
public final class NotePropertyContract {

    /**
     * Constants only. The URI is NoteContract.CONTENT_URI with a trailing "property" path segment.
     */
    private NotePropertyContract() {
    }

    /**
     * The content:// style URL for properties data container
     */
    public static final Uri CONTENT_URI =
            NoteContract.CONTENT_URI.buildUpon().appendPath("property").build();
}
