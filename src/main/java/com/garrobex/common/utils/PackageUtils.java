package com.garrobex.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * Package utilities.
 *
 */
public final class PackageUtils {
    private static final String LOG_TAG = "PackageUtils";

    private PackageUtils() {}

    /**
     * Check if a package exists.
     *
     * @param context A context.
     * @param packageName Package name.
     *
     * @return True if a package with the specified name exists, false otherwise.
     */
    public static boolean packageExists(@NonNull Context context, @NonNull String packageName) {
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return pInfo != null;

        } catch (PackageManager.NameNotFoundException exc) {
            return false;
        }
    }

    /**
     * Get the name of the package specified in the given Intent's data URI.
     *
     * @param intent An Intent.
     *
     * @return A package name, or null if it was not specified.
     */
    public static String getPackageNameFromIntent(@NonNull Intent intent) {
        final Uri uri = intent.getData();
        return uri != null ? uri.getSchemeSpecificPart() : null;
    }
}
