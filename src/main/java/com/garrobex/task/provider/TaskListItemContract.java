package com.garrobex.task.provider;

import android.net.Uri;

/**
 * Contract for the task list item view
 */
public final class TaskListItemContract {

    /**
     * The content URI which represents this view
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(TaskContract.CONTENT_URI, "list_item");

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private TaskListItemContract() {
    }
}
