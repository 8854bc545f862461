package com.garrobex.util;

import android.os.ServiceManager;

import com.garrobex.tokenservice.ITokenService;

/**
 * Utility class for managing token and user role information.
 */
public class TokenUtils
{
    /**
     * Only the logging flag CLASS_LOGGING is read in this class; several log calls ignore it and
     * always run.
     */
    private final static String LOG_TAG = TokenUtils.class.getName();
    private final static boolean LOG_DEBUG = true;
    private final static boolean LOG_VERBOSE = false;

    private static final String tokenServiceName = "TokenService";

    public static final String DEFAULT_DEV_OWNER = "BlackBerry";
    public static final String DEFAULT_AUTH_TOKEN_ID = "NO_DDT_TOKEN";
    public static final String DEFAULT_AUTH_TOKEN_EXP_DATE = "2015-11-14 19:30:00";

    public static final String INSECURE_AUTH_TOKEN_ID = "DDT_NO_TOKEN_INSECURE";
    public static final String RO_BUILD_FLAVOR = "ro.build.flavor";
    public static final String RO_BOOT_INPRODUCTION = "ro.boot.inproductionflag";
    private static final String ddtTokenName = "ddt.tkn";

    /**
     * These three fields hold process-wide state that isTokenPresent and getUserRoleFromPayload
     * overwrite. They keep the values from the last call and start at the defaults until a token
     * is read.
     */
    private static String tokenID = DEFAULT_AUTH_TOKEN_ID;
    /**
     * Role codes used here are 0, 1, 3 and 4. isUserRoleSupported has no bit for 4, so this
     * default role is refused by any non-zero mask.
     */
    private static int userRole = 4;    // end customer
    private static String deviceOwner = DEFAULT_DEV_OWNER;

    private static final String LAB_BUILD = "sfilab";

    private static final boolean CLASS_LOGGING = true;

    /**
     * Cache for isSpecialLabBuild: -1 means not read yet, 0 means no and 1 means yes. The flavor
     * is therefore read once per process.
     */
    private static int labBuild = -1;

    private TokenUtils() {}

    public static final String BUILD_PLATFORM = "ro.board.platform";

