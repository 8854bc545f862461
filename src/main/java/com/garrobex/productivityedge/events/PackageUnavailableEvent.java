/*
 * Carries a batch of package names that became unavailable for one user, posted on the EdgeService
 * event bus by fire once the arguments pass its checks.
 */
package com.garrobex.productivityedge.events;

import android.os.UserHandle;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

public class PackageUnavailableEvent {
    public static final String LOG_TAG = "PackageUnavailableEvent";
    public final String[] packageNames;
    public final UserHandle userHandle;

    public static void fire(EdgeService service, String[] packageNames, UserHandle userHandle) {
        // A null or empty array, or a null handle, is logged with the same message and nothing is
        // posted, so subscribers get an array with at least one entry.
        if (packageNames == null || packageNames.length <= 0 || userHandle == null) {
            Log.e(LOG_TAG, "parameter is null");
        } else {
            EdgeService.getEventBus().post(new PackageUnavailableEvent(packageNames, userHandle));
        }
    }

    protected PackageUnavailableEvent(String[] packageNames, UserHandle userHandle) {
        this.packageNames = packageNames;
        this.userHandle = userHandle;
    }
}
