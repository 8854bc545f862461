package com.garrobex.note.provider;

import android.net.Uri;

/**
 * Constants for the note tag values.
 */
public final class NoteTagContract {

    /**
     * Constants only. The URI is NoteContract.CONTENT_URI plus a "tag" segment.
     */
    private NoteTagContract() {
    }

    /**
     * The content:// style URL for tags data container
     */
    public static final Uri CONTENT_URI = NoteContract.CONTENT_URI.buildUpon().appendPath("tag").build();
}