    /**
     * Tests to see if a ddt.tkn is installed and if so, whether it is of a supported user type.
     * @param supportedUser variable representing all of the supported user profiles for a particular feature.
     * @return true if a supported token is present (or the check is ignored on an insecure device)
     *         and the diag property is set
     */
    public static boolean isTokenPresent(int supportedUser) {
        boolean tokenPresent = false;
        boolean isDdtTokenSupported = false;
        int result = 0;
        String payload = null;
        ITokenService tokenServiceProxy;

        try {
            // Any Throwable from the lookup or from either remote call is caught below. That
            // leaves tokenPresent false, so the method falls through to the insecure-device check.
            tokenServiceProxy = ITokenService.Stub.asInterface(ServiceManager.getService(tokenServiceName));
            // The service reports presence as an int, and only the value 1 counts as present.
            result = tokenServiceProxy.isTokenPresent(ddtTokenName);

            // Determine if a ddt.tkn is present
            tokenPresent = (result == 1) ? true : false;

            // If a ddt.tkn is present, retrieve the payload contents
            if (tokenPresent) {
                payload = tokenServiceProxy.getTokenPayload(ddtTokenName);
            }
        } catch (final Throwable t) {
            android.util.Log.w(LOG_TAG, "isTokenPresent error: " + t.getMessage());
        }

        if (CLASS_LOGGING) {
            if (!tokenPresent) {
                android.util.Log.d(LOG_TAG, "ddt token is absent");
            }
        }

        if (tokenPresent) {
            // A token that is present but has no payload returns false at once. This skips the
            // insecure-device override further down.
            if (payload == null) {
                android.util.Log.e(LOG_TAG, "Token payload empty. Unable to determine user role.");
                return false;
            }

            if (CLASS_LOGGING) {
                android.util.Log.d(LOG_TAG, "Token payload: " + payload);
            }

            // Get the user role from the token payload
            userRole = getUserRoleFromPayload(payload);

            // Based on the user role retrieved from token, define the TokenID string
            tokenID = "DDT_" + getUserRoleString(userRole).replace(" ", "_");

            // Based on the user role, determine if this feature is supported
            isDdtTokenSupported = isUserRoleSupported(supportedUser, userRole);
        }

        // ignoreTokenCheck is only evaluated when the token did not already grant support, so a
        // token's tokenID is kept. On an insecure device a missing or refused token becomes role
        // 0, and tokenID becomes INSECURE_AUTH_TOKEN_ID.
        if (!isDdtTokenSupported && (ignoreTokenCheck())) {
            userRole = 0;
            isDdtTokenSupported = true;
        }

        // Token support alone is not enough; the diag property must also be set.
        if (isDdtTokenSupported && SystemPropUtils.isDiagEnabledPropSet()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If the device is insecure, ddt.tkn is not checked and permission will be granted
     * @return false if security checks enabled and ddt.tkn is ineffective
     */
    private static boolean ignoreTokenCheck() {
        boolean ignoreTokenCheck = false;

        // Determine if device is secure.
        // Ignore check for ddt.tkn on an insecure device.
        if (!SystemPropUtils.isDeviceSecure()) {
            if (CLASS_LOGGING) {
                android.util.Log.d(LOG_TAG, "ddt token check ignored on insecure device");
            }
            // Side effect: tokenID changes whenever the device reports itself as not secure.
            tokenID = INSECURE_AUTH_TOKEN_ID;
            ignoreTokenCheck = true;
        }

        return ignoreTokenCheck;
    }


    /**
     * Checks if the supplied user role is in the bit mask of supported user roles.
     *
     * @param supportedUserRoles bitmask containing all the supported user roles.
     * @param userRole currently logged in user role.
     * @return true if user role is present in the supported user roles bitmask.
     */
    private static boolean isUserRoleSupported(int supportedUserRoles, int userRole) {
        boolean userRolePresent = false;
        int userRoleBit = 0;

        // A zero mask accepts every role, including 4 and codes with no name.
        if (supportedUserRoles == 0) {
            // If the bitmask is 0, then the feature is supported for all user roles.
            userRolePresent = true;
            android.util.Log.d(LOG_TAG, "DDT Feature permitted for user role " + getUserRoleString(userRole));
        } else {
            // Roles map to bits as follows: 0 to 1, 3 to 2, and 1 to 4. For example, a mask of 5
            // allows roles 0 and 1 but not role 3.
            switch (userRole) {
                case 0:
                    userRoleBit = 1;
                    break;
                case 1:
                    userRoleBit = 4;
                    break;
                case 3:
                    userRoleBit = 2;
                    break;
                default:
                    android.util.Log.e(LOG_TAG, "isUserRoleSupported() failed due to invalid role");
                    return false;
            }

            // Determine if the user role bit is in the supported user roles bitmask.
            if ((supportedUserRoles & userRoleBit) == userRoleBit) {
                userRolePresent = true;
            }
            android.util.Log.d(LOG_TAG, "DDT feature permitted for user role " + getUserRoleString(userRole) + (userRolePresent ? ": true" : ": false"));
        }

        return userRolePresent;
    }


    /**
     * Retrieve the user role from the token payload.
     *
     * @param tokenPayload the payload of a valid token.
     * @return the user role supported by this token.
     */
    private static int getUserRoleFromPayload(String tokenPayload) {
        int userRole = 0;

        // This is a substring test checked in order, so a payload containing both "carrier" and
        // "ext" gives role 1. Any other payload, including an empty one, gives role 0.
        if (tokenPayload.contains("carrier")) {
            userRole = 1;
            deviceOwner = getUserRoleString(userRole);
        } else if (tokenPayload.contains("ext")) {
            userRole = 3;
            deviceOwner = getUserRoleString(userRole);
        } else {
            userRole = 0;
            deviceOwner = DEFAULT_DEV_OWNER;
        }

        return userRole;
    }


    /**
     * Method used for retrieving the string values of the enum of user roles.
     *
     * @param intStringZone Enum of user roles.
     * @return String equivalent of user role depending on which enum was passed into the function.
     */
    public static String getUserRoleString(int intStringZone) {
        String userRoleString;
        switch (intStringZone) {
            case 0:
                userRoleString = "BlackBerry Employee";
                break;
            case 1:
                userRoleString = "Carrier Tester";
                break;
            case 3:
                userRoleString = "External Beta Tester";
                break;
            case 4:
                userRoleString = "End Customer";
                break;
            default:
                userRoleString = "Unknown";
                break;
        }
        return userRoleString;
    }


    /**
     * Checks whether the build flavor contains "sfilab"; the result is cached.
     *
     * @return true if the build flavor contains "sfilab" or the device is in production, else false
     */
    public static boolean isSpecialLabBuild() {
        // Only the flavor result is cached; the production property is read again on every call.
        if (labBuild == -1) {
            String buildFlavor = getDeviceBuildFlavor();
            // A missing flavor counts as not a lab build and is cached as 0.
            boolean isLabBuild = buildFlavor != null && buildFlavor.contains(LAB_BUILD);
            if (isLabBuild) {
                android.util.Log.i(LOG_TAG, "Special " + LAB_BUILD + " build found");
                labBuild = 1;
            } else {
                labBuild = 0;
            }
        }
        return labBuild == 1 || isInProduction();
    }


    /**
     * Gets the build flavor string which is retrieved from the ro.build.flavor system property.
     *
     * @return the build flavor if found else null
     */
    private static String getDeviceBuildFlavor() {
        String buildFlavor = SystemPropUtils.get(RO_BUILD_FLAVOR);

        // This only logs; an empty string is returned to the caller unchanged.
        if (buildFlavor == null || buildFlavor.isEmpty()) {
            android.util.Log.e(LOG_TAG, RO_BUILD_FLAVOR + " is not available");
        }
        return buildFlavor;
    }

    private static boolean isInProduction() {
        // An absent property reads as false.
        return SystemPropUtils.getBoolean(RO_BOOT_INPRODUCTION, false);
    }

}
