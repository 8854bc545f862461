package com.garrobex.menu;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.menu.internal.MenuServiceRegistryContract;

/**
 * Hosts convenience methods for registering and deregistering a MenuProvider
 * with the Menu Service (alias B-OIS, BlackBerry Overflow Intent Service).
 *
 */
public final class MenuRegistrar {

    private static final String TAG = "Menu Service";

    /**
     * Values written to the registry's "isowner" column: 1 owner, 0 guest.
     */
    private static final int OWNERSHIP_OWNER = 1;
    private static final int OWNERSHIP_GUEST = 0;
    private static final int OWNERSHIP_ERROR = -1;
    /**
     * NONE and ERROR share -1, so callers of isGuestOrOwner cannot tell "not registered" from
     * "registry unreachable".
     */
    private static final int OWNERSHIP_NONE = OWNERSHIP_ERROR;

    private static final String NOBBCI = "Menu Service in Blackberry Services is unreachable.";

    /**
     * Registers an owner provider. This is a ContentProvider. It must have
     * already been published via a manifest or programmatically prior to
     * registering it as an owner
     *
     * @param context    The calling context
     * @param mimetype   The mimetype that will be provided.
     * @param authUri    The authority Uri of the owner provider
     * @return Whether registration succeeded or failed.
     */
    public static boolean registerOwnerProvider(Context context, final String mimetype, final Uri authUri) {
        return registerProvider(context, mimetype, authUri, OWNERSHIP_OWNER);
    }

    /**
     * Registers a guest provider. This is a ContentProvider. It must have
     * already been published via a manifest or programmatically prior to
     * registering it as a guest
     *
     * @param context    The calling context
     * @param mimetype   The mimetype that will be provided.
     * @param authUri    The authority Uri of the guest provider
     * @return Whether registration succeeded or failed.
     */
    public static boolean registerGuestProvider(Context context, final String mimetype, final Uri authUri) {
        return registerProvider(context, mimetype, authUri, OWNERSHIP_GUEST);
    }

