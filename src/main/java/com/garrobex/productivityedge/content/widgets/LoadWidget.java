package com.garrobex.productivityedge.content.widgets;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Restores one saved widget of a panel. On the main thread it queues the widget's preview as
 * pending and then has the content build the widget, which WidgetsActivity.restoreWidget keeps
 * only while a pending preview is queued. The background step does no work, so widgets started
 * with execute() are restored one at a time in the order they were stored.
 */
public class LoadWidget extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "LoadWidget";

    private final WidgetsContent mWidgetsContent;
    private final WidgetPreview mWidgetPreview;
    private final int mAppWidgetId;
    private final long mUserSerialNumber;
    private final int mColumnSpan;
    private final int mRowSpan;
    private final int mIndex;

    public LoadWidget(WidgetsContent widgetsContent, WidgetPreview widgetPreview, int appWidgetId,
                      long userSerialNumber, int columnSpan, int rowSpan, int index) {
        mWidgetsContent = widgetsContent;
        mWidgetPreview = widgetPreview;
        mAppWidgetId = appWidgetId;
        mUserSerialNumber = userSerialNumber;
        mColumnSpan = columnSpan;
        mRowSpan = rowSpan;
        mIndex = index;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.d(TAG, "restoring stored widget " + mIndex + ", widget id: " + mAppWidgetId);
        mWidgetsContent.addPendingWidget(mWidgetPreview);
        mWidgetsContent.loadWidget(mAppWidgetId, mUserSerialNumber, mWidgetPreview, mColumnSpan, mRowSpan);
    }
}
