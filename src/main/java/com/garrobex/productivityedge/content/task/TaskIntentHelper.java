/*
 * Supplies the intents for tasks: an insert intent that opens a new task item with the task MIME
 * type in a new activity task, and a launch intent that names the tasks app's list activity by
 * package and class.
 */
package com.garrobex.productivityedge.content.task;

import android.content.Context;
import android.content.Intent;

import com.garrobex.productivityedge.content.IntentHelper;
import com.garrobex.task.provider.TaskContract;

/**
 * Used to create an action intent to add new tasks
 */
public class TaskIntentHelper extends IntentHelper {
    public TaskIntentHelper(final Context context) {
        super(context);
    }

    @Override
    public Intent getActionIntent() {
        return new Intent(Intent.ACTION_INSERT)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setDataAndType(TaskContract.CONTENT_URI, "vnd.android.cursor.item/vnd.blackberry.task");
    }

    @Override
    public Intent getAppLaunchIntent() {
        return new Intent(Intent.ACTION_MAIN).setClassName("com.garrobex.tasks", "com.garrobex.tasks.ui.list.TasksListActivity");
    }
}
