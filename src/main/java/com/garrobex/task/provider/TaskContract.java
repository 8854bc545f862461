package com.garrobex.task.provider;

import android.net.Uri;

/**
 * Contract of the task provider. Its tables (task, tag, property, list_item) are paths under
 * {@link #CONTENT_URI}.
 */
public final class TaskContract {

    /**
     * The authority of the provider
     */
    public static final String AUTHORITY = "com.garrobex.task.provider";

    /**
     * The content:// style URL of the provider
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The content URI of the task table; a single task is this URI plus "/" and its id
     */
    public static final Uri CONTENT_URI_WITH_SUFFIX = Uri.withAppendedPath(CONTENT_URI, "task");

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private TaskContract() {
    }
}
