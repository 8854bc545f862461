package com.garrobex.concierge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

/**
 * Static helpers that check, and if needed request, Concierge (BBCI) and app runtime permissions
 * through ConciergePermissionRequestActivity.
 */
public final class ConciergePermissionUtil {

    /**
     * Check whether we have all the required permissions.
     *
     * Checks the BBCI runtime permissions and the provided app permission list, without requesting anything.
     *
     * @param activity the activity that does the permission check.
     * @param searchPermissions the permissions that need to be verified.
     *
     * @return  <ul>
     *          <li>{@code true} if the set of permissions has been granted.</li>
     *          <li>{@code false} otherwise. This applies if the bbci essential permissions is not granted, or
     *          if any of the specified permission is not granted. </li>
     *          </ul>
     */
    public static boolean hasBbciAndAppPermissions(Activity activity,
                                                   ArrayList<RuntimePermission> searchPermissions) {
        // discover the permissions which are granted for this application
        ConciergePermissionCheckResult permCheckResult =
                Concierge.getInstance().areRuntimePermissionsGranted(activity);

        // if BBCI is not granted with essential permissions, then directly
        // let app to revoke current action.
        if (!permCheckResult.hasPermissions()) {
            return false;
        }
        // App permissions are checked only after the BBCI check passes.
        return arePermissionsAllGranted(activity, searchPermissions);
    }


    /**
     * Request permissions for Concierge and your application.
     *
     * Checks the Concierge and app permissions and, if they are not all granted, starts
     * {@link ConciergePermissionRequestActivity} to request them. The calling activity is relaunched
     * once the permissions are granted.
     *
     * @param activity the activity that does the permission request.
     * @param searchPermissions the permissions that need to be verified.
     *
     * @return  <ul>
     *          <li>{@code true} if the Concierge runtime permission and the provided list of permissions
     *              are granted.</li>
     *          <li>{@code false} otherwise, in which case further requests must be made.</li>
     *          </ul>
     * @throws  IllegalStateException If the original intent (that was used to launch an Activity
     *          with permission request) has granted URI read or write permission
     * @see     android.content.Intent#FLAG_GRANT_READ_URI_PERMISSION
     * @see     android.content.Intent#FLAG_GRANT_WRITE_URI_PERMISSION
     */
    public static boolean requestBbciAndAppPermissions(Activity activity,
                                                       ArrayList<RuntimePermission> searchPermissions) {
        return requestBbciAndAppPermissions(activity, searchPermissions, false);
    }


    /**
     * Request permissions for Concierge and your application, optionally showing an upgrade rationale.
     * The calling activity is relaunched once the permissions are granted.
     *
     * @param activity the activity that does the permission request.
     * @param searchPermissions the permissions that need to be verified.
     * @param showUpgradeRationale boolean true to show an upgrade rationale if true
     *
     * @return  <ul>
     *          <li>{@code true} if the Concierge runtime permission and the provided list of permissions
     *              are granted.</li>
     *          <li>{@code false} otherwise, in which case further requests must be made.</li>
     *          </ul>
     * @throws  IllegalStateException If the original intent (that was used to launch an Activity
     *          with permission request) has granted URI read or write permission
     * @see     android.content.Intent#FLAG_GRANT_READ_URI_PERMISSION
     * @see     android.content.Intent#FLAG_GRANT_WRITE_URI_PERMISSION
     */
    public static boolean requestBbciAndAppPermissions(Activity activity,
                                                       ArrayList<RuntimePermission> searchPermissions,
                                                       boolean showUpgradeRationale) {
        return requestBbciAndAppPermissions(activity, searchPermissions, true, showUpgradeRationale);
    }

