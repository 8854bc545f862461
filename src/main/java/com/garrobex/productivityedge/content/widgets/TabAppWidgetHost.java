package com.garrobex.productivityedge.content.widgets;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.Log;

/**
 * The app widget host of the widgets panels, always under HOST_ID, so the widget ids it allocates
 * stay valid across restarts of the service.
 */
public class TabAppWidgetHost extends AppWidgetHost {
    private static final String TAG = "TabAppWidgetHost";
    public static final int HOST_ID = 1024;

    public TabAppWidgetHost(Context context) {
        super(context, HOST_ID);
    }

    /**
     * Builds the host view of a bound widget, or returns null when the widget service fails to
     * give its views, so the caller can offer the widget for restore instead.
     */
    public AppWidgetHostView tabCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        try {
            return createView(context, appWidgetId, appWidget);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to create the view of widget " + appWidgetId, e);
            return null;
        }
    }
}
