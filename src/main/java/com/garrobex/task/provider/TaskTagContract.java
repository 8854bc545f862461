package com.garrobex.task.provider;

import android.net.Uri;

/**
 * Contract for the TaskTag table
 */
public final class TaskTagContract {
    /**
     * The content URI which represents this table
     */
    public static final Uri CONTENT_URI = TaskContract.CONTENT_URI.buildUpon().appendPath("tag").build();
    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private TaskTagContract () {
    }
}