    /**
     * Private method for validating input and stashing the data in a ContentValues so it can be
     * used in a ContentProvider.insert operation.
     *
     * @param context   The calling Context for the Menu Provider.
     * @param mimetype  The mime type of the resource that the menu provider covers.
     * @param authUri   The authority Uri of the Menu Provider.
     * @param ownership The ownership being passed. Either
     *                  {@link #OWNERSHIP_OWNER} or {@link #OWNERSHIP_GUEST}.
     * @return Whether registration succeeded or failed.
     */
    private static boolean registerProvider(Context context, final String mimetype, final Uri authUri, final int ownership) {
        boolean result = false;

        // All four inputs must be present. A Uri whose string form is empty is rejected like a
        // null one.
        if ((context != null) && (authUri != null) && (!TextUtils.isEmpty(mimetype)) && (!TextUtils.isEmpty(authUri.toString()))) {
            ContentResolver cp = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("mimetype", mimetype);
            cv.put("isowner", ownership);
            cv.put("provideruri", authUri.toString());
            try {
                // Success means a non-null row Uri. Any exception, for example when the registry
                // provider is not installed, is logged and yields false.
                Uri insertUri = cp.insert(MenuServiceRegistryContract.Providers.CONTENT_URI, cv);
                if (insertUri != null) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                Log.e(TAG, NOBBCI);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Blindly deregisters a MenuProvider from the MenuService registry.
     *
     * @param context  The calling context.
     * @param mimetype The mimetype pertaining to a provider.
     * @param authUri  The authority Uri pertaining to the provider within the registry.
     * @return True if at least one registry entry was removed, false otherwise or if a problem occurred.
     */
    public static boolean deregisterProvider(Context context, final String mimetype, final Uri authUri) {
        boolean result = false;
        if ((context == null) || (authUri == null) || (TextUtils.isEmpty(authUri.toString())) || (TextUtils.isEmpty(mimetype))) {
            result = false;
        } else {
            ContentResolver cp = context.getContentResolver();
            // Passed positionally with a null selection, so the registry matches them itself. Keep
            // the order: authority first, mime type second.
            String[] args = {authUri.toString(), mimetype};
            try {
                // True only when at least one row was removed. Deregistering something never
                // registered returns false.
                int rowsAffected = cp.delete(MenuServiceRegistryContract.Providers.CONTENT_URI, null, args);
                result = (rowsAffected > 0);
            } catch (Exception e) {
                Log.e(TAG, NOBBCI);
            }
        }
        return result;
    }

    /**
     * Helper method to get the ownership of a MenuProvider
     *
     * @param context  The calling context.
     * @param mimeType The mime type of the provider.
     * @param authUri  The authority Uri of the provider.
     * @return Whether the calling packages is an owner, guest or none!
     */
    private static int isGuestOrOwner(Context context, final String mimeType, final String authUri) {
        int result = OWNERSHIP_NONE;
        if ((context != null) && (!TextUtils.isEmpty(authUri)) && (!TextUtils.isEmpty(mimeType))) {
            ContentResolver cp = context.getContentResolver();
            Cursor c = null;
            try {
                // Filters by mime type only; package and authority are matched locally in the loop
                // below.
                c = cp.query(MenuServiceRegistryContract.Providers.CONTENT_URI, null, null, new String[]{mimeType}, null);
            } catch (Exception e) {
                Log.e(TAG, NOBBCI);
                return OWNERSHIP_ERROR;
            }
            if (c != null) {
                try {
                    int ownerCol = c.getColumnIndex("isowner");
                    int packCol = c.getColumnIndex("package");
                    int authUriColumn = c.getColumnIndex("provideruri");
                    String callingPackage = context.getPackageName();
                    // The first row matching both the calling package and the authority wins. Its
                    // raw isowner value is returned, so a value other than 0 or 1 makes both
                    // amOwner and amGuest false.
                    while (c.moveToNext()) {
                        int owner = c.getInt(ownerCol);
                        String packName = c.getString(packCol);
                        String authUris = c.getString(authUriColumn);
                        if (packName.equals(callingPackage) && authUri.equals(authUris)) {
                            result = owner;
                            break;
                        }
                    }
                } finally {
                    // Closes the cursor on every path once the query has returned one, including
                    // when a column read throws.
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Helper Boolean Wrapper around isGuestOrOwner method for whether a MenuProvider was registered as an owner.
     *
     * @param context  The calling context.
     * @param mimeType The mimetype of the provider.
     * @param authUri  The authority Uri of the provider.
     * @return True if the calling package registered the provider pertaining to
     * the mime type and authority Uri provided as an owner, false otherwise.
     */
    public static boolean amOwner(Context context, final String mimeType, final String authUri) {
        // A query failure returns -1, so this is false on error as well as when not registered.
        return isGuestOrOwner(context, mimeType, authUri) == OWNERSHIP_OWNER;
    }


    /**
     * Helper Boolean Wrapper around isGuestOrOwner method for whether a MenuProvider was registered as a guest.
     *
     * @param context  The calling context.
     * @param mimeType The mimetype for the MenuProvider to be checked.
     * @param authUri  The authority Uri for the MenuProvider to be checked.
     * @return True if the calling package registered the provider pertaining to
     * the mime type and authority Uri provided as a guest, false otherwise.
     */
    public static boolean amGuest(Context context, final String mimeType, final String authUri) {
        // A query failure returns -1, so this is false on error as well as when not registered.
        return isGuestOrOwner(context, mimeType, authUri) == OWNERSHIP_GUEST;
    }

    /**
     * Checks if an owner MenuProvider is registered under a mime type.
     *
     * @param context  The calling context.
     * @param mimeType The mimetype for the MenuProvider to be checked.
     * @return True if an owner MenuProvider is registered under mimeType,
     * false if not.
     */
    public static boolean hasOwner(Context context, final String mimeType) {
        boolean result = false;
        if (context != null && !TextUtils.isEmpty(mimeType)) {
            ContentResolver cp = context.getContentResolver();
            Cursor c = null;
            try {
                c = cp.query(MenuServiceRegistryContract.Providers.CONTENT_URI, null, null, new String[]{mimeType}, null);
            } catch (Exception e) {
                Log.e(TAG, NOBBCI);
                return false;
            }
            if (c != null) {
                try {
                    int ownerCol = c.getColumnIndex("isowner");
                    while (c.moveToNext()) {
                        int owner = c.getInt(ownerCol);
                        // Any non-zero value counts as an owner here, unlike amOwner, which
                        // requires exactly 1. Rows from every package are considered.
                        if (owner != OWNERSHIP_GUEST) {
                            result = true;
                            break;
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Static only class.
     */
    private MenuRegistrar() {
        // Static only
    }
}
