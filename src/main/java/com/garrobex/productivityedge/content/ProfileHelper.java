package com.garrobex.productivityedge.content;

import android.os.UserHandle;
import android.os.UserManager;
import android.util.SparseArray;

import bb.aosp21.android.content.pm.BbUserInfo;
import bb.aosp21.android.os.BbUserHandle;
import bb.aosp21.android.os.BbUserManager;

import com.garrobex.productivityedge.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper methods for interacting with profiles
 */
public class ProfileHelper {

    /**
     * Returned by describe so logging a null profile never throws.
     */
    private static final String NULL_PROFILE_DESCRIPTION = "Profile{null}";

    /**
     * The cache of profiles store to uniquely identify the profiles.
     */
    private final SparseArray<Profile> mCache = new SparseArray<>();

    /**
     * The user manager to use when making checks.
     */
    private final UserManager mUserManager;

    /**
     * Constructor.
     *
     * @param userManager The user manager to use when making checks.
     */
    public ProfileHelper(final UserManager userManager) {
        this.mUserManager = userManager;
    }

    /**
     * Specifically describe a profile.  Given a non-null {@link Profile} will output a non null
     * return string giving details about the internals of the {@link Profile}.
     *
     * @param profile The {@link Profile} to description.  May be null.
     *
     * @return A non null string describing the {@link Profile}.
     */
    public static String describe(final Profile profile) {
        return null == profile ? NULL_PROFILE_DESCRIPTION : profile.description;
    }

    /**
     * Converts a profile serial number into a {@link Profile}.  If no {@link Profile} can be found
     * for the serial number then null will be returned.
     *
     * @param serialNumber The profile serial number to convert.
     *
     * @return The associated {@link Profile} or null if one can not be found.
     */
    public Profile getProfileFromSerialNumber(final long serialNumber) {
        // A linear scan over running profiles only. Returns null for a serial number whose user
        // exists but is not running.
        Profile returnValue = null;

        final List<Profile> profiles = getProfiles();

        for (Profile profile : profiles) {
            if (profile.userSerialNumber == serialNumber) {
                returnValue = profile;
                break;
            }
        }
        return returnValue;
    }

    /**
     * Retrieves all the active profiles (i.e. for all users which are running).
     *
     * This may be the active personal profile or one, or more, work profiles.
     *
     * @return A list of non null profile objects.
     */
    public List<Profile> getProfiles() {
        final List<Profile> returnValue = new ArrayList<>();

        try {
            final List<UserHandle> userHandles = mUserManager.getUserProfiles();

            // Users that are not running are skipped, so a stopped work profile is absent from the
            // result.
            for (UserHandle userHandle : userHandles) {
                if (mUserManager.isUserRunning(userHandle)) {
                    // Resolve the user id of the handle.
                    int userId = BbUserHandle.getIdentifier(userHandle);

                    // Load the serial number.
                    final long serialNumber = mUserManager.getSerialNumberForUser(userHandle);

                    // Reuse the cached profile for this user id if there is one.
                    Profile profile = mCache.get(userId);
                    // A cached entry keeps the serial number seen when it was first cached; a
                    // changed serial number for the same user id is not picked up until
                    // clearCache.
                    if (null == profile) {
                        profile = new Profile(userHandle, userId, serialNumber);
                        mCache.append(userId, profile);
                    }
                    returnValue.add(profile);
                }
            }
        } catch (RuntimeException re) {
            Utilities.log("retrieving profiles failed", re);
        }
        return returnValue;
    }

    /**
     * Determine if a profile is a managed work profile.
     *
     * @param profile The profile to check.
     *
     * @return If the profile represents a managed profile true will be returned.  Otherwise
     *         false will be returned.
     */
    public boolean isManagedProfile(final Profile profile) {
        // False for null input or when the lookup fails; errors are logged, not thrown.
        boolean returnValue = false;

        if (null != profile) {
            try {
                final BbUserInfo bbUserInfo = BbUserManager.getUserInfo(mUserManager, profile.userId);
                returnValue = bbUserInfo.isManagedProfile();
            } catch (RuntimeException re) {
                Utilities.log(String.format("checking managed profile failed - %s",
                        ProfileHelper.describe(profile)), re);
            }
        }
        return returnValue;
    }

    /**
     * Determines whether a profile is valid.
     *
     * @param profile The profile to consider.
     *
     * @return True if the profile is valid.  False is returned if the profile is not valid.
     */
    public boolean isValidProfile(final Profile profile) {
        boolean returnValue = false;

        if (null != profile) {
            // Valid means equal, by user id and serial number, to a currently running profile.
            for (final Profile current : getProfiles()) {
                if (profile.equals(current)) {
                    returnValue = true;
                    break;
                }
            }
        } else {
            // A null profile is treated as valid.
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Clear the cache of profiles to free up resources.
     */
    public void clearCache() {
        // Later getProfiles calls build new Profile instances. Old references still compare equal
        // to them by id and serial number.
        mCache.clear();
    }
}