    /**
     * Request permissions for Concierge and your application -- this variant allows the caller to decide
     * whether the original calling activity is relaunched after the permission request flow, or is
     * finished right away.
     *
     * @param activity the activity that does the permission request.
     * @param searchPermissions the permissions that need to be verified.
     * @param requestCallback boolean if true, the calling activity is relaunched after the permission request;
     *                        otherwise it is finished
     * @param showUpgradeRationale boolean true to show an upgrade rationale if true
     *
     * @return  <ul>
     *          <li>{@code true} if the Concierge runtime permission and the provided list of permissions
     *              are granted.</li>
     *          <li>{@code false} otherwise, in which case further requests must be made.</li>
     *          </ul>
     * @throws  IllegalStateException If {@code requestCallback} is set and the original intent (that was
     *          used to launch an Activity with permission request) has granted URI read or write permission
     * @see     android.content.Intent#FLAG_GRANT_READ_URI_PERMISSION
     * @see     android.content.Intent#FLAG_GRANT_WRITE_URI_PERMISSION
     */
    public static boolean requestBbciAndAppPermissions(Activity activity,
                                                       ArrayList<RuntimePermission> searchPermissions,
                                                       boolean requestCallback,
                                                       boolean showUpgradeRationale) {
        // Stays false when BBCI is not granted, so the app list is then not checked here and is
        // passed on to the request activity instead.
        boolean isAllGranted = false;
        // discover the permissions which are granted for this application
        ConciergePermissionCheckResult permCheckResult =
                Concierge.getInstance().areRuntimePermissionsGranted(activity);

        if (permCheckResult.hasPermissions()) {
            isAllGranted = arePermissionsAllGranted(activity, searchPermissions);
        }

        // if bbci and app essential permissions are all granted, then no need to request
        if (!isAllGranted) {
            if (requestCallback) {
                // The caller's intent is copied and relaunched later, and URI grants on it would
                // not hold after the restart. The check throws before anything is started.
                if ((activity.getIntent().getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) != 0) {
                    throw new IllegalStateException("intent has granted URI read or write permission"
                            + " but that won't be valid when activity is restarted");
                }
            }

            Intent intent = new Intent();
            intent.setClass(activity, ConciergePermissionRequestActivity.class);
            if (requestCallback) {
                // Forward-result on the request activity, and on the relaunched copy, passes the
                // result on to whoever expects one from the caller.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                // sets the original caller intent
                Intent callbackIntent = new Intent(activity.getIntent());
                // add forward-result and clear the new-task, brought-to-front and launched-from-history flags
                callbackIntent.setFlags((activity.getIntent().getFlags() | Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                        & 0xefafffff);
                intent.putExtra(ConciergePermissionRequestActivity.EXTRA_CALLBACK_ACTIVITY,
                        callbackIntent);
            }
            // False makes the request activity go on to request the app list after BBCI is
            // granted.
            intent.putExtra(ConciergePermissionRequestActivity.EXTRA_BBCI_ONLY, false);

            intent.putParcelableArrayListExtra(ConciergePermissionRequestActivity.EXTRA_PERMISSION_LIST,
                    searchPermissions);
            intent.putExtra(ConciergePermissionRequestActivity.EXTRA_SHOW_UPGRADE_RATIONALE,
                    showUpgradeRationale);
            activity.startActivity(intent);
            // Without a callback the caller finishes at once and nothing relaunches it; the return
            // value is then false.
            if (!requestCallback) {
                // the caller does not want to be relaunched after the permission request
                activity.finish();
            }
        }
        // True means nothing was started and the caller may proceed; false means a request
        // activity was launched.
        return isAllGranted;
    }

    /**
     * Prepare and then request Concierge permissions only.
     *
     * Check for the Concierge runtime permissions and <b>if not granted</b> start
     * {@link ConciergePermissionRequestActivity} to request them; the calling activity is relaunched
     * once they are granted.
     * <br/>
     * <b>NOTE:</b>
     * If this method returns <code>false</code> it is necessary to return from the calling
     * method.
     *
     * @param activity the activity that does the permission request.
     * @return  <ul>
     *          <li>{@code true} if the Concierge runtime permissions are granted.</li>
     *          <li>{@code false} otherwise, in which case further requests must be made.</li>
     *          </ul>
     */
    public static boolean requestBbciPermissions(Activity activity) {
        // Unlike the four-argument variant, the caller is always relaunched on success, and no
        // permission list or upgrade-rationale extra is passed.
        boolean isAllGranted = false;

        // discover the permissions which are granted for this application
        ConciergePermissionCheckResult permCheckResult =
                Concierge.getInstance().areRuntimePermissionsGranted(activity);
        if (permCheckResult.hasPermissions()) {
            isAllGranted = true;
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, ConciergePermissionRequestActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            // sets the original caller intent
            Intent callbackIntent = new Intent(activity.getIntent());
            // add forward-result and clear the new-task, brought-to-front and launched-from-history flags
            callbackIntent.setFlags((activity.getIntent().getFlags() | Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    & 0xefafffff);
            intent.putExtra(ConciergePermissionRequestActivity.EXTRA_CALLBACK_ACTIVITY, callbackIntent);
            // Tells the request activity to stop after the BBCI check.
            intent.putExtra(ConciergePermissionRequestActivity.EXTRA_BBCI_ONLY, true);
            activity.startActivity(intent);
        }
        return isAllGranted;
    }

    /**
     * Check whether we have all the required permissions
     *
     * @param search the permissions that need to be verified.
     *
     * @return  <ul>
     *          <li>{@code true} if the set of permissions has been granted.</li>
     *          <li>{@code false} there was a permission in the set which has not been granted.</li>
     *          </ul>
     */
    private static boolean arePermissionsAllGranted(Context context, ArrayList<RuntimePermission> search) {
        boolean isAllGranted = true;
        // An empty list counts as all granted; a null list throws NullPointerException. The loop
        // stops at the first missing permission.
        for (RuntimePermission perm : search) {
            // the permission manager exposes an API to discover whether a permission
            // has been granted or revoked.
            if (!PermissionManager.hasPermission(context, perm.getName())) {
                isAllGranted = false;
                break;
            }
        }
        return isAllGranted;
    }
}
