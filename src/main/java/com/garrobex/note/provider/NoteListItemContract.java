package com.garrobex.note.provider;

import android.net.Uri;

import com.garrobex.provider.ListItemContract;

/**
 * Contains columns for Notes plus the columns in {@link com.garrobex.provider.ListItemContract}.
 */
public final class NoteListItemContract {

    /**
     * Holds only constants and the column interface, so it is never instantiated.
     */
    private NoteListItemContract() {
    }

    /**
     * Rows of the list item views carry both the generic list item columns and the note columns.
     */
    public interface NoteListItemColumns extends ListItemContract.ListItemColumns,
            NoteContract.NoteColumns {
    }

    /**
     * The content:// style URL for the list item view
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://com.garrobex.note.provider/list_item");

    /**
     * The content:// style URL for the filtered list item view
     */
    public static final Uri CONTENT_URI_FILTER = Uri.withAppendedPath(CONTENT_URI, "filter");
}
