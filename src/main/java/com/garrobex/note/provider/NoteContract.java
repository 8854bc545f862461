package com.garrobex.note.provider;

import android.net.Uri;

/**
 * Contract of the note provider. Its tables (tag, property, list_item) are paths under
 * {@link #CONTENT_URI}.
 */
public final class NoteContract {

    /**
     * Holds only constants and the column interface, so it is never instantiated.
     */
    private NoteContract() {
    }

    /**
     * The authority of the provider
     */
    public static final String AUTHORITY = "com.garrobex.note.provider";

    /**
     * The content:// style URL of the provider
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The columns of a note.
     */
    public interface NoteColumns {
        public static final String SUBJECT = "subject";
        public static final String BODY = "body";
    }
}
