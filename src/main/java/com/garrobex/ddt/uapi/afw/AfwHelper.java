/*
 * Reports whether any active device admin's package is the profile owner. It asks the
 * DevicePolicyManager system service for the active admins and checks each package in turn,
 * stopping at the first match.
 */
package com.garrobex.ddt.uapi.afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public final class AfwHelper {

    private AfwHelper() {
    }

    public static boolean isManagedProfile(Context context) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isManagedProfile = false;
        // The list may be null when no admin is active, and that case returns false.
        List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        if (activeAdmins != null) {
            for (ComponentName activeAdmin : activeAdmins) {
                if (devicePolicyManager.isProfileOwnerApp(activeAdmin.getPackageName())) {
                    isManagedProfile = true;
                    break;
                }
            }
        }
        return isManagedProfile;
    }

}
