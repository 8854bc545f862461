/*
 * Announces that a widget id moved from oldId to newId, posted on the EdgeService event bus only
 * when both ids are positive.
 */
package com.garrobex.productivityedge.events;

import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

public class WidgetIdRemapEvent {
    public final static String LOG_TAG = "WidgetIdRemapEvent";
    public final int oldId;
    public final int newId;

    public static void fire(EdgeService service, int oldId, int newId) {
        // Zero or negative ids are logged and dropped, so fire(s, 7, 0) posts nothing.
        if(oldId <= 0 || newId <= 0) {
            Log.e(LOG_TAG, "parameter is invalid");
        } else {
            EdgeService.getEventBus().post(new WidgetIdRemapEvent(oldId, newId));
        }
    }

    private WidgetIdRemapEvent(int oldId, int newId) {
        this.oldId = oldId;
        this.newId = newId;
    }
}
