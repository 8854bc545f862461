/*
 * Reports widget changes (add, delete, recreate, reposition, resize) as "widget" events naming the
 * panel, the widget's package and class and, for moves, its old and new positions. Both fire forms
 * check their arguments and log instead of reporting when a check fails. The shorter form stores
 * -1 for both positions, which prepareBundle takes as the sign to leave positions out.
 */
package com.garrobex.productivityedge.telemetry.events;

import android.os.Bundle;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

public class WidgetChangeEvent extends ReportableEvent {
    public static final String ACTION_ADD = "add";

    public static final String ACTION_DELETE = "delete";

    public static final String ACTION_RECREATE = "recreate";

    public static final String ACTION_REPOSITION = "reposition";

    public static final String ACTION_RESIZE = "resize";

    private static final String CATEGORY = "widget";

    private static final String KEY_WIDGET_PACKAGE = "package";

    private static final String KEY_WIDGET_CLASS = "class";

    private static final String KEY_WIDGET_POSITION_PREVIOUS = "previousPosition";

    private static final String KEY_WIDGET_POSITION_CURRENT = "currentPosition";

    private static final String KEY_WIDGET_PANEL = "panel";

    private static final String LOG_TAG =
            WidgetChangeEvent.class.getSimpleName();

    public final String packageName;

    public final String className;

    public final String panelName;

    /**
     * Set to -1 when the event was fired without positions.
     */
    public final int previousPosition;

    public final int currentPosition;

    public static void fire(EdgeService service,
                            String action,
                            String panel,
                            String packageName,
                            String className,
                            int previousPosition,
                            int currentPosition) {
        // Every argument must be set and both positions must be non-negative, so position 0 passes
        // but -1 is rejected; nothing is reported on failure.
        if (action == null ||
                panel == null ||
                packageName == null ||
                className == null ||
                previousPosition < 0 ||
                currentPosition < 0) {
            Log.e(LOG_TAG, "Specify a valid action, panel, widget and positions for this event.");
        } else {
            report(service,
                    new WidgetChangeEvent(System.currentTimeMillis(),
                            action,
                            panel,
                            packageName,
                            className,
                            previousPosition,
                            currentPosition));
        }
    }

    public static void fire(EdgeService service,
                            String action,
                            String panel,
                            String packageName,
                            String className) {
        // The same checks without positions; the -1 values passed below mark both positions as
        // absent.
        if (action == null ||
                panel == null ||
                packageName == null ||
                className == null) {
            Log.e(LOG_TAG, "Specify a valid action, panel and widget for this event.");
        } else {
            report(service,
                    new WidgetChangeEvent(System.currentTimeMillis(),
                            action,
                            panel,
                            packageName,
                            className,
                            -1,
                            -1));
        }
    }

    private WidgetChangeEvent(Long timestamp,
                              String action,
                              String panelName,
                              String packageName,
                              String className,
                              int previousPosition,
                              int currentPosition) {
        super(CATEGORY, action, timestamp);
        this.packageName = packageName;
        this.className = className;
        this.panelName = panelName;
        this.previousPosition = previousPosition;
        this.currentPosition = currentPosition;
    }

    @Override
    protected Bundle prepareBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_WIDGET_PANEL, panelName);
        bundle.putString(KEY_WIDGET_PACKAGE, packageName);
        bundle.putString(KEY_WIDGET_CLASS, className);
        // Only currentPosition is checked, which is enough because each fire path sets both
        // positions together. Positions are sent as strings: a move from 2 to 5 gives
        // previousPosition="2" and currentPosition="5".
        if (currentPosition >= 0) {
            bundle.putString(KEY_WIDGET_POSITION_PREVIOUS, String.valueOf(previousPosition));
            bundle.putString(KEY_WIDGET_POSITION_CURRENT, String.valueOf(currentPosition));
        }
        return bundle;
    }
}
