package com.garrobex.productivityedge;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;

import bb.aosp21.android.content.BbContentResolver;
import bb.aosp21.android.content.BbContext;
import bb.aosp21.android.content.pm.BbPackageManager;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.internal.MenuServiceRegistryContract;
import com.garrobex.productivityedge.content.BaseContentObserver;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileHelper;
import com.garrobex.productivityedge.content.UserIntent;
import com.garrobex.productivityedge.content.message.MessageMimetypeStateResource;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.AutoDisableEvent;
import com.garrobex.productivityedge.telemetry.events.SettingChangedEvent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helper functions used by the edge service.
 */
public class Utilities {

    /**
     * Size of RAM that is defined as low performance
     */
    public static final int LOW_MEMORY_DEVICES_THRESHOLD_GB = 4;

    /**
     * 1073741824 still fits in an int. Holding it as a double makes the division in
     * isDeviceLowPerformance floating point instead of truncating.
     */
    public static final double BYTES_TO_GB = 1024 * 1024 * 1024;

    private static final String MENU_BUNDLE_KEY = "com.garrobex.menu.service.type";
    private static final String MENU_REQUESTED_ITEMS_BUNDLE_KEY = "com.garrobex.menu.service.items";
    private static final String MENU_GUEST_PROVIDERS_BUNDLE_KEY = "com.garrobex.menu.service.guests";
    private static final String MENU_EXISTING_MENUITEMDETAILS_BUNDLE_KEY = "com.garrobex.menu.service.existingMenuItemDetails";
    private static final String MENU_PREVIOUS_REQUESTED_ITEMS_BUNDLE_KEY = "com.garrobex.menu.service.previousItems";
    private static final String PROVIDER_CALL_METHOD = "getMenuItems";
    /**
     * The reply lists its items under the same key the request used for the requested items.
     */
    private static final String PROVIDER_RESULT_BUNDLE_KEY = "com.garrobex.menu.service.items";

    private static final String TAG = "EdgeService";

    public static final String SETTINGS_PREFERENCE_FILE = "edge_service_settings";

    private Utilities() {
        // do nothing
    }

    /**
     * See if the device is classified as low performance
     * @param context which will be used to get the activity manager service
     * @return true if the device should be classified as a low performance device, false otherwise
     */
    public static boolean isDeviceLowPerformance(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Total RAM is rounded up to whole GiB before the comparison. 3.7 GiB counts as 4 and is
        // low performance, while 4.2 GiB counts as 5 and is not. Devices on API level 25 or lower
        // are never low performance, whatever their memory.
        return Math.ceil(memoryInfo.totalMem / BYTES_TO_GB) <= LOW_MEMORY_DEVICES_THRESHOLD_GB &&
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1;
    }

    private static final String SYSTEM_SETTINGS_PROD_EDGE_ENABLED = "bbry_productivity_edge_enable";

    /**
     * True if foreground notification is active.
     */
    private static boolean mForeground = false;

    private static final int ONGOING_NOTIFICATION_ID = 3061984;

