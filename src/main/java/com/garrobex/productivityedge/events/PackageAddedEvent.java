/*
 * Carries the name of a package that was added and the user it was added for, posted on the
 * EdgeService event bus by fire after a null check.
 */
package com.garrobex.productivityedge.events;

import android.os.UserHandle;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

public class PackageAddedEvent {
    public static final String LOG_TAG = "PackageAddedEvent";
    public final String packageName;
    public final UserHandle userHandle;

    /**
     * A null name or a null handle is logged under LOG_TAG and nothing is posted.
     */
    public static void fire(EdgeService service, String packageName, UserHandle userHandle) {
        if (packageName == null || userHandle == null) {
            Log.e(LOG_TAG, "parameter is null");
        } else {
            EdgeService.getEventBus().post(new PackageAddedEvent(packageName, userHandle));
        }
    }

    protected PackageAddedEvent(String packageName, UserHandle userHandle) {
        this.packageName = packageName;
        this.userHandle = userHandle;
    }
}
