package com.garrobex.productivityedge.content.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Mimetype + Resource specific information for messages.
 */
public class MessageMimetypeInfo {

    /**
     * Set membership follows MessageMimetypeStateResource equality (state, package and icon), so
     * adding an identical resource again has no effect.
     */
    private final Set<MessageMimetypeStateResource> stateResources = new HashSet<>();

    public void addResource(final Context context, long stateFlags, Drawable icon, String packageName) {
        MessageMimetypeStateResource newStateResource = new MessageMimetypeStateResource(stateFlags, icon, packageName);
        stateResources.add(newStateResource);
    }

    // A resource exists when both its state flags and package name match.
    public boolean resourceExists(long stateFlags, String packageName) {

        MessageMimetypeStateResource resources = null;
        for (MessageMimetypeStateResource resource : stateResources) {

            if (resource.stateFlags == stateFlags && TextUtils.equals(resource.packageName, packageName)) {

                resources = resource;
                break;

            }
        }
        return resources != null;
    }

    /**
     * An exact state match returns immediately. Otherwise the candidates are resources whose flags
     * are a subset of state, and flags of 0 match any state. For example, with state 0x4080 and
     * resources 0x80 and 0x4000, both have one bit set and 0x4000 wins as the greater mask.
     * Returns null when nothing matches.
     */
    public MessageMimetypeStateResource getBestResource(final long state) {

        MessageMimetypeStateResource returnValue = null;

        // Find the "best" resource for the given state.
        MessageMimetypeStateResource bestMatch = null;
        for (MessageMimetypeStateResource resource : stateResources) {

            // Perfect match.
            if (resource.stateFlags == state) {

                returnValue = resource;
                break;
            }

            // Possible match?
            if ((resource.stateFlags & state) == resource.stateFlags) {
                if (bestMatch == null) {
                    bestMatch = resource;
                } else {

                    // Prefer the resource matching more state bits.
                    if (Long.bitCount(bestMatch.stateFlags) < Long.bitCount(resource.stateFlags)) {

                        bestMatch = resource;
                    } else if (Long.bitCount(bestMatch.stateFlags) == Long.bitCount(resource.stateFlags)) {

                        // On equal bit counts prefer the greater mask value.
                        if (resource.stateFlags > bestMatch.stateFlags) {
                            bestMatch = resource;
                        }
                    }
                }
            }
        }

        // Attempt to use the best match found as last resort.
        return (returnValue == null) ? bestMatch : returnValue;
    }

    /**
     * Returns the package-wide resource, meaning the one stored with state flags 0 for this
     * package, or null if there is none.
     */
    public MessageMimetypeStateResource getPackageResource(String packageName) {
        MessageMimetypeStateResource returnValue = null;

        for (MessageMimetypeStateResource resource : stateResources) {

            // Match.
            if (resource.stateFlags == 0 && TextUtils.equals(resource.packageName, packageName)) {
                returnValue = resource;
                break;
            }
        }

        return returnValue;
    }
}