    public static void startForeground(EdgeService service) {
        boolean lowShape = isWhitelistedDevice();
        // mForeground is shared by the whole process and stops the notification from being posted
        // twice. On models outside the whitelist nothing happens and the flag stays false.
        if (service != null && !mForeground && lowShape) {
            Context context = service.getApplicationContext();
            // start foreground notification with low priority, marked as hideable.
            Bundle extra = new Bundle();
            extra.putBoolean("com.garrobex.hideable", true);
            Notification note = new Notification.Builder(context)
                    .setContentTitle(context.getText(R.string.app_name))
                    .setContentText(context.getText(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_arrow_right_active_24dp)
                    .addExtras(extra)
                    .setPriority(Notification.PRIORITY_LOW)
                    .build();
            service.startForeground(ONGOING_NOTIFICATION_ID, note);
            mForeground = true;
        }
    }

    public static void stopForeground(EdgeService service) {
        boolean lowShape = isWhitelistedDevice();
        // The foreground state is only stopped when this class started it, which keeps the flag in
        // step with the service.
        if (service != null && mForeground  && lowShape) {
            // stop foreground and remove the ongoing notification.
            service.stopForeground(true);
            mForeground = false;
        }
    }

    /**
     * Converts a dp value into pixels using the display density.
     *
     * @param dp the original dp value.
     * @return the scaled pixel value.
     */
    public static int dpToPx(final int dp) {
        // 160 dpi is the baseline density, so at 480 dpi 10 dp becomes 30 px. The result is
        // rounded to the nearest pixel.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Converts a dp value into pixels using the horizontal display density.
     *
     * @param dp the original dp value.
     * @return the scaled pixel value.
     */
    public static int dpToXPx(final int dp) {
        // This uses the physical horizontal dpi, which can differ from densityDpi; at an xdpi of
        // 403.4, 10 dp becomes 25 px.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().xdpi / 160f));
    }

    /**
     * Converts a dp value into pixels using the vertical display density.
     *
     * @param dp the original dp value.
     * @return the scaled pixel value.
     */
    public static int dpToYPx(final int dp) {
        // Same as dpToXPx, but with the physical vertical dpi.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().ydpi / 160f));
    }

    /**
     * Converts a pixel value into dp using the display density.
     *
     * @param px the original pixel value.
     * @return the scaled dp value.
     */
    public static int pxToDp(final int px) {
        // Rounding in both directions means a round trip can drift: at 240 dpi, 1 dp becomes 2 px,
        // and 2 px comes back as 1 dp.
        return Math.round(px / (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Converts a horizontal pixel value into dp using the horizontal display density.
     *
     * @param px the original pixel value.
     * @return the scaled dp value.
     */
    public static int xpxToDp(final int px) {
        return Math.round(px / (Resources.getSystem().getDisplayMetrics().xdpi / 160f));
    }

    /**
     * Converts a vertical pixel value into dp using the vertical display density.
     *
     * @param px the original pixel value.
     * @return the scaled dp value.
     */
    public static int ypxToDp(final int px) {
        return Math.round(px / (Resources.getSystem().getDisplayMetrics().ydpi / 160f));
    }

    /**
     * Set the window flag to suppress animations when it is moved.
     *
     * @param windowParams is the layout parameters for window
     */
    public static void supressMoveAnimations(final WindowManager.LayoutParams windowParams) {
        try {
            // privateFlags is a hidden field of LayoutParams, reached by reflection. If it is
            // missing or inaccessible, the exception is logged and the params are left unchanged.
            final Field privateFlags = windowParams.getClass().getField("privateFlags");
            if (null != privateFlags) {
                final int PRIVATE_FLAG_NO_MOVE_ANIMATION = 0x00000040;
                final int flags = privateFlags.getInt(windowParams);
                // Existing private flags are kept; only the no-move-animation bit is added.
                privateFlags.setInt(windowParams, flags | PRIVATE_FLAG_NO_MOVE_ANIMATION);
            }
        } catch (final Exception e) {
            Utilities.log("Failed to set PRIVATE_FLAG_NO_MOVE_ANIMATION.");
        }
    }

    /**
     * Look up the height of the status bar from the system resources
     *
     * @param res is the android resources
     * @return the status bar height in pixels, or 0 if it isn't defined
     */
    public static int getStatusBarHeight(final Resources res) {
        final int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, which maps to a height of 0.
        return (resourceId > 0) ? res.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Log a warning message
     *
     * @param message string containing the message to be logged
     */
    public static void log(final String message) {
        Log.w(TAG, message);
    }

    /**
     * Log an exception
     *
     * @param message  string containing the message to be logged
     * @param exeption exception that should be included with the error
     */
    public static void log(final String message, final Throwable exeption) {
        Log.e(TAG, message, exeption);
    }

    /**
     * Attach profile information to the URI in case the data being queried is from a work or guest profile.
     *
     * @param uri is the source URI
     * @param profile identifier the information is associated with, can be null if the associated data is neither for work or guest
     * @return a new URI based on the source URI that includes profile information, can return the source URI
     */
    public static Uri getProfileUri(final Uri uri, final Profile profile) {
        return (profile != null) ? uri.buildUpon().authority(String.format("%d@%s", profile.userId, uri.getAuthority())).build() : uri;
    }

    /**
     * Safely launch the specified user intent traversing profiles as provided.
     *
     * @param context required to launch the activity and/or query the package manager, cannot be null
     * @param userIntent used to construct the intent for the activity, this operation is ignored if the intent is null
     * @return true if the activity was launched
     */
    public static boolean safeStartActivity(final Context context, final UserIntent userIntent) {
        boolean returnValue = true;

        // try to resolve the intent to an existing activity, this can fail
        final ResolveInfo startIntent = safeResolveActivityForStart(context, userIntent);

        if (null == startIntent) {
            returnValue = false;
            log(String.format("start failed - %s", (null == userIntent || null == userIntent.intent) ? "(none)" : userIntent.intent.toUri(0)));
        } else {
            try {
                // launch the activity in the current user
                if (null == userIntent.profile) {
                    context.startActivity(userIntent.intent);
                } // launch the activity in the profile's user
                else {
                    final UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                    // The profile's user handle selects the target user; the intent is passed with
                    // no options bundle.
                    BbContext.startActivityAsUser(context, userIntent.intent, null, userIntent.profile.userHandle);
                }
            } // launching the activity can throw
            catch (final RuntimeException e) {
                // Any runtime failure, such as a missing activity or a permission denial, is
                // logged and reported as false.
                returnValue = false;
                log(String.format("start failed - %s (%s)", userIntent.intent.toUri(0), ProfileHelper.describe(userIntent.profile)), e);
            }
        }

        return returnValue;
    }

    /**
     * Resolve the user intent to an activity, traversing profiles as provided.
     *
     * @param context required to get the PackageManager, cannot be null
     * @param userIntent is the user intent to resolve, this operation is ignored if the intent is null
     * @return the result of resolving the activity
     */
    public static ResolveInfo safeResolveActivityForStart(final Context context, final UserIntent userIntent) {
        ResolveInfo returnValue = null;

        try {
            // A null context, user intent or intent gives null without logging.
            if ((null != context) && (null != userIntent) && (null != userIntent.intent)) {
                // if explicit instructions were set for the package and class
                if (null != userIntent.intent.getComponent()) {
                    if (null == userIntent.profile) {
                        // An explicit component is resolved with flags 0, so the named activity is
                        // found even without CATEGORY_DEFAULT.
                        returnValue = context.getPackageManager().resolveActivity(userIntent.intent, 0);
                    } else {
                        returnValue = BbPackageManager.resolveActivityAsUser(context.getPackageManager(), userIntent.intent, 0,
                                userIntent.profile.userId);
                    }
                } else {
                    if (null == userIntent.profile) {
                        // Implicit intents are limited to activities that declare
                        // CATEGORY_DEFAULT, the same set startActivity accepts for an implicit
                        // intent.
                        returnValue = context.getPackageManager().resolveActivity(userIntent.intent, PackageManager.MATCH_DEFAULT_ONLY);
                    } else {
                        returnValue = BbPackageManager.resolveActivityAsUser(context.getPackageManager(), userIntent.intent,
                                PackageManager.MATCH_DEFAULT_ONLY, userIntent.profile.userId);
                    }
                }
            }
        } catch (final RuntimeException e) {
            log(String.format("resolve failed - %s (%s)", userIntent.intent.toUri(0), ProfileHelper.describe(userIntent.profile)), e);
        }

        return returnValue;
    }

    /**
     * Safely query content providers using a content resolver.
     *
     * @param contentResolver is used to query the content provider, cannot be null
     * @param uri is the requested content subset, cannot be null
     * @param projection to limit the returned data (can be null, a subset of columns, or empty)
     * @param selection to limit the returned content to the subset that meets requirements (can be null)
     * @param selectionArgs to fill in the selection string (can be null)
     * @param sortOrder for the data (can be null)
     * @return a cursor to the requested content provider data, can return null if it failed to query the content provider for any reason
     */
    public static Cursor safeQuery(final ContentResolver contentResolver, final Uri uri, final String[] projection, final String selection,
                                   final String[] selectionArgs, final String sortOrder) {
        Cursor returnValue = null;

        try {
            // Any runtime failure is logged and turned into a null cursor. Callers must treat null
            // as no data and close a non-null cursor themselves.
            returnValue = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } // the query can fail and throw an exception
        catch (final RuntimeException e) {
            log(String.format("query failed - %s", (null == uri) ? "(none)" : uri.toString()), e);
        }

        return returnValue;
    }

    /**
     * Safely query content providers using a content provider client.
     *
     * @param contentProviderClient is used to query the content provider, can be null
     * @param uri is the requested content subset, cannot be null
     * @param projection to limit the returned data (can be null, a subset of columns, or empty)
     * @param selection to limit the returned content to the subset that meets requirements (can be null)
     * @param selectionArgs to fill in the selection string (can be null)
     * @param sortOrder for the data (can be null)
     * @return a cursor to the requested content provider data, can return null if it failed to query the content provider for any reason
     */
    public static Cursor safeQuery(final ContentProviderClient contentProviderClient, final Uri uri, final String[] projection,
                                   final String selection, final String[] selectionArgs, final String sortOrder) {
        Cursor returnValue = null;

        try {
            // A null client returns null without logging anything.
            if (null != contentProviderClient) {
                returnValue = contentProviderClient.query(uri, projection, selection, selectionArgs, sortOrder);
            } // the provider process went away
        } catch (final DeadObjectException e) {
            log(String.format("query failed because content provider disappeared, need to reconnect - %s",
                    (null == uri) ? "(none)" : uri.toString()));
        } // the remote call to the provider failed
        catch (final RemoteException e) {
            log(String.format("query failed because content provider disappeared, need to reconnect - %s",
                    (null == uri) ? "(none)" : uri.toString()));
        } // something else is wrong, log it
        catch (final Exception e) {
            log(String.format("content provider client query failed - %s",
                    (null == uri) ? "(none)" : uri.toString()), e);
        }

        return returnValue;
    }

    /**
     * Close the content provider client
     *
     * @param contentProviderClient to close
     */
    public static void safeClose(final ContentProviderClient contentProviderClient) {
        try {
            if (null != contentProviderClient) {
                // ContentProviderClient.close() exists from API 24; earlier releases only offer
                // release().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentProviderClient.close();
                } else {
                    contentProviderClient.release();
                }
            }
        } // something catastrophic is wrong, log it
        catch (final Exception e) {
            log(String.format("content provider client close failed"), e);
        }
    }

    /**
     * Safely update content providers using a content resolver.
     *
     * @param contentResolver is used to update the content provider, cannot be null
     * @param uri is the source for the requested content, cannot be null
     * @param contentValues contains the data to update, cannot be null
     * @return the number of rows updated
     */
    public static int safeUpdate(final ContentResolver contentResolver, final Uri uri, final ContentValues contentValues) {
        int returnValue = 0;

        try {
            // A return of 0 means either that no rows matched or that the update failed; the two
            // cannot be told apart.
            returnValue = contentResolver.update(uri, contentValues, null, null);
        } // the update can fail and throw an exception
        catch (final RuntimeException e) {
            log(String.format("update failed - %s", (null == uri) ? "(none)" : uri.toString()), e);
        }

        return returnValue;
    }

    /**
     * Safely update content providers using a content provider client.
     *
     * @param contentProviderClient is used to update the content provider, cannot be null
     * @param uri is the source for the requested content, cannot be null
     * @param contentValues contains the data to update, cannot be null
     * @return the number of rows updated
     */
    public static int safeUpdate(final ContentProviderClient contentProviderClient, final Uri uri, final ContentValues contentValues) {
        int returnValue = 0;

        try {
            // A null client throws here and lands in the catch below, giving 0.
            returnValue = contentProviderClient.update(uri, contentValues, null, null);
        } // something catastrophic is wrong, log it
        catch (final Exception e) {
            log(String.format("content provider client update failed - %s",
                    (null == uri) ? "(none)" : uri.toString()), e);
        }


        return returnValue;
    }

    /**
     * Acquire a content provider client that allows the process reference count to zero and the client to become invalid mid-session.
     *
     * @param contentResolver used to acquire the provider client, cannot be null
     * @param authority URI of the content provider whose interface we are trying to acquire, cannot be null
     * @return the provider interface or null if one cannot be acquired
     */
    public static ContentProviderClient safeAcquireUnstableContentProviderClient(final ContentResolver contentResolver, final Uri authority) {
        ContentProviderClient returnValue = null;

        try {
            // A client acquired here has to be released with safeClose. A failure to acquire is
            // logged and gives null.
            returnValue = contentResolver.acquireUnstableContentProviderClient(authority);
        } catch (final Exception e) {
            log(String.format("failed to acquire unstable provider client - %s",
                    (null == authority) ? "(none)" : authority.toString()), e);
        }

        return returnValue;
    }

    /**
     * Safely register content observers using a content resolver.
     *
     * @param contentResolver is used to register the observer, cannot be null
     * @param uri is the source of content to observe, cannot be null
     * @param notifyForDescendents flag indicating whether to include changes to the children of the specified uri
     * @param contentObserver is the observer whose onChange method will be notified of changes, cannot be null
     * @param profile associated with the observed data, can be null if the associated data is neither for work or guest
     */
    public static void safeRegisterContentObserver(final ContentResolver contentResolver, final Uri uri, final boolean notifyForDescendents,
                                                   final BaseContentObserver contentObserver, final Profile profile) {
        try {
            // Without a profile the observer is registered for the current user, otherwise for the
            // profile's user id.
            if (null == profile) {
                contentResolver.registerContentObserver(uri, notifyForDescendents, contentObserver);
            } else {
                BbContentResolver.registerContentObserver(contentResolver, uri, notifyForDescendents, contentObserver, profile.userId);
            }
        } catch (final RuntimeException e) {
            log(String.format("registration failed - %s (%s)", (null == uri) ? "(none)" : uri.toString(), ProfileHelper.describe(profile)), e);
        }
    }

    /**
     * Safely unregister content observers using a content resolver.
     *
     * @param contentResolver is used to unregister the observer, cannot be null
     * @param contentObserver is the observer being unregistered, cannot be null
     */
    public static void safeUnregisterContentObserver(final ContentResolver contentResolver, final BaseContentObserver contentObserver) {
        try {
            // A null observer is a no-op.
            if (null != contentObserver) {
                contentResolver.unregisterContentObserver(contentObserver);
            }
        } catch (final RuntimeException e) {
            if (null != contentObserver) {
                log(String.format("unregistration failed - %s", ProfileHelper.describe(contentObserver.profile)), e);
            }
        }
    }

    @Nullable
    public static UserIntent getDefaultActionFromMenuProvider(final ContentResolver contentResolver, final ClassLoader classLoader, final Profile profile, final String mimeType, final Uri dataUri, final long state, final long account) {
        UserIntent defaultIntent = null;
        // request type 8 asks for the default action
        List<MenuItemDetails> details = getMenuItemDetails(contentResolver, classLoader, profile, mimeType, dataUri, state, account, 8);

        // Only the first returned item is used as the default action; a null or empty list gives
        // null.
        if (details != null && details.size() > 0) {
            defaultIntent = new UserIntent(details.get(0).getIntent(), profile);
        } else {
            log("Failed to find a matching menu intent for the default action");
        }

        return defaultIntent;
    }

    public static UserIntent getActionFromMenuProvider(final ContentResolver contentResolver, final ClassLoader classLoader, final Profile profile, final String mimeType, final Uri dataUri, final long state, final long account, int actionID) {
        // request type 16 asks for all menu items
        List<MenuItemDetails> details = getMenuItemDetails(contentResolver, classLoader, profile, mimeType, dataUri, state, account, 16);

        if (details != null) {
            // The first item whose menu action equals actionID wins. Every item up to and
            // including it is logged at warning level.
            for (MenuItemDetails detail : details) {
                Log.w(TAG, "menu item details: mime type: " + mimeType + " detail: " + detail + " action: " + detail.getMenuAction());

                if (detail.getMenuAction() == actionID) {
                    return new UserIntent(detail.getIntent(), profile);
                }
            }

        }

        return null;
    }

    @Nullable
    public static List<MenuItemDetails> getMenuItemDetails(final ContentResolver contentResolver, final ClassLoader classLoader, final Profile profile, final String mimeType, final Uri dataUri, final long state, final long account, final int requestType) {
        List<MenuItemDetails> result = null;
        String hostUri = null;

        // If any of these is null, the result is null and no provider is queried.
        if ((null != contentResolver) && (null != classLoader) && (null != dataUri)) {
            try {
                // find the provider that owns the mime type
                final Cursor hosts = safeQuery(contentResolver, getProfileUri(MenuServiceRegistryContract.Providers.CONTENT_URI, profile), null,
                        null, new String[]{mimeType}, null);

                // The mime type is sent as the only selection argument, with a null selection
                // string.
                if (null != hosts) {
                    if (hosts.moveToFirst()) {
                        final int isOwnerColumnIndex = hosts.getColumnIndex("isowner");
                        final int hostColumnIndex = hosts.getColumnIndex("provideruri");

                        // The first row with a nonzero isowner value supplies the provider Uri. If
                        // no row qualifies, hostUri stays null and no call is made.
                        for (int i = 0; i < hosts.getCount(); i++) {
                            if (0 != hosts.getInt(isOwnerColumnIndex)) {
                                hostUri = hosts.getString(hostColumnIndex);
                                break;
                            }

                            hosts.moveToNext();
                        }
                    }

                    // The cursor is closed before the remote call is made.
                    hosts.close();
                }

                // ask the owning provider for its menu items
                if (null != hostUri) {
                    final Uri providerUri = Uri.parse(hostUri);

                    if (null != providerUri) {
                        // request a single item
                        final RequestedItem requestedItem = new RequestedItem(dataUri, mimeType, state, account);
                        final ArrayList<RequestedItem> requestedItems = new ArrayList<>();
                        requestedItems.add(requestedItem);
                        final Bundle bundle = new Bundle();
                        bundle.putInt(MENU_BUNDLE_KEY, requestType);
                        bundle.putParcelableArrayList(MENU_REQUESTED_ITEMS_BUNDLE_KEY, requestedItems);
                        // The guest, existing-details and previous-items lists are sent empty
                        // rather than left out of the bundle.
                        bundle.putParcelableArrayList(MENU_GUEST_PROVIDERS_BUNDLE_KEY, new ArrayList<Uri>());
                        bundle.putParcelableArrayList(MENU_EXISTING_MENUITEMDETAILS_BUNDLE_KEY, new ArrayList<MenuItemDetails>());
                        bundle.putParcelableArrayList(MENU_PREVIOUS_REQUESTED_ITEMS_BUNDLE_KEY, new ArrayList<RequestedItem>());

                        try {
                            // the reply needs a class loader that can unparcel the menu item details
                            final Bundle results = contentResolver.call(getProfileUri(providerUri, profile), PROVIDER_CALL_METHOD, null, bundle);

                            if (null != results) {
                                // The bundle unparcels its contents on first access, so the class
                                // loader must be set before getParcelableArrayList. Set
                                // afterwards, the menu item details could not be read back.
                                results.setClassLoader(classLoader);
                                result = results.getParcelableArrayList(PROVIDER_RESULT_BUNDLE_KEY);
                            }
                        } catch (final RuntimeException e) {
                            log(String.format("remote call failed - %s (%s)", mimeType, ProfileHelper.describe(profile)), e);
                        }
                    }
                }
            } catch (final RuntimeException e) {
                log(String.format("intent provider request failed - %s (%s)", mimeType, ProfileHelper.describe(profile)), e);
            }
        }

        return result;
    }

    /**
     * Decode a bitmap from a URI, can be used to load a contact photo
     *
     * @param contentResolver  used to open the URI if the image is stored in a content provider, cannot be null
     * @param uri of the image to open, cannot be null
     * @param profile associated with the bitmap, can be null if the associated data is neither for work or guest
     * @return the bitmap loaded from the URI or null
     */
    @Nullable
    public static Bitmap safeDecodeBitmapFromUri(final ContentResolver contentResolver, final Uri uri, final Profile profile) {
        Bitmap returnValue = null;

        // The stream is closed by try-with-resources. decodeStream returns null for data it cannot
        // decode, so null also covers a readable but undecodable image.
        try {
            // try to load the URI content as a stream
            try (InputStream inputStream = contentResolver.openInputStream(Utilities.getProfileUri(uri, profile))) {
                // if it worked, try to decode a bitmap from the stream
                returnValue = BitmapFactory.decodeStream(inputStream);
            } // can fail if it can't open the stream because the content provider isn't available
            catch (final IOException e) {
                Utilities.log(String.format("loading image failed - %s (%s)", (null != uri) ? uri.toString() : "(none)",
                        ProfileHelper.describe(profile)), e);
            }
        } // can throw an exception if the bitmap is too large to load
        catch (final RuntimeException e) {
            Utilities.log(String.format("loading image failed - %s (%s)", (null != uri) ? uri.toString() : "(none)",
                    ProfileHelper.describe(profile)), e);
        }

        return returnValue;
    }

    /**
     * Julian day of the calendar's time, using the calendar's time zone offset at that time.
     */
    public static int getJulianDayBasedOnTimeZone(Calendar calendar) {
        // Time.getJulianDay takes the offset in seconds, so the millisecond offset is divided by
        // 1000; UTC-5 gives -18000. The offset is taken at the instant itself, so daylight saving
        // is applied per date.
        final TimeZone tz = calendar.getTimeZone();
        long when = calendar.getTimeInMillis();
        return Time.getJulianDay(when, tz.getOffset(when) / DateUtils.SECOND_IN_MILLIS);
    }


    /**
     * Returns the application icon of the package, falling back to the default resource if the package isn't found.
     *
     * @param context is the context
     * @param packageName is the package to retrieve the icon for
     * @param defaultResourceID is the drawable resource id used if the package can't be found
     * @return the icon drawable
     */
    public static Drawable getIcon(Context context, String packageName, int defaultResourceID) {
        Drawable returnDrawable;

        try {
            // The fallback order is the package's own icon, then defaultResourceID, then the
            // built-in error icon.
            returnDrawable = context.getPackageManager().getApplicationIcon(packageName);
        }
        catch (PackageManager.NameNotFoundException e) {
            try {
                returnDrawable = context.getResources().getDrawable(defaultResourceID, null);
            }
            catch (Exception e1) {
                Utilities.log(String.format("loading default icon failed - %d", defaultResourceID), e1);
                returnDrawable = context.getResources().getDrawable(R.drawable.ic_error_white_24dp, null);
            }
        }

        return returnDrawable;
    }

    /**
     * Utilities to deal with icons and drawables.
     */
    private static int sColorIndex = 0;
    private static int sColors[] = { 0xffff0000, 0xff00ff00, 0xff0000ff };

    private static final Rect sOldBounds = new Rect();
    /**
     * The canvas and bounds rect are shared by every call and guarded by synchronizing on sCanvas
     * in createIconBitmap.
     */
    private static final Canvas sCanvas = new Canvas();

    /**
     * Alpha above 128 counts as opaque, both in the border check and in the brightness average.
     */
    private static int ALPHA_THRESHOLD = 128;

    /**
     * The paddings are in units of a 96 px icon and are scaled to the real texture size; 16 on a
     * 48 px texture samples 8 px in.
     */
    private static int GOOGLE_RECOMMENDED_PADDING = 4;

    private static int MESSAGE_RECOMMENDED_PADDING = 16;

    static {
        // The filter clears dithering and turns on bitmap filtering for everything drawn on the
        // shared canvas.
        sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
                Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Returns a BitmapDrawable of the specified icon sized for a tab.
     *
     * @param context  is the application context
     * @param icon     is the Drawable to be built into a BitmapDrawable
     * @return the drawable containing the requested icon
     */
    public static BitmapDrawable createTabIconBitmap(Drawable icon, Context context) {
        final int iconSize = (int) context.getResources().getDimension(R.dimen.tab_icon_size);
        return createIconBitmap(icon, iconSize, GOOGLE_RECOMMENDED_PADDING, context);
    }

    public static BitmapDrawable createMessageIconBitmap(Drawable icon, Context context) {
        final int iconSize = (int) context.getResources().getDimension(R.dimen.message_icon_size);
        return createIconBitmap(icon, iconSize, MESSAGE_RECOMMENDED_PADDING, context);
    }

    public static BitmapDrawable createIconBitmap(Drawable icon, final int iconSize, final int iconPadding, Context context) {
        // The lock on the shared canvas covers the whole method, so calls from different threads
        // run one at a time.
        synchronized (sCanvas) { // we share the statics :-(
            int width = iconSize;
            int height = iconSize;

            int textureWidth = iconSize;
            int textureHeight = iconSize;

            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                // Giving the PaintDrawable the icon size as its intrinsic size makes the aspect
                // ratio step below treat it as square.
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                // A bitmap with no density gets the display density, so its intrinsic size below
                // is reported in display pixels.
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            // Keep the aspect ratio of the source image.
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            float imageRatio = 1;
            // Zero or negative intrinsic sizes fill the whole square and also skip the border
            // shrink below. A 200x100 source at 96 px gives a 96x48 rect, centred with top 24.
            if (sourceWidth > 0 && sourceHeight > 0) {
                imageRatio = (float) sourceWidth / sourceHeight;
                if (sourceWidth > sourceHeight) {
                    height = (int) (width / imageRatio);
                } else if (sourceHeight > sourceWidth) {
                    width = (int) (height * imageRatio);
                }
            }

            // create the image of the texture
            Bitmap bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            // The result is always a square texture iconSize pixels on each side, with the icon
            // centred in it.
            Canvas canvas = sCanvas;
            canvas.setBitmap(bitmap);

            int left = (textureWidth - width) / 2;
            int top = (textureHeight - height) / 2;

            // The bounds are saved here and restored at the end, so the caller's drawable is left
            // as it was.
            sOldBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + width, top + height);
            icon.draw(canvas);

            // Shrink the icon until the sampled border pixels are transparent, down to 80% of its width.
            if (sourceWidth > 0 && sourceHeight > 0) {
                // Pixels sampled on the border (top, left, right, bottom, bottom left).
                int startXY = iconPadding * textureWidth / 96;
                float padding = 1.0f;
                float paddingWidth = width;
                float paddingHeight = height;

                while (true) {
                    int alphaPixelTop;
                    int alphaPixelLeft;
                    int alphaPixelRight;
                    int alphaPixelBottom;
                    int alphaPixelBottomLeft;

                    // startXY is iconPadding * textureWidth / 96, so padding 4 on a 96 px texture
                    // samples 4 px in from each edge. Every sample coordinate has to fall inside
                    // the bitmap.
                    alphaPixelTop = bitmap.getPixel(textureWidth / 2, startXY - 1);
                    alphaPixelLeft = bitmap.getPixel(startXY - 1, textureHeight / 2);
                    alphaPixelRight = bitmap.getPixel(textureWidth - startXY, textureHeight / 2);
                    alphaPixelBottom = bitmap.getPixel(textureWidth / 2, textureHeight - startXY);
                    alphaPixelBottomLeft = bitmap.getPixel(startXY - 1, textureHeight - startXY);

                    boolean mbreak = true;
                    if (Color.alpha(alphaPixelTop) > ALPHA_THRESHOLD
                            || Color.alpha(alphaPixelLeft) > ALPHA_THRESHOLD
                            || Color.alpha(alphaPixelRight) > ALPHA_THRESHOLD
                            || Color.alpha(alphaPixelBottom) > ALPHA_THRESHOLD
                            || Color.alpha(alphaPixelBottomLeft) > ALPHA_THRESHOLD) {
                        // Each pass redraws from the original size minus 2 × padding, and padding
                        // grows by 1 each pass, so a square 96 px icon goes 94, 92, 90 and so on.
                        // The shrink is not cumulative. The longer side also loses padding × 2 ×
                        // imageRatio, which keeps the aspect ratio.
                        if (sourceWidth >= sourceHeight) {
                            height = (int) (paddingHeight - (padding * 2));
                            width = (int) (paddingWidth - (padding * 2 * imageRatio));
                        } else if (sourceHeight > sourceWidth) {
                            height = (int) (paddingHeight - (padding * 2 / imageRatio));
                            width = (int) (paddingWidth - (padding * 2));
                        }

                        int newWidth = height;
                        int newHeight = width;

                        left = (textureWidth - newHeight) / 2;
                        top = (textureHeight - newWidth) / 2;

                        // The texture is cleared before each redraw so pixels from the earlier,
                        // larger draw do not stay on the sampled border.
                        bitmap.eraseColor(0);
                        icon.setBounds(left, top, left + newHeight, top + newWidth);
                        icon.draw(canvas);

                        mbreak = false;
                    }
                    padding += 1.0f;
                    // The loop ends once all five samples are at or below the alpha threshold, or
                    // once the width falls under 80% of its starting value. A square 96 px icon
                    // therefore stops at 76 px at the latest.
                    if (mbreak || width / paddingWidth < 0.8) {
                        break;
                    }
                }
            }

            icon.setBounds(sOldBounds);
            // Detaching the bitmap keeps the shared canvas from holding on to the last result.
            canvas.setBitmap(null);

            return new BitmapDrawable(bitmap);
        }
    }

    private static float DESIRED_MESSAGE_ICON_BRIGHTNESS = 255f;
    private static float DESIRED_ICON_BRIGHTNESS_AVERAGE_RATIO = 0.75f;
    private static float DESIRED_ICON_CONTRAST_RATIO = 0.8f;
    private static float BRIGHTNESS_CUTOUT_THRESHOLD = 0.8f;

    public static void normalizeIconBitmap(Drawable icon, Context context, MessageMimetypeStateResource messageExtension) {
        BitmapDrawable bitmap = createMessageIconBitmap(icon, context);
        Bitmap bmIcon = bitmap.getBitmap();

        float maxBrightness = 0f;
        double averageBrightness = 0;
        int pixels = 0;
        for (int i = 0; i < bmIcon.getWidth(); i++) {
            for (int j = 0; j < bmIcon.getHeight(); j++) {

                final int color = bmIcon.getPixel(i, j);

                // Red, green and blue are weighted 0.21, 0.72 and 0.07, then scaled by alpha so
                // translucent pixels count as darker.
                final float brightness = 0.21f * Color.red(color) + 0.72f * Color.green(color) + 0.07f * Color.blue(color);
                final float alphaBrightness = brightness * (Color.alpha(color) / 255f);
                if (alphaBrightness >= maxBrightness) {
                    maxBrightness = alphaBrightness;
                }

                // Only lit pixels with alpha above the threshold enter the average, while
                // maxBrightness looks at every pixel.
                if (alphaBrightness > 0 && Color.alpha(color) > ALPHA_THRESHOLD) {
                    averageBrightness += alphaBrightness;
                    pixels += 1;
                }
            }
        }
        averageBrightness = averageBrightness / pixels;

        // This multiplier maps the brightest pixel to 255; a maximum of 200 gives 1.275.
        float brightnessMultiplier = (maxBrightness > 0) ? DESIRED_MESSAGE_ICON_BRIGHTNESS / maxBrightness : 1f;

        // If the average is under 75% of the maximum, the average is mapped to 255 instead. For
        // example, max 200 with average 120 gives 255 / 120 = 2.125.
        if (averageBrightness / maxBrightness < DESIRED_ICON_BRIGHTNESS_AVERAGE_RATIO) {
            brightnessMultiplier = DESIRED_MESSAGE_ICON_BRIGHTNESS / (float) averageBrightness;
        }

        // The stored icon is the resized message bitmap, not the drawable that was passed in.
        messageExtension.icon = bitmap;
        messageExtension.adjustment = brightnessMultiplier;
    }


    public static boolean isGoogleServicesDisabled(){
        boolean googleServicesDisabled = false;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class);
            // android.os.SystemProperties is hidden, so it is reached by reflection. Only the
            // exact value "disabled" counts, and any reflection failure gives false.
            String googleServicesProperty = (String) m.invoke(null, "ro.product.google.services");

            if ("disabled".equals(googleServicesProperty)){
                googleServicesDisabled = true;
            }else{
                googleServicesDisabled = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught in isGoogleServicesDisabled() assuming is not Chinese Device");
        }
        if (googleServicesDisabled){
            Log.d(TAG, "Google Services disabled");
        }else{
            Log.d(TAG, "Google Services not disabled");
        }
        return googleServicesDisabled;
    }

    public static void runDelayed(Runnable runnable, long delay) {
        runDelayed(runnable, delay, null);
    }

    public static void runDelayed(Runnable runnable, long delay, Looper looper) {
        Handler handler;
        if (looper != null) {
            // With no looper the Handler binds to the calling thread's looper, so the two-argument
            // runDelayed must be called on a thread that has one.
            handler = new Handler(looper);
        } else {
            handler = new Handler();
        }
        handler.postDelayed(runnable, delay);
    }

    private static final int GARBAGE_COLLECTOR_DELAY = 1000;

    public static void runDelayedGarbageCollector() {
        // run garbage collection after a delay
        runDelayed(new Runnable() {
            @Override
            public void run() {
                garbageCollection();
            }
        }, GARBAGE_COLLECTOR_DELAY);
    }

    public static void garbageCollection() {
        // run the garbage collection
        System.runFinalization();
        System.gc();

        reportMemory("post GC: ");
    }

    public static void reportMemory(String prefix) {
        // "% free" is the share of the maximum heap the runtime has not yet claimed (1 - total /
        // max). It is not the free space inside the current heap.
        Log.d(TAG, prefix + " memory: % free: " + 100.0f * (1.0f - (float) Runtime.getRuntime().totalMemory() / (float) Runtime.getRuntime().maxMemory())
                + " free: " + Runtime.getRuntime().freeMemory()
                + " used: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                + " total: " + Runtime.getRuntime().totalMemory()
                + " max: " + Runtime.getRuntime().maxMemory());
    }

    public static boolean isWhitelistedDevice() {
        // List of Whitelisted Devices
        String deviceList[] = {"bbb100", "bbd100", "bbe100", "bbf100", "bbg100", "bbh100"};
        boolean whitelisted = false;

        for (String device : deviceList) {
            String modelName = Build.MODEL.toLowerCase();
            // This is a case-insensitive prefix match, so a model such as "BBF100-6" matches
            // "bbf100".
            if (modelName.startsWith(device)) {
                // the model matches a whitelisted device
                whitelisted = true;
                break;
            }
        }

        return whitelisted;
    }

    public static boolean isServiceEnabled(Context context) {
        boolean isEnabled = false;
        try {
            // Only a stored value of exactly 1 enables the service; a missing setting reads as
            // disabled.
            isEnabled = Settings.Secure.getInt(context.getContentResolver(), SYSTEM_SETTINGS_PROD_EDGE_ENABLED) == 1;
        } catch (Settings.SettingNotFoundException e) {
            // if there are no settings, treat the service as disabled
            Log.d(TAG, "Setting isn't present, disabling.");
        }
        return isEnabled;
    }

    public static void disableService(Context context) {
        // The context must be the EdgeService instance, because it is cast to one for the
        // telemetry event.
        Settings.Secure.putInt(context.getContentResolver(), SYSTEM_SETTINGS_PROD_EDGE_ENABLED, 0);
        SettingChangedEvent.fire((EdgeService)context, "disabled");
    }

    /**
     * Disable the service and report the automatic disablement to telemetry.
     * 
     * @param context the edge service
     * @param settingName the reason for disabling
     * @param timeSinceUsage the inactivity time in milliseconds
     */
    public static void autoDisableService(Context context, String settingName, long timeSinceUsage) {
        // The context must be the EdgeService instance, as in disableService. The setting is
        // written before any event is fired.
        Settings.Secure.putInt(context.getContentResolver(), SYSTEM_SETTINGS_PROD_EDGE_ENABLED, 0);
        if(timeSinceUsage > 0) {
            AutoDisableEvent.fire((EdgeService)context, settingName, timeSinceUsage);
        } else {
            AutoDisableEvent.fire((EdgeService)context, settingName);
        }
    }
}
