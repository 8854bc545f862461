package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

/**
 * Helpers for the permission request flow.
 */
class PermissionUtil {

    /**
     * @return the permission names, in the order of the list.
     */
    static String[] extractPermissionNames(final List<RuntimePermission> permissions) {
        final String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).getName();
        }
        return names;
    }

    /**
     * @return true if there is at least one result and every result is granted.
     */
    static boolean verifyPermissions(final int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (final int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the permission of the list that has the name, or null.
     */
    static RuntimePermission getPermissionFromName(final List<RuntimePermission> permissions,
            final String name) {
        for (final RuntimePermission p : permissions) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Opens the system's details screen of the package that the "package:" URI names.
     */
    static void openSettingsForPackage(final Uri packageUri, final Activity activity) {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
