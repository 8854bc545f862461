package com.garrobex.productivityedge.content;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.garrobex.productivityedge.Utilities;

/**
 * Wrapper around the PackageManager to manage badging drawables and labels.
 */
public class BadgeHelper {
    private final PackageManager mPackageManager;

    public BadgeHelper(final PackageManager packageManager) {
        mPackageManager = packageManager;
    }

    /**
     * Get a badged label for the profile.
     * @param profile profile request badged label for.
     * @param label non-badged label.
     * @return badged label, or non-badged label if a failure occurs.
     */
    public CharSequence getBadgedLabel(final Profile profile, final CharSequence label) {
        // Start from the plain label so a failure below still returns something usable.
        CharSequence returnValue = label;
        try {
            returnValue = mPackageManager.getUserBadgedLabel(label, profile.userHandle);
        } catch (RuntimeException re) {
            Utilities.log(String.format("getting badged label failed - %s",
                    ProfileHelper.describe(profile)), re);
        }
        return returnValue;
    }

    /**
     * Get a badged Drawable for the profile.
     * @param profile profile request badged Drawable for.
     * @param drawable non-badged drawable.
     * @return badged drawable, or non-badged drawable if a failure occurs.
     */
    public Drawable getBadgedDrawable(final Profile profile, final Drawable drawable) {
        // Same fallback as getBadgedLabel: on a RuntimeException the original drawable is returned
        // and the error logged.
        Drawable returnValue = drawable;
        try {
            returnValue = mPackageManager.getUserBadgedIcon(drawable, profile.userHandle);
        } catch (RuntimeException re) {
            Utilities.log(String.format("getting badged drawable failed - %s",
                    ProfileHelper.describe(profile)), re);
        }
        return returnValue;
    }
}
