package com.garrobex.task.provider;

import android.net.Uri;

/**
 * Contract for the TaskProperty table
 */
public final class TaskPropertyContract {

    /**
     * The content URI which represents this table
     */
    public static final Uri CONTENT_URI = TaskContract.CONTENT_URI.buildUpon().appendPath("property").build();

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private TaskPropertyContract () {
    }
}
