package com.garrobex.productivityedge.content.widgets;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garrobex.productivityedge.events.WidgetIdRemapEvent;
import com.garrobex.productivityedge.service.EdgeService;

/**
 * After a restore the system gives the host's widgets new ids and tells the host with
 * ACTION_APPWIDGET_HOST_RESTORED. Each old and new id pair of this app's host becomes a
 * WidgetIdRemapEvent, so the panels keep their widgets. The receiver registers itself on the
 * service when it is created, so it listens for as long as the service runs.
 */
public class AppWidgetsRestoredReceiver extends BroadcastReceiver {
    private final EdgeService mService;

    public AppWidgetsRestoredReceiver(EdgeService service) {
        mService = service;
        service.registerReceiver(this, new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED.equals(intent.getAction())
                || intent.getIntExtra(AppWidgetManager.EXTRA_HOST_ID, -1) != TabAppWidgetHost.HOST_ID) {
            return;
        }
        int[] oldIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS);
        int[] newIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        if (oldIds == null || newIds == null) {
            return;
        }
        for (int i = 0; i < Math.min(oldIds.length, newIds.length); i++) {
            WidgetIdRemapEvent.fire(mService, oldIds[i], newIds[i]);
        }
    }
}
