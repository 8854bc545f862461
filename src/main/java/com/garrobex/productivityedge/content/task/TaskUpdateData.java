/*
 * Wraps one pending write: the constructor stores the provider client, URI, type code and values,
 * and update() applies them later. Only type 1 does anything, passing the values to
 * Utilities.safeUpdate; any other code is ignored. TaskData always creates these with type 1.
 */
package com.garrobex.productivityedge.content.task;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.net.Uri;

import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.ContentData;

/**
 * Used to modify the task
 */
public class TaskUpdateData extends ContentData {

    private static String TASK_UPDATE_LOG_TAG = "TaskUpdateData";

    public TaskUpdateData(final ContentProviderClient contentProviderClient, final Uri uri, final int type,
                      final ContentValues values) {
        mContentProviderClient = contentProviderClient;
        mType = type;
        mValues = values;
        mUri = uri;
    }

    @Override
    public void update() {
        // Type 1 is the only code handled; any other value makes update() do nothing.
        switch (mType) {
            case 1:
                Utilities.safeUpdate(mContentProviderClient, mUri, mValues);
                break;
        }
    }

    @Override
    public int getDataType() {
        return TYPE_TASK_UPDATE;
    }

    @Override
    public String getLogName() {
        return TASK_UPDATE_LOG_TAG;
    }

}
