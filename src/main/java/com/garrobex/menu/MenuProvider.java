package com.garrobex.menu;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The MenuProvider is the interface contract between a Menu Provider and the
 * Menu Service (alias B-OIS, BlackBerry Overflow Intent Service).
 *
 * To remove cruft from MenuProvider, but still provide a central point, the
 * implementation has been split into multiple parts:
 *
 * 1. The MenuContract class encapsulates the constants and defines the
 * interface contract between the Menu Service and a Menu Providers
 *
 * 2. The class itself is abstract and only provides
 * the ability to expose {@link #getMenuItems(GetMenuItemsParameters)} to a Menu
 * Provider implementation, via an implementation of the
 * {@link #call(String, String, Bundle)} method. It is highly recommended that a
 * Menu Provider implementation uses this method to obtain a list of
 * MenuItemDetails (list of menu items) that can be displayed to the user.
 * {@link #menuItemDetailsIntersectionDefault(Context, ArrayList, ArrayList)} is also
 * provided for the Menu Service to use as a utility method for intersecting
 * menus between multi-selected items.
 *
 * Remaining methods of ContentProvider are stubbed out as final methods to
 * prevent a Menu Provider implementor from providing spurious implementations
 * that would be considered inconsistent with those used by the Menu Service.
 */

public abstract class MenuProvider extends ContentProvider {
    /**
     * ContentProvider inherited method intercepted so unsupported ContentProvider methods cannot be called.
     *
     */
    public final Bundle call(String method, String request, Bundle args) {
        // Only "getMenuItems" is served and every other method name gets null. The method name
        // must not be null, because equals is called on it.
        if (method.equals("getMenuItems")) {
            return getMenuItems(request, args);
        } else {
            return null;
        }
    }

    /**
     * Unpacks the request Bundle, obtains the menu items and packs them into the result Bundle.
     */
    private Bundle getMenuItems(String request, Bundle extras) {
        // Stays null on both failure paths (missing extras, no requested items), so the caller
        // cannot tell those two cases apart.
        Bundle results = null;
        if (extras == null) {
            Log.e("MenuProvider", "extras is null.");
        } else {
            GetMenuItemsParameters params = new GetMenuItemsParameters();
            // Must happen before the Parcelable lists below are read, so that RequestedItem and
            // MenuItemDetails are unparcelled with this app's class loader.
            extras.setClassLoader(getContext().getClassLoader());
            // Set Menu Type
            int type = MenuContract.Types.TYPE_ALL_MENU;
            // Bundle.getInt returns 0 for a missing key, so an absent type becomes 0 here and then
            // TYPE_NORMAL after validation. The TYPE_ALL_MENU default survives only if getInt
            // throws.
            try {
                type = extras.getInt(MenuContract.TYPE_BUNDLE_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Verify menu type
            if ((type == 0) || ((type | MenuContract.Types.TYPE_ALL) != MenuContract.Types.TYPE_ALL)) {
                // Reached for 0 or for any bit above 0xFF, e.g. 256 | 255 = 511, which is not 255.
                // Combined masks inside 0xFF, such as 3 (normal plus speed triage), pass through
                // unchanged.
                Log.e("MenuProvider", "Bad type specified. Defaulting to Normal");
                type = MenuContract.Types.TYPE_NORMAL;
            }
            params.setType(type);

            // Extract Requested Items
            ArrayList<RequestedItem> items = extras.getParcelableArrayList(MenuContract.REQUESTED_ITEMS_BUNDLE_KEY);
            // May be null; it is stored as is and checked only further down.
            params.setRequestedItems(items);

            // Extract Previous Requested Items
            ArrayList<RequestedItem> previousItems = extras.getParcelableArrayList(MenuContract.PREVIOUS_REQUESTED_ITEMS_BUNDLE_KEY);
            params.setPreviousRequestedItems(previousItems);

            // Extract GuestContentProviders
            ArrayList<Uri> providerUris = extras.getParcelableArrayList(MenuContract.GUEST_PROVIDERS_BUNDLE_KEY);
            // A missing guest list becomes an empty GuestMenuProviders, so implementations never
            // receive a null from getGuestMenuProviders.
            GuestMenuProviders guestMenuProviders = new GuestMenuProviders(providerUris);
            params.setGuestMenuProviders(guestMenuProviders);

            //Extract Existing MenuItemDetails (for Multi)
            ArrayList<MenuItemDetails> existingMenuItemDetails = extras.getParcelableArrayList(MenuContract.EXISTING_MENUITEMDETAILS_BUNDLE_KEY);
            params.setExistingMenuItemDetails(existingMenuItemDetails);

            // The subclass is only asked for items when at least one item was requested. The
            // get(0) calls in GuestMenuProviders depend on this when they are given these
            // parameters.
            if ((items != null) && (items.size() > 0)) {
                // May be null (the default implementation returns null); it is stored under the
                // key regardless.
                ArrayList<MenuItemDetails> menuItemList = getMenuItems(params);
                results = new Bundle();
                // This key has the same string as REQUESTED_ITEMS_BUNDLE_KEY. Because the reply is
                // a fresh Bundle, the two never meet in one Bundle.
                results.putParcelableArrayList(MenuContract.MENUITEMS_BUNDLE_KEY, menuItemList);

            } else {
                Log.e("MenuProvider", "Selected Items is null or empty.");
            }
        }

        return results;
    }

    /**
     * The guest of this MenuProvider will call this function when
     * a list of menu items is needed.
     *
     * @param requestedItems
     * @param type
     * @param guestProviders
     * @param existingMenuItemDetails
     * @return List of menu items that can be displayed to the user.
     * @deprecated Use {@link #getMenuItems(GetMenuItemsParameters)} instead.
     */
    @Deprecated
    protected ArrayList<MenuItemDetails> getMenuItems(ArrayList<RequestedItem> requestedItems, int type, GuestMenuProviders guestProviders, ArrayList<MenuItemDetails> existingMenuItemDetails) {
        // Default returns null. A subclass must override either this overload or the
        // GetMenuItemsParameters one to produce any items.
        return null;
    }

    /**
     * Like {@link #getMenuItems(ArrayList, int, GuestMenuProviders, ArrayList)} with a GetMenuItemsParameters object
     * instead of the native objects.
     *
     * @param getMenuItemsParameters
     * @return List of menu items that can be displayed to the user.
     */
    protected ArrayList<MenuItemDetails> getMenuItems(GetMenuItemsParameters getMenuItemsParameters) {
        // Forwards to the deprecated overload so that subclasses overriding only that one keep
        // working. Overriding this method bypasses it entirely. Previous requested items are not
        // forwarded.
        return getMenuItems(getMenuItemsParameters.getRequestedItems(), getMenuItemsParameters.getType(), getMenuItemsParameters.getGuestMenuProviders(), getMenuItemsParameters.getExisitingMenuItemDetails());
    }

    /**
     * Static method for intersecting MenuItemDetails for a multi-selection
     */
    public static final ArrayList<MenuItemDetails> menuItemDetailsIntersectionDefault(Context context, ArrayList<MenuItemDetails> existingMenuItemDetails, ArrayList<MenuItemDetails> newMenuItemDetials) {
        return MenuBuilder.menuItemDetailsIntersection(context, existingMenuItemDetails, newMenuItemDetials);
    }


    /**
     * Remaining ContentProvider methods are final so that implementations cannot override them.
     */

    public final int bulkInsert(Uri url, ContentValues[] values) {
        return super.bulkInsert(url, values);
    }

    public final Uri canonicalize(Uri url) {
        return super.canonicalize(url);
    }

    /**
     * The data methods are fixed: delete and update report 0 rows, and insert, getType and query
     * return null. Only call carries the menu traffic.
     */
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public final String getType(Uri uri) {
        return null;
    }

    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * The one lifecycle method left overridable; returning true lets the provider load with no
     * setup.
     */
    public boolean onCreate() {
        return true;
    }

    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        // Forwards to the plain query, so it also returns null and ignores the signal.
        return query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public final Uri uncanonicalize(Uri url) {
        return super.uncanonicalize(url);
    }


    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return super.openFile(uri, mode);
    }

    public final ParcelFileDescriptor openFile(Uri uri, String mode,
                                               CancellationSignal signal) throws FileNotFoundException {
        return super.openFile(uri, mode, signal);
    }

    public final AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        return super.openAssetFile(uri, mode);
    }

    public final AssetFileDescriptor openAssetFile(Uri uri, String mode,
                                                   CancellationSignal signal) throws FileNotFoundException {
        return super.openAssetFile(uri, mode, signal);
    }

    public final String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return super.getStreamTypes(uri, mimeTypeFilter);
    }

    public final AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle options)
            throws FileNotFoundException {
        return super.openTypedAssetFile(uri, mimeTypeFilter, options);
    }

    public final AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
                                                        Bundle opts, CancellationSignal signal) throws FileNotFoundException {
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
    }

    public final <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType, Bundle opts, T args,
                                                         PipeDataWriter<T> writer) throws FileNotFoundException {
        return super.openPipeHelper(uri, mimeType, opts, args, writer);
    }

    protected final boolean isTemporary() {
        return super.isTemporary();
    }

    public final void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    public final void shutdown() {
        super.shutdown();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public final void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // dump exists on ContentProvider only from API 18, so on older devices this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            super.dump(fd, writer, args);
        }
    }

    /**
     * This encapsulates GuestContentProviders that
     * were passed into 'call'
     */
    protected static class GuestMenuProviders {
        /**
         * Never null after construction.
         */
        private List<Uri> mProviders;

        protected GuestMenuProviders(List<Uri> providers) {
            if (providers == null) {
                mProviders = new ArrayList<Uri>(0);
            } else {
                // Stores the caller's list itself rather than a copy, so later changes to that
                // list are visible through getCount, getProviders and equals.
                mProviders = providers;
            }
        }

        public int getCount() {
            return mProviders.size();
        }

        List<Uri> getProviders() {
            return mProviders;
        }

        /**
         * Obtains the menu items from the content provider. A negative index
         * will provide an empty list. A content provider uri for an index which
         * exceeds the provider list will also result in an empty list.
         *
         * @param index
         * @return The list of menu items returned by the content provider, or a
         * zero-length list depending on the above conditions.
         * @deprecated Use {@link #getMenuItems(Context, int, GetMenuItemsParameters)} instead.
         */
        @Deprecated
        public List<MenuItemDetails> getMenuItems(Context context, int index, ArrayList<RequestedItem> selectedItems, int type) {
            // Bounds check: an out-of-range index yields an empty list instead of an exception.
            if ((index < 0) || (index >= mProviders.size())) {
                return new ArrayList<MenuItemDetails>(0);
            }
            // Passes null for previous items and existing menu item details, so the provider sees
            // neither.
            return MenuBuilder.getMenuItems(context, mProviders.get(index), selectedItems, null, null, type);
        }

        /**
         * Obtains the menu items from the content provider. A negative index
         * will provide an empty list. A content provider uri for an index which
         * exceeds the provider list will also result in an empty list.
         *
         * @param index
         * @return The list of menu items returned by the content provider, or a
         * zero-length list depending on the above conditions.
         * @deprecated Use {@link #getMenuItems(Context, int, GetMenuItemsParameters)} instead.
         */
        @Deprecated
        public List<MenuItemDetails> getMenuItems(Context context, int index, ArrayList<RequestedItem> selectedItems, int type, ArrayList<MenuItemDetails> existingMenuItemDetails) {
            if ((index < 0) || (index >= mProviders.size())) {
                return new ArrayList<MenuItemDetails>(0);
            }
            // selectedItems must be non-null and non-empty, since the first item's profile is read
            // and used for the whole request.
            return MenuBuilder.getMenuItems(context, mProviders.get(index), selectedItems, null, existingMenuItemDetails, null, type, selectedItems.get(0).getProfile());
        }

        /**
         * Obtains the menu items from the content provider. A negative index
         * will provide an empty list. A content provider uri for an index which
         * exceeds the provider list will also result in an empty list.
         *
         * @param index
         * @return The list of menu items returned by the content provider, or a
         * zero-length list depending on the above conditions.
         */
        public List<MenuItemDetails> getMenuItems(Context context, int index, GetMenuItemsParameters params) {
            if ((index < 0) || (index >= mProviders.size())) {
                return new ArrayList<MenuItemDetails>(0);
            }
            // The requested items in params must be non-empty; the first item's profile is used
            // for the whole request.
            return MenuBuilder.getMenuItems(context, mProviders.get(index), params.getRequestedItems(), params.getPreviousRequestedItems(), params.getExisitingMenuItemDetails(), null, params.getType(), params.getRequestedItems().get(0).getProfile());
        }

        public static final ArrayList<MenuItemDetails> menuItemDetailsIntersectionDefault(Context context, ArrayList<MenuItemDetails> existingMenuItemDetails, ArrayList<MenuItemDetails> newMenuItemDetials) {
            return MenuBuilder.menuItemDetailsIntersection(context, existingMenuItemDetails, newMenuItemDetials);
        }

        /**
         * Hash depends only on the provider list: 31 * 1 + list hash.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mProviders.hashCode();
            return result;
        }

        /**
         * Equality follows List.equals, so the same URIs in a different order are not equal. The
         * getClass check means a subclass instance never equals a base instance.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            GuestMenuProviders other = (GuestMenuProviders) obj;
            if (!mProviders.equals(other.mProviders)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Inner (non-static) class, so it needs an enclosing MenuProvider instance. Setters do no
     * validation: any list may be null, and the type is 0 until set.
     */
    public class GetMenuItemsParameters {

        private int mType;
        private ArrayList<RequestedItem> mRequestedItems;
        private ArrayList<RequestedItem> mPreviousRequestedItems;
        private GuestMenuProviders mGuestMenuProviders;
        private ArrayList<MenuItemDetails> mExistingMenuItemDetails;

        public void setRequestedItems(ArrayList<RequestedItem> requestedItems) {
            mRequestedItems = requestedItems;
        }

        public void setPreviousRequestedItems(ArrayList<RequestedItem> previousRequestedItems) {
            mPreviousRequestedItems = previousRequestedItems;
        }

        public void setType(int type) {
            mType = type;
        }

        public void setGuestMenuProviders(GuestMenuProviders guestMenuProviders) {
            mGuestMenuProviders = guestMenuProviders;
        }

        public void setExistingMenuItemDetails(ArrayList<MenuItemDetails> existingMenuItemDetails) {
            mExistingMenuItemDetails = existingMenuItemDetails;
        }

        public ArrayList<RequestedItem> getRequestedItems() {
            return mRequestedItems;
        }

        public ArrayList<RequestedItem> getPreviousRequestedItems() {
            return mPreviousRequestedItems;
        }

        public int getType() {
            return mType;
        }

        public GuestMenuProviders getGuestMenuProviders() {
            return mGuestMenuProviders;
        }

        public ArrayList<MenuItemDetails> getExisitingMenuItemDetails() {
            return mExistingMenuItemDetails;
        }
    }
}
