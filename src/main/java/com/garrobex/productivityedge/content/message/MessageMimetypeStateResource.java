/*
 * Holds an icon for one package under a set of state flag bits, plus an adjustment value that can
 * be changed later. Equality compares flags, package name and icon, while the hash uses only the
 * package name and flags.
 */
package com.garrobex.productivityedge.content.message;

import android.graphics.drawable.Drawable;

public class MessageMimetypeStateResource {

    public final long stateFlags;
    public Drawable icon;
    public float adjustment;
    public final String packageName;

    public MessageMimetypeStateResource(final long stateFlags, final Drawable icon, final String packageName) {
        this.stateFlags = stateFlags;
        this.icon = icon;
        this.packageName = packageName;
        // The adjustment is not a constructor argument, so every new resource starts at zero.
        adjustment = 0.0f;
    }

    @Override
    public boolean equals(Object object) {
        boolean returnValue = false;

        if (object instanceof MessageMimetypeStateResource) {
            MessageMimetypeStateResource resourceObject = (MessageMimetypeStateResource) object;

            returnValue = (
                    resourceObject.stateFlags == stateFlags &&
                            ((resourceObject.packageName == null && packageName == null) ||
                                    (resourceObject.packageName != null && packageName != null && resourceObject.packageName.equals(packageName)))
            );

            // Icons are compared only when both are present. If exactly one is null, the resources
            // are unequal. If both are null, the flag and package result stands.
            if (icon != null && resourceObject.icon != null) {
                returnValue = (returnValue && resourceObject.icon.equals(icon));
            } else {
                if (icon != null || resourceObject.icon != null) {
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }

    @Override
    public int hashCode() {
        // The icon is left out, so resources that are equal always share a hash. For example, a
        // null package with zero flags hashes the string "null:0".
        return String.format("%s:%d", packageName, stateFlags).hashCode();
    }
}
