package com.garrobex.concierge;

import android.content.Context;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Profile specific helper routines
 */
public class ConciergeLicenseProfileUtils {

    /**
     * Gets the profile value that is currently used for licensing
     *
     * @return Profile value to use for licensing
     */
    public static ProfileValue getLicensingProfile(final Context context) {

        ProfileValue ret = ProfileManager.getCurrentProfile(context);

        // A managed profile is swapped for the primary only when cross-profile communication is
        // on. Otherwise the current profile is returned unchanged.
        if (ProfileManager.isManagedProfile(context, ret) && ProfileManager.crossProfileCommunicationEnabled(
                context)) {
            // Treat the managed profile as the primary profile for licensing
            ret = ProfileManager.getPrimaryProfile(context);
        }

        return ret;
    }

    /**
     * Get a list of the profiles that we can send notifications to, taking cross profile
     * communication into account
     *
     * @return array of profiles that notifications can be sent to
     */
    public static ProfileValue[] getNotifiableProfiles(final Context context) {

        ProfileValue[] ret;

        // With cross-profile communication off, the result always has exactly one element.
        if (!ProfileManager.crossProfileCommunicationEnabled(context)) {
            // Only the current profile can be notified
            ret = new ProfileValue[] {
                    ProfileManager.getCurrentProfile(context)
            };
        } else {

            // a list here contains the profiles that are eligible for
            // notification
            final ProfileValue[] profiles = ProfileManager.getProfiles(context);
            final List<ProfileValue> retList = new ArrayList<ProfileValue>();
            final ProfileValue currentProfile = ProfileManager.getCurrentProfile(context);
            final ProfileValue primaryProfile = ProfileManager.getPrimaryProfile(context);

            // Keeps the current profile, every managed profile and the primary profile, and drops
            // all others. Order follows getProfiles. A profile matching several conditions is
            // still added only once per pass.
            for (ProfileValue profile : profiles) {

                final boolean isCurrentProfile = profile.equals(currentProfile);
                final boolean isManaged = ProfileManager.isManagedProfile(context, profile);
                final boolean isPrimary = profile.equals(primaryProfile);

                if (isCurrentProfile) {
                    // This is the current profile
                    retList.add(profile);

                } else if (isManaged) {
                    // This is a managed profile
                    retList.add(profile);

                } else if (isPrimary) {
                    // This is the primary profile
                    retList.add(profile);
                }
            }

            ret = retList.toArray(new ProfileValue[retList.size()]);
        }

        return ret;
    }
}
