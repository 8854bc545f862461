package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The PermissionManager is responsible for managing all requests associated with permission checks.
 * <p>
 * Developers should use the PermissionRequest object to make requests
 * to ensure the proper application permissions have been granted.
 * </p>
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";

    /**
     * Name of the shared preferences file used by the runtime permissions
     */
    public static final String RUNTIME_PERMISSION_SHARED_PREFS = "com.garrobex.runtimepermissions.shared_preferences";
    /**
     * This constant is used as a key to determine if a permission request has been executed before
     */
    public static final String RUNTIME_PERMISSION_SHARED_PREF_HAS_BEEN_RUN_KEY =
            RUNTIME_PERMISSION_SHARED_PREFS + ".has_been_run";

    static final String KEY_PERMISSION_REQUEST = "permissionRequest";
    static final String KEY_PERMISSION_REQUEST_ID = "permissionRequestId";

    /**
     * Notification id shared by the post in handleServiceRequest and by every cancel, so at most
     * one permission notification is shown per app and a newer one replaces the older. It is also
     * the request code of that notification's PendingIntent.
     */
    static final int NOTIFICATION_REQUEST_CODE = 919191; // used to identify the notification to NotificationManager
    /**
     * Request code passed on every send of a client PendingIntent; the callback Intent carries the
     * request under KEY_PERMISSION_REQUEST.
     */
    static final int CLIENT_PENDING_INTENT_INVOCATION_CODE = 919191;

    /**
     * Holds listener-based requests by id while PermissionRequestActivity runs, because the
     * Context and listener are never written to a Parcel. An entry leaves only through
     * permissionRequestComplete.
     */
    private static final SparseArray<PermissionRequest> REQUESTS = new SparseArray<>();
    private static int sRequestId = 0;

    /**
     * Steps run in this order: the reuse check, the already-granted shortcut, the PendingIntent
     * path, then the listener path. A request with neither a PendingIntent nor a listener does
     * nothing beyond the grant check.
     */
    public static void requestPermissions(PermissionRequest permissionRequest) {

        // The grant check below marks held permissions Granted on the shared RuntimePermission
        // objects. Passing the same objects again would therefore look like a request that already
        // ran.
        if (hasReusedRuntimePermissions(permissionRequest)) {
            throw new IllegalArgumentException(
                    "RuntimePermission instances should not be reused.");
        }

        // first check auto-grant
        if (checkAndUpdatePermissionRequest(permissionRequest)) {
            // Everything is already held. The listener is told synchronously, any posted
            // notification is cancelled, and no activity starts.
            notifyAllPermissionAlreadyGranted(permissionRequest);
            return;
        }

        // A PendingIntent takes precedence over a listener when both are set.
        if (permissionRequest.getPendingIntent() != null) {
            // for service, handle request asynchronously
            handleServiceRequest(permissionRequest);
        } else if (permissionRequest.getListener() != null) {

            // Only a non-partial listener request sets the has-been-run flag. handleServiceRequest
            // posts no notification until this has happened at least once.
            if (!permissionRequest.isPartial()) {
                SharedPreferences sharedPref =
                        permissionRequest.getContext().getSharedPreferences(RUNTIME_PERMISSION_SHARED_PREFS,
                                Context.MODE_PRIVATE);
                boolean hasBeenRun =
                        sharedPref.getBoolean(RUNTIME_PERMISSION_SHARED_PREF_HAS_BEEN_RUN_KEY, false);

                if (!hasBeenRun) {
                    // set that this process ran once...
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(RUNTIME_PERMISSION_SHARED_PREF_HAS_BEEN_RUN_KEY, true);
                    editor.apply();
                }
            }

            // The activity receives only this id and looks the request up in REQUESTS.
            int permissionRequestId = addPermissionRequest(permissionRequest);
            startPermissionRequestActivity(permissionRequestId);
        }
    }

    public static void showSkullAndCrossbonesForBlackBerryServices(Context context) {
        // Start activity.
        Intent intent = new Intent(context, BbciSkullAndCrossbonesActivity.class);

        // Starting an activity from a non-activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Any status other than Unknown means an earlier request already processed these permission
     * objects.
     */
    static boolean hasReusedRuntimePermissions(PermissionRequest permissionRequest) {
        for (RuntimePermission perm : permissionRequest.getPermissions()) {
            if (perm.getStatus() != RuntimePermission.Status.Unknown) {
                return true;
            }
        }

        return false;
    }

    /**
     * This method is called to override the underlying permission granted
     * @param context
     * @param name
     * @param granted
     */
    public static void setOverridePermissionGranted(Context context, String name, boolean granted) {
        // Written with commit, so the value is stored before this returns. It is read back by
        // hasPermission(Context, RuntimePermission) only for permissions with a protection
        // override. The key is the permission name, in the same file as the has-been-run flag.
        SharedPreferences sharedPref =
                context.getSharedPreferences(PermissionManager.RUNTIME_PERMISSION_SHARED_PREFS,
                        Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean(name, granted).commit();
    }

    /**
     * Start the Permission Request Activity. This activity should briefly inform the user what
     * permissions they've been requested. This method assumes that the PermissionRequest has
     * already been checked and some permissions were denied.
     *
     * @param requestId - the id of the permission request
     */
    private static void startPermissionRequestActivity(int requestId) {
        // Start activity.
        PermissionRequest request = REQUESTS.get(requestId);
        // Requires an id returned by addPermissionRequest that has not yet been passed to
        // permissionRequestComplete.
        Intent intent = new Intent(request.getContext(), PermissionRequestActivity.class);
        intent.putExtra(PermissionManager.KEY_PERMISSION_REQUEST_ID, requestId);

        // Starting an activity from a non-activity context requires a new task.
        if (!(request.getContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        request.getContext().startActivity(intent);
    }

    /**
     * Verify which permissions have already been granted and changes the state of
     * those permissions accordingly.
     *
     * @param permissionRequest
     * @return - TRUE if all permissions have been granted, FALSE if at least one permission remains denied
     */
    private static boolean checkAndUpdatePermissionRequest(PermissionRequest permissionRequest) {
        // Held permissions are marked Granted and missing ones keep their status. An empty
        // permission list counts as all granted.
        boolean allPermissionsGranted = true;
        List<RuntimePermission> permissions = new ArrayList<>(permissionRequest.getPermissions());

        for (RuntimePermission permission : permissions) {
            if (hasPermission(permissionRequest.getContext(), permission)) {
                permission.setStatus(RuntimePermission.Status.Granted);
            } else {
                allPermissionsGranted = false;
            }
        }

        return allPermissionsGranted;
    }

    /**
     * Handle services asynchronously. This method attempts to dispatch a result carried by the
     * request's intent. If no result could be dispatched and a request has been run before,
     * a notification is sent instead of adding the request to the list of requests.
     *
     * @param permissionRequest
     */
    private static void handleServiceRequest(PermissionRequest permissionRequest) {
        // There are two outcomes. If the request's Intent carries a result, the listener gets it
        // and nothing is posted. Otherwise a notification is posted, but only after some listener
        // request has set the has-been-run flag.
        Context context = permissionRequest.getContext();
        // Attempt to dispatch request. This is used when the user has accepted or declined the permission.
        PermissionRequest dispatchRequest =
                decodeAndDispatchResult(permissionRequest.getIntent(), permissionRequest.getListener());

        // Retrieve flag indicating if a request was ever run
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                RUNTIME_PERMISSION_SHARED_PREFS, Context.MODE_PRIVATE);
        boolean hasReceiverBeenTriggered = sharedPrefs.getBoolean(
                RUNTIME_PERMISSION_SHARED_PREF_HAS_BEEN_RUN_KEY, false);

        // Notify the user if no result could be dispatched and a request has
        // executed at least once
        if (hasReceiverBeenTriggered && dispatchRequest == null) {
            Intent dispatchIntent
                    = new Intent(permissionRequest.getContext(), PermissionRequestActivity.class);

            // Only the parcelled fields travel in this extra, so the activity gets the request
            // without Context or listener.
            dispatchIntent.putExtra(PermissionManager.KEY_PERMISSION_REQUEST, permissionRequest);
            // FLAG_UPDATE_CURRENT with a fixed request code means a later request's extras replace
            // those of an earlier notification that is still pending.
            PendingIntent dispatchPendingIntent
                    = PendingIntent.getActivity(permissionRequest.getContext(), NOTIFICATION_REQUEST_CODE, dispatchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Title and text ids of 0 select the default strings. The default text is formatted
            // with the app's label.
            Notification n = new NotificationCompat.Builder(permissionRequest.getContext())
                    .setContentIntent(dispatchPendingIntent)
                    .setSmallIcon(permissionRequest.getIconId())
                    .setContentTitle(permissionRequest.getTitleId() == 0 ? context.getString(R.string.apiconcierge_notification_default_title) : context.getString(permissionRequest.getTitleId()))
                    .setContentText(permissionRequest.getTextId() == 0 ? String.format(context.getString(R.string.apiconcierge_notification_default_text), context.getApplicationInfo().loadLabel(context.getPackageManager())) : context.getString(permissionRequest.getTextId()))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(permissionRequest.getTextId() == 0 ? String.format(context.getString(R.string.apiconcierge_notification_default_text), context.getApplicationInfo().loadLabel(context.getPackageManager())) : context.getString(permissionRequest.getTextId())))
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_REQUEST_CODE, n);
        }
    }

    /**
     * Register a PermissionRequest with the PermissionManager.
     *
     * @param request to be registered
     */
    static int addPermissionRequest(PermissionRequest request) {
        // Ids start at 1 and grow by one per registration.
        synchronized (PermissionManager.class) {
            sRequestId++;
            int id = sRequestId;
            REQUESTS.put(id, request);
            return id;
        }
    }

    /**
     * Returns a PermissionRequest that was previous registered using the
     * {@see addPermissionRequest} method. If an invalid or unregistered PermissionRequestId is
     * passed in, a null value is returned.
     *
     * @param id of the previously registered PermissionRequest
     * @return PermissionRequest identified by id; null if no PermissionRequest exists
     */
    static PermissionRequest getPermissionRequest(int id) {
        return REQUESTS.get(id);
    }

    /**
     * Notifies the developer of the result for all permissions associated with RequestId identified by id.
     * If the identified request has a PendingIntent, that PendingIntent is sent.
     * Otherwise, the developer will receive a notification on the identified PermissionRequest listener.
     * NOTE: Identified request will be removed from this class after this method is invoked.
     *
     * @param id of the previously registered PermissionRequest
     */
    static void permissionRequestComplete(int id) {
        // The request is removed before notifying, so a repeated call with the same id does
        // nothing.
        PermissionRequest request = REQUESTS.get(id);

        if (request != null) {
            REQUESTS.remove(id);
            notify(request);
        }
    }

    /**
     * Determines if this app holds the specified permission.
     *
     * @param context
     * @param deviceRuntimePermission
     * @return <code>True</code> if the specified permission is granted.
     *         <code>False</code> if the specified permission has been denied.
     */
    public static boolean hasPermission(Context context, String deviceRuntimePermission) {
        return ContextCompat.checkSelfPermission(context, deviceRuntimePermission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This method checks to see if the permission has been stamped granted, it does not check the
     * actual permission when explicitly overridden
     *
     * @param context
     * @param permission - the permission to check
     * @return true if the permission is granted, false if not granted
     */
    public static boolean hasPermission(Context context, RuntimePermission permission) {
        // With an override, the stored flag decides and the platform grant is never checked. A
        // name that was never stored reads as not granted.
        if (permission.hasProtectionOverride()) {
            SharedPreferences sharedPref =
                    context.getSharedPreferences(PermissionManager.RUNTIME_PERMISSION_SHARED_PREFS,
                            Context.MODE_PRIVATE);
            return sharedPref.getBoolean(permission.getName(), false);
        } else {
            return hasPermission(context, permission.getName());
        }
    }

    /**
     * This method checks to see if the list of permission have been granted, it does not check the
     * actual permissions when explicitly overridden
     *
     * @param context
     * @param permissions - the List of permissions to check, must contain only String objects or RuntimePermission
     *                    objects, any other object will result in an IllegalArgumentException being thrown.
     * @return true if the permissions are granted, false if not granted
     */
    public static boolean hasPermissions(Context context, List<?> permissions) {
        // Stops at the first denied entry, so an unsupported object after it is never reached. An
        // empty list returns true.
        for (final Object permission : permissions) {
            boolean granted = false;
            if (permission instanceof String) {
                granted = hasPermission(context, (String) permission);
            } else if (permission instanceof RuntimePermission) {
                granted = hasPermission(context, (RuntimePermission) permission);
            } else {
                throw new IllegalArgumentException("found object that was not instance of String or RuntimePermission");
            }
            if (!granted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enforces whether or not the client app holds the specified permission. Requesting permissions should
     * be done before enforcing and should not be managed by this method. It serves as an explicit and complete
     * enforcement point.
     *
     * @param context
     * @param deviceRuntimePermission
     * @return <code>True</code> if the specified permission is granted.
     *         <code>False</code> if the specified permission has been denied.
     */
    public static boolean enforcePermission(Context context, String deviceRuntimePermission) {
        // Same check as hasPermission(Context, String).
        return ContextCompat.checkSelfPermission(context, deviceRuntimePermission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This method is used internally to dispatch the results from a service asynchronously.
     * The extras are decoded and the results forwarded back to the developer. The decoded
     * PermissionRequest is returned for further evaluation.
     *
     * @param serviceIntent - the 'request granted' intent
     * @param listener      - the returning notification is to be executed upon
     */
    static PermissionRequest decodeAndDispatchResult(Intent serviceIntent, PermissionRequestListener listener) {
        // A null Intent returns before the listener check, so a listener is required only when
        // there is an Intent to decode.
        if (serviceIntent == null) {
            return null;
        }

        if (listener == null) {
            throw new IllegalArgumentException("Expect non-null listener");
        }

        if (!serviceIntent.hasExtra(KEY_PERMISSION_REQUEST)) {
            return null;
        }

        PermissionRequest originalRequest = serviceIntent.getParcelableExtra(KEY_PERMISSION_REQUEST);
        if (originalRequest == null) {
            return null;
        }

        // Notify context of permission request completion
        PermissionRequest tmpRequest =
                new PermissionRequest.Builder(originalRequest).setListener(listener).setPendingIntent(null).build();
        // The copy drops the PendingIntent, so notify takes the listener branch instead of sending
        // the PendingIntent again. The decoded request is returned, not the copy.
        notify(tmpRequest);

        return originalRequest;
    }

    /**
     * Helper method to notify permission request has all permission already granted.
     * This method will simply invoke listener callback on this request without starting PermissionRequestActivity.
     *
     * @param permissionRequest to be notified
     */
    private static void notifyAllPermissionAlreadyGranted(PermissionRequest permissionRequest) {
        removeNotificationForPermissionCheck(permissionRequest);
        if (permissionRequest.getListener() != null) {
            permissionRequest.getListener().onPermissionGranted(permissionRequest);
        }
    }

    private static void removeNotificationForPermissionCheck(PermissionRequest permissionRequest) {
        // Remove existing notification.
        NotificationManager notificationManager =
                (NotificationManager) permissionRequest.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_REQUEST_CODE);
    }

    /**
     * Notify PermissionRequest listener or PendingIntent of permission state.
     *
     * @param permissionRequest - request to notify upon
     */
    private static void notify(PermissionRequest permissionRequest) {
        // A denied essential permission takes precedence: the listener gets
        // onEssentialPermissionDenied even when optional ones are also denied. The array holds
        // every denied permission of both kinds.
        boolean foundEssentialPermissionDenied = false;
        boolean foundOptionalPermissonDenied = false;
        List<RuntimePermission> deniedPermissions = new ArrayList<>();

        for (RuntimePermission perm : permissionRequest.getPermissions()) {
            if (!perm.isGranted()) {
                if (perm.isEssential()) {
                    foundEssentialPermissionDenied = true;
                } else {
                    foundOptionalPermissonDenied = true;
                }

                deniedPermissions.add(perm);
            }
        }

        // The PendingIntent is sent whatever the outcome; a cancelled PendingIntent is only
        // logged.
        if (permissionRequest.getPendingIntent() != null) {
            // Build intent and callback developer's pendingIntent
            Intent callbackIntent = new Intent();
            callbackIntent.putExtra(KEY_PERMISSION_REQUEST, permissionRequest);
            try {
                permissionRequest.getPendingIntent().send(permissionRequest.getContext(), CLIENT_PENDING_INTENT_INVOCATION_CODE, callbackIntent);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // If all necessary permissions are granted, notification can be removed at this point
            if (!foundEssentialPermissionDenied && !foundOptionalPermissonDenied) {
                // If anything was denied, the notification stays in place.
                removeNotificationForPermissionCheck(permissionRequest);
            }
        } else {
            // Notify client
            final RuntimePermission[] permissionsDenied =
                    deniedPermissions.toArray(new RuntimePermission[deniedPermissions.size()]);
            if (foundEssentialPermissionDenied) {
                permissionRequest.getListener().onEssentialPermissionDenied(permissionRequest, permissionsDenied);
            } else if (foundOptionalPermissonDenied) {
                permissionRequest.getListener().onOptionalPermissionDenied(permissionRequest, permissionsDenied);
            } else {
                removeNotificationForPermissionCheck(permissionRequest);
                Intent intent = new Intent("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED");
                intent.setData(Uri.parse("package://" + permissionRequest.getContext().getPackageName()));
                permissionRequest.getContext().sendBroadcast(intent);
                permissionRequest.getListener().onPermissionGranted(permissionRequest);
            }
        }
    }
}
