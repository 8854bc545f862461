/*
 * Signals widget removal at one of three scopes: one provider component, a whole package, or a
 * user alone. Each scope has its own fire overload and private constructor. Subscribers tell the
 * scope by which of componentName and packageName is null, and userHandle is set in every case.
 */
package com.garrobex.productivityedge.events;

import android.content.ComponentName;
import android.os.UserHandle;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

public class WidgetRemovedEvent {
    public final static String LOG_TAG = "WidgetRemovedEvent";
    public final ComponentName componentName;
    public final String packageName;
    public final UserHandle userHandle;

    /**
     * Component scope: needs componentName and userHandle, and leaves packageName null.
     */
    public static void fire(final EdgeService service, final ComponentName componentName, final UserHandle userHandle) {
        if (componentName == null || userHandle == null) {
            Log.e(LOG_TAG, "parameter is null");
        } else {
            EdgeService.getEventBus().post(new WidgetRemovedEvent(componentName, userHandle));
        }
    }

    /**
     * Package scope: packageName is set and componentName is null.
     */
    public static void fire(final EdgeService service, final String packageName, final UserHandle userHandle) {
        if (packageName == null || userHandle == null) {
            Log.e(LOG_TAG, "parameter is null");
        } else {
            EdgeService.getEventBus().post(new WidgetRemovedEvent(packageName, userHandle));
        }
    }

    /**
     * User scope: componentName and packageName are both null, so only the user identifies what
     * was removed. A null handle is logged and dropped, as in the other overloads.
     */
    public static void fire(EdgeService service, UserHandle userHandle) {
        if (userHandle == null) {
            Log.e(LOG_TAG, "parameter is null");
        } else {
            EdgeService.getEventBus().post(new WidgetRemovedEvent(userHandle));
        }
    }

    private WidgetRemovedEvent(ComponentName componentName, UserHandle userHandle) {
        this.componentName = componentName;
        this.userHandle = userHandle;
        packageName = null;
    }

    private WidgetRemovedEvent(String packageName, UserHandle userHandle) {
        this.packageName = packageName;
        this.userHandle = userHandle;
        componentName = null;
    }

    private WidgetRemovedEvent(UserHandle userHandle) {
        this.componentName = null;
        this.packageName = null;
        this.userHandle = userHandle;
    }
}
