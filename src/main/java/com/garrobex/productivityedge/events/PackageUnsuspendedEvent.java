/*
 * Carries the names of packages unsuspended for one user, posted on the EdgeService event bus by
 * fire.
 */
package com.garrobex.productivityedge.events;

import android.os.UserHandle;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

public class PackageUnsuspendedEvent {
    public final static String LOG_TAG = "PackageUnsuspendedEvent";
    public final String[] packageNames;
    public final UserHandle userHandle;

    public static void fire(EdgeService service, String[] packageNames, UserHandle userHandle) {
        // Only userHandle is checked, and packageNames is passed on as given. As in
        // PackageSuspendedEvent, subscribers may receive a null or empty array.
        if (userHandle == null) {
            Log.e(LOG_TAG, "parameter is null");
        } else {
            EdgeService.getEventBus().post(new PackageUnsuspendedEvent(packageNames, userHandle));
        }
    }

    protected PackageUnsuspendedEvent(String[] packageNames, UserHandle userHandle) {
        this.packageNames = packageNames;
        this.userHandle = userHandle;
    }
}
