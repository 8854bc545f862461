/*
 * Reports a removed user profile by its long serial number rather than its handle. The number is
 * looked up through the service's UserManager when fire is called, and the event is then posted on
 * the EdgeService event bus.
 */
package com.garrobex.productivityedge.events;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

public class UserProfileRemovedEvent {
    public static final String LOG_TAG = "UserProfileRemovedEvent";
    public final long userSerialNumber;

    public static void fire(EdgeService service, UserHandle userHandle) {
        // service is required here, unlike in the package events, because it supplies the
        // UserManager used for the serial number lookup.
        if (service == null || userHandle == null) {
            Log.e(LOG_TAG, "parameter is null");
        } else {
            final UserManager um = (UserManager) service.getSystemService(Context.USER_SERVICE);
            EdgeService.getEventBus().post(new UserProfileRemovedEvent(um.getSerialNumberForUser(userHandle)));
        }
    }

    protected UserProfileRemovedEvent(long userSerialNumber) {
        this.userSerialNumber = userSerialNumber;
    }
}
