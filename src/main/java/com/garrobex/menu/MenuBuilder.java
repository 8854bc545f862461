package com.garrobex.menu;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.menu.internal.MenuServiceRegistryContract;
import com.garrobex.profile.ProfileCursor;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.fab.FanLayout;
import com.garrobex.widget.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class to aggregate multiple RequestedItems into the set of MenuItemDetails that make
 * sense for the combination of RequestedItems.
 */
public class MenuBuilder {

    private static final String TAG = "Menu Service";

    /**
     * This single listener object is attached to every detail this builder returns.
     */
    private InternalOnMenuItemClickListener mOnMenuItemClickListener = new InternalOnMenuItemClickListener();

    /**
     * mItems holds the items already sent to the provider. mItemsToAdd holds the pending ones.
     * mMenuItemDetails holds the result of the last query.
     */
    private ArrayList<RequestedItem> mItems = new ArrayList<RequestedItem>();
    private ArrayList<RequestedItem> mItemsToAdd = new ArrayList<RequestedItem>();
    private ArrayList<MenuItemDetails> mMenuItemDetails = new ArrayList<MenuItemDetails>();


    /**
     * Constructor
     */
    public MenuBuilder() {
    }

    /**
     * Constructor
     *
     * @param item Single RequestedItem to get actions for
     */
    public MenuBuilder(RequestedItem item) {
        if (item != null) {
            mItemsToAdd.add(item);
        }
    }

    /**
     * Constructor
     *
     * @param items List of RequestedItems to get actions for.
     */
    public MenuBuilder(List<RequestedItem> items) {
        if (items != null && items.size() > 0) {
            mItemsToAdd.addAll(items);
        }
    }

    /**
     * Add the requested item.  The items won't be evaluated for actions until calling
     * getMenuItems(Context)
     *
     * @param item Item to add to eventual call to getMenuItems()
     */
    public void addItem(RequestedItem item) {
        if (item != null) {
            mItemsToAdd.add(item);
        }
    }

    /**
     * Add the requested items.  The items won't be evaluated for actions until calling
     * getMenuItems(Context)
     *
     * @param items List of items to add to eventual call to getMenuItems()
     */
    public void addItems(List<RequestedItem> items) {
        // A null list is ignored, but null entries inside a list are added as they are.
        if (items != null) {
            mItemsToAdd.addAll(items);
        }
    }

    /**
     * Clears all items and references to MenuItemDetails objects
     */
    public void clearItems() {
        // The details are dropped too, so the next query starts with no existing details.
        mItems.clear();
        mItemsToAdd.clear();
        mMenuItemDetails.clear();
    }

    /**
     * Get all of the RequestedItems this object contains.
     * @return All of the items this MenuBuilder object contains
     */
    public List<RequestedItem> getItems() {
        // This is a new list with the processed items first, then the pending ones.
        ArrayList<RequestedItem> ret = new ArrayList<RequestedItem>(mItems.size() + mItemsToAdd.size());
        ret.addAll(mItems);
        ret.addAll(mItemsToAdd);
        return ret;
    }

    /**
     * Get all of the RequestedItems that this object hasn't processed for possible menu actions
     * yet.
     * @return All of the items that this MenuBuilder object has not processed for possible menu
     * actions yet
     */
    public List<RequestedItem> getAddedItems() {
        // The internal list is returned itself, so changing it changes the pending items.
        return mItemsToAdd;
    }

    /**
     * Get the menu actions as MenuItemDetails for the RequestedItems this object contains.
     *
     * @param context Context to use for host package info
     * @return List of MenuItemDetails from interrogating the RequestedItems this object contains.
     */
        public List<MenuItemDetails> getMenuItems(Context context) {
        // This uses the same default filter of 7 as populateMenu. Used as a bitmask, it accepts
        // any type with one of the three lowest bits set.
        return getMenuItems(context, 7);
    }

    /**
     * Get the list of menu items available for the given items without any previous items
     * or profile.
     */
    @Deprecated
    static List<MenuItemDetails> getMenuItems(Context context, Uri ownerUri,
                                              ArrayList<RequestedItem> items,
                                              ArrayList<MenuItemDetails> menuItemDetails,
                                              ArrayList<Uri> guestUris, int menuTypeFilter) {
        // A null previous-items list and a null profile send the call straight to the content
        // resolver, not through ProfileManager.
        return getMenuItems(context, ownerUri, items, null, menuItemDetails, guestUris, menuTypeFilter, null);
    }

    /**
     * Get the specified list menu actions as MenuItemDetails for the RequestedItems this
     * object contains.
     *
     * @param context Context to use for host package info
     * @param menuTypeFilter Filter indicating what type of menu the host package needs
     * @return List of MenuItemDetails from interrogating the RequestedItems this object contains.
     */
    public List<MenuItemDetails> getMenuItems(Context context, int menuTypeFilter) {
        List<MenuItemDetails> ret;
        // Return nothing if there is no context or items
        if (context == null) {
            // A null context yields an empty list, never null.
            ret = new ArrayList<MenuItemDetails>(0);
        } else if (!mItems.isEmpty() || !mItemsToAdd.isEmpty()) {
            // Call the Menu Service and get results if we have items
            boolean uniformMime = isUniformMime();
            if (!uniformMime) {
                // Mixed mime types take the per-item path in getHeterogeneousList instead of a
                // single grouped query.
                ret = getHeterogeneousList(context, menuTypeFilter);
            } else {
                if (!mItemsToAdd.isEmpty()) {
                    // Get new MenuItemDetails for the items we haven't processed yet and
                    // pass in previous RequestedItems and MenuItemDetails for the Menu
                    // Service to consider.
                    mMenuItemDetails = (ArrayList<MenuItemDetails>)getMenuItemsHomogenousMimeItems(context, mItemsToAdd,
                                                                       mItems, mMenuItemDetails,
                                                                       menuTypeFilter);
                    // Move the Requested items previously processed
                    mItems.addAll(mItemsToAdd);
                    // The pending items move only after the query, so the previousItems sent above
                    // never contain the items being evaluated.
                    mItemsToAdd.clear();
                }
                else {
                    // No new items since the last call, so query again for the processed items
                    mMenuItemDetails = (ArrayList<MenuItemDetails>)getMenuItemsHomogenousMimeItems(context, mItems,
                                                                       null, mMenuItemDetails,
                                                                       menuTypeFilter);
                }
                // The caller gets new MenuItemDetails built from the stored ones, not the stored
                // objects, and null entries are skipped.
                ret = new ArrayList<MenuItemDetails>(mMenuItemDetails.size());
                for(MenuItemDetails d : mMenuItemDetails) {
                    if(d != null) {
                        // The shared listener is set on the stored details before each copy is
                        // built.
                        d.setOnMenuItemDetailsItemClickListener(mOnMenuItemClickListener);
                        if (mOnMenuItemClickListener.getOnMenuItemClickListeners().size() > 0) {
                            d.addOnMenuItemClickListeners(mOnMenuItemClickListener.getOnMenuItemClickListeners());
                        }
                        ret.add(new MenuItemDetails(d));
                    }
                }
            }
        } else {
            // No Items
            ret = new ArrayList<MenuItemDetails>(0);
        }
        return ret;
    }

    /**
     * Given a list of MenuItemDetails and RequestedItems, determine the intersection of MenuActions.
     * Items are grouped by profile and the results of each group are intersected.
     * @param context
     * @param items
     * @param previousItems
     * @param menuItemDetails
     * @return List of MenuItemDetails common to all profile groups of the items
     */
    static List<MenuItemDetails> getMenuItemsHomogenousMimeItems(Context context, ArrayList<RequestedItem> items,
                                                                       ArrayList<RequestedItem> previousItems,
                                                                       ArrayList<MenuItemDetails> menuItemDetails,
                                                                       int menuTypeFilter) {

        // The list is cloned because matched items are removed with iterator.remove, and the
        // caller's list must not be consumed. Each pass removes at least the first item, since it
        // equals its own profile, so the loop ends.
        @SuppressWarnings("unchecked") ArrayList<RequestedItem> tempRequestedItems = (ArrayList<RequestedItem>)items.clone();
        ArrayList<MenuItemDetails> ret = null;

        // Loop through and process mimetype in each profile, removing the items from tempRequestedItems
        // as we run across them in the list
        while (tempRequestedItems.size() > 0) {
            // Get first profile
            ProfileValue currentProfile = tempRequestedItems.get(0).getProfile();
            // Create list for the current profile
            ArrayList<RequestedItem> currentItems = new ArrayList<RequestedItem>();
            // Use iterator so we can remove items
            Iterator<RequestedItem> iterator = tempRequestedItems.iterator();
            while (iterator.hasNext()) {
                RequestedItem next = iterator.next();

                // Both are no profile or profiles are equal then add the item
                if ((next.getProfile() == null && currentProfile == null) ||
                    (next.getProfile() != null && next.getProfile().equals(currentProfile))) {
                    // Add item and remove so we don't process it again
                    currentItems.add(next);
                    iterator.remove();
                }
            }

            // We now have all of the requested items with the same mimetype and profile.
            if (currentProfile == null) {
                if (ret == null) {
                    ret = (ArrayList) getMenuItemsHomogenousMimeItemsNoProfile(context, currentItems, previousItems,
                                                                    menuItemDetails, menuTypeFilter);
                } else {
                    ArrayList<MenuItemDetails> tempMID = (ArrayList) getMenuItemsHomogenousMimeItemsNoProfile(context, currentItems,
                                                                                                        previousItems, menuItemDetails,
                                                                                                        menuTypeFilter);
                    ret = menuItemDetailsIntersection(context, ret, tempMID);
                }
            } else {
                if (ret == null) {
                    ret = (ArrayList) getMenuItemsHomogenousMimeItemsProfile(context, currentItems, previousItems,
                                                                    menuItemDetails, menuTypeFilter, currentProfile);
                } else {
                    ArrayList<MenuItemDetails> tempMID = (ArrayList) getMenuItemsHomogenousMimeItemsProfile(context, currentItems,
                                                                                                        previousItems, menuItemDetails,
                                                                                                        menuTypeFilter, currentProfile);
                    ret = menuItemDetailsIntersection(context, ret, tempMID);
                }
            }
        }

        // If items is empty the loop never runs, and null is returned rather than an empty list.
        return ret;
    }

    /**
     * Given a list of MenuItemDetails and RequestedItems, determine the intersection of MenuActions
     * @param context Context to determine the package info from
     * @param items List of RequestedItems to get MenuItemDetails objects from the Menu Provider for
     * @param previousItems List of RequestedItems to pass onto the Menu Provider to allow the user
     *                      to differentiate the order in which the RequestedItems were passed
     * @return List of MenuItemDetails that receiving app may implement for list of Requested Items.
     */
    static List<MenuItemDetails> getMenuItemsHomogenousMimeItemsNoProfile(Context context, ArrayList<RequestedItem> items,
                                                                   ArrayList<RequestedItem> previousItems,
                                                                   ArrayList<MenuItemDetails> menuItemDetails,
                                                                   int menuTypeFilter) {
        ContentResolver cr = context.getContentResolver();

        // Get the cursor of the menu providers that support the mimetype of the items requested
        Cursor cursor;
        // Any exception or a null cursor is treated as an absent registry. The caller then gets a
        // single notice item instead of an empty list.
        try {
            // We only pass the first item's mime-type in as the filter since we know they're all
            // the same given previous filtering before calling here.
            cursor = cr.query(MenuServiceRegistryContract.Providers.CONTENT_URI,
                              null,
                              null,
                              new String[]{items.get(0).getMime()},
                              null);
            // In case we don't have a cursor back we assume that the registry was
            // not installed or enabled
            if (cursor == null) {
                // Service is not installed
                return serviceUninstalled(context);
            }
        } catch (Exception e) {
            // Service is not installed
            return serviceUninstalled(context);
        }

        // Loop through Cursor and find the owner as well as save any guests that we need to
        // query for Intents
        Uri ownerUri = null;
        ArrayList<Uri> guestUris = new ArrayList<Uri>();
        // The finally block closes the cursor even if reading a row throws.
        try {
            int columnIsOwner = cursor.getColumnIndex("isowner");
            int columnProviderUri = cursor.getColumnIndex("provideruri");
            while(cursor.moveToNext()) {
                boolean isOwner = cursor.getInt(columnIsOwner) != 0;
                Uri providerUri = Uri.parse(cursor.getString(columnProviderUri));
                // If several rows are flagged as owner, the last one read wins. Every other row
                // becomes a guest.
                if(isOwner) {
                    ownerUri = providerUri;
                } else {
                    guestUris.add(providerUri);
                }
            }
        } finally {
            cursor.close();
        }

        // ownerUri will be null if no one is registered for the mimetype.  Use the
        // fallback provider in this case.
        if (ownerUri == null) {
            ownerUri = MenuServiceRegistryContract.Providers.FallbackProvider.CONTENT_URI;
        }
        return getMenuItems(context, ownerUri, items, previousItems, menuItemDetails, guestUris, menuTypeFilter, null);
    }

    /**
     * Given a list of MenuItemDetails and RequestedItems, determine the intersection of MenuActions
     * @param context Context to determine the package info from
     * @param items List of RequestedItems to get MenuItemDetails objects from the Menu Provider for
     * @param previousItems List of RequestedItems to pass onto the Menu Provider to allow the user
     *                      to differentiate the order in which the RequestedItems were passed
     * @param profile of the RequestedItem(s) for work profile processing
     * @return List of MenuItemDetails that receiving app may implement for list of Requested Items.
     */
    static List<MenuItemDetails> getMenuItemsHomogenousMimeItemsProfile(Context context,
                                                                        ArrayList<RequestedItem> items,
                                                                        ArrayList<RequestedItem> previousItems,
                                                                        ArrayList<MenuItemDetails> menuItemDetails,
                                                                        int menuTypeFilter,
                                                                        ProfileValue profile) {

        // Get the cursor of the menu providers that support the mimetype of the items requested
        Cursor[] cursors;
        try {
            // We only pass the first item's mime-type in as the filter since we know they're all
            // the same given previous filtering before calling here.
            cursors = ProfileManager.query(context, MenuServiceRegistryContract.Providers.CONTENT_URI,
                                           null,
                                           null,
                                           new String[]{items.get(0).getMime()},
                                           null);
            // In case we don't have a cursor back we assume that the registry was
            // not installed or enabled
            if (cursors == null || cursors.length == 0 || cursors[0] == null) {
                // Service is not installed
                return serviceUninstalled(context);
            }
        } catch (Exception e) {
            // Service is not installed
            return serviceUninstalled(context);
        }

        // Loop through Cursor and find the owner as well as save any guests that we need to
        // query for Intents
        Uri ownerUri = null;
        ArrayList<Uri> guestUris = new ArrayList<Uri>();
        for (Cursor cursor : cursors) {

            // Verify that the cursor belongs to the profile that was asked for so that
            // entries from a different profile are not used.
            ProfileCursor profileCursor = (ProfileCursor) cursor;

            // If the profile value does not match, skip this cursor
            if (!ProfileManager.getProfile(context, profileCursor).equals(profile)) {
                // Make sure we close the cursor so as not to leave resources dangling
                cursor.close();
                continue;
            }

            try {
                int columnIsOwner = cursor.getColumnIndex("isowner");
                int columnProviderUri = cursor.getColumnIndex("provideruri");
                while(cursor.moveToNext()) {
                    boolean isOwner = cursor.getInt(columnIsOwner) != 0;
                    Uri providerUri = Uri.parse(cursor.getString(columnProviderUri));
                    if(isOwner) {
                        ownerUri = providerUri;
                    } else {
                        guestUris.add(providerUri);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // ownerUri will be null if no one is registered for the mimetype.  Use the
        // fallback provider in this case.
        if (ownerUri == null) {
            ownerUri = MenuServiceRegistryContract.Providers.FallbackProvider.CONTENT_URI;
        }
        // Passing the profile makes getMenuItems reach the owner through ProfileManager.call for
        // that profile.
        return getMenuItems(context, ownerUri, items, previousItems, menuItemDetails, guestUris, menuTypeFilter, profile);
    }

    /**
     * If passed a null profile then the registry is queried directly, otherwise it is queried
     * through the ProfileManager and only providers of the matching profile are used.
     *
     * @param context The context of the app
     * @param items The items that need to be checked for Menu Actions
     * @param previousItems The list of previous items
     * @param menuItemDetails The existing menu item details
     * @param menuTypeFilter The type(s) of menu items of interest
     * @param profile The profile of the items, or null
     * @return The list of menu items available for the items
     */
    static List<MenuItemDetails> getMenuItemsHomogenousMimeItems(Context context, ArrayList<RequestedItem> items,
                                                                 ArrayList<RequestedItem> previousItems,
                                                                 ArrayList<MenuItemDetails> menuItemDetails,
                                                                 int menuTypeFilter,
                                                                 ProfileValue profile) {
        // Null selects the plain registry query. Any other value selects the profile-filtered
        // query.
        return (profile == null) ? getMenuItemsHomogenousMimeItemsNoProfile(context, items, previousItems, menuItemDetails, menuTypeFilter)
                : getMenuItemsHomogenousMimeItemsProfile(context, items, previousItems, menuItemDetails, menuTypeFilter, profile);
    }

    /**
     * Get the list of menu items available for the given items from the owner provider
     * @param context The context of the app
     * @param ownerUri The provider registered as owner of the mime type
     * @param items The list of items to get menu items for
     * @param previousItems Items that were processed before
     * @param menuItemDetails The existing menu item details
     * @param guestUris The list of guest provider uris
     * @param menuTypeFilter The type(s) of menu items of interest
     * @param profile The profile to call the provider in, or null
     * @return List of menu items, never null
     */
    static List<MenuItemDetails> getMenuItems(Context context, Uri ownerUri,
                                              ArrayList<RequestedItem> items,
                                              ArrayList<RequestedItem> previousItems,
                                              ArrayList<MenuItemDetails> menuItemDetails,
                                              ArrayList<Uri> guestUris, int menuTypeFilter, ProfileValue profile) {
        // These keys form the request the owner provider reads. previousItems and menuItemDetails
        // may be null here, as in the heterogeneous path.
        Bundle bundle = new Bundle();
        bundle.putInt("com.garrobex.menu.service.type", menuTypeFilter);
        bundle.putParcelableArrayList("com.garrobex.menu.service.items", items);
        bundle.putParcelableArrayList("com.garrobex.menu.service.guests", guestUris);
        bundle.putParcelableArrayList("com.garrobex.menu.service.existingMenuItemDetails",
                                      menuItemDetails);
        bundle.putParcelableArrayList("com.garrobex.menu.service.previousItems",
                                      previousItems);

        Bundle results = null;

        // Acquire only an unstable client so that a crash of the provider's
        // process does not kill ours.
        if (profile == null) {
            ContentProviderClient providerClient = null;
            try {
                // Returns the bundle
                providerClient = context.getContentResolver()
                        .acquireUnstableContentProviderClient(
                                ownerUri);
                // A null client leaves results null, so the method returns an empty list and
                // nothing is logged.
                if (providerClient != null) {
                    results = providerClient.call("getMenuItems",
                            null, bundle);
                }
            } catch (Exception e) {
                // Failures are only logged. The method still returns a list, empty when no results
                // arrived.
                providerUninstalled(context, ownerUri);
            } finally {
                if (providerClient != null) {
                    // The client is released in finally, so a throwing call does not leave it
                    // acquired.
                    providerClient.release();
                }
            }
        } else {
            try {
                // The profile's serial number selects which profile's provider is called.
                results = ProfileManager.call(context, profile.mSerialNumber, ownerUri,
                        "getMenuItems", null, bundle);
            } catch (Exception e) {
                providerUninstalled(context, ownerUri);
            }
        }

        ArrayList<MenuItemDetails> ret = null;
        if (results != null) {
            // The app's class loader is set before reading, so the parcelled MenuItemDetails can
            // be rebuilt from the returned bundle.
            results.setClassLoader(context.getClassLoader());
            ret = results.getParcelableArrayList("com.garrobex.menu.service.items");
        }

        // For convenience to app, we make sure the list isn't null.
        if (ret == null) {
            ret = new ArrayList<MenuItemDetails>(0);
        } else {
            // A multi-intent item needs to be routed through MultiIntentActivity
            for (MenuItemDetails mid : ret) {
                // Group-of-intents items are redirected to MultiIntentActivity in this app, with
                // an extras class loader so their bundled intents can be read.
                if (mid != null && mid.isGroupOfIntents()) {
                    mid.setExtrasClassLoader(context.getClass().getClassLoader());
                    mid.setClass(context, MultiIntentActivity.class);
                }
            }
            // Make sure the list doesn't contain any null references
            ret.removeAll(Collections.singleton(null));
        }

        // Callers rely on a non-null list here.
        return ret;
    }

    /**
     * Delivers a Menu Item Details item back to the calling app stating that the
     * Menu Service is not available.
     * @param context The context of the app
     * @return The list containing the single notice item
     */
    static List<MenuItemDetails> serviceUninstalled(Context context) {
        Intent intent = new Intent();
        // Add a single Menu Item detail with an empty intent
        MenuItemDetails noMenuServiceItem = new MenuItemDetails(intent, 1, context.getPackageName(), "Menu Service is uninstalled or disabled", 0);
        List<MenuItemDetails> items = new ArrayList<MenuItemDetails>(1);
        items.add(noMenuServiceItem);
        return items;
    }

    /**
     * Log that a menu provider could not be reached
     * @param context The context of the app
     * @param ownerUri The provider uri
     */
    static void providerUninstalled(Context context, Uri ownerUri) {
        Log.e(TAG, "Menu Provider " + ownerUri + " not available.");
    }

    /**
     * Add all MenuItemDetails to the menu passed in.
     *
     * @param context Context of menu to build
     * @param menu Menu to populate with items
     * @param menuItems List of menu items that will be added to the menu
     */
    public static void populateMenu(Context context, Menu menu, List<MenuItemDetails> menuItems) {
        populateMenu(context, menu, menuItems, 7);
    }

    /**
     * Add specified MenuItemDetails to the menu passed in.
     *
     * @param context Context of menu to build
     * @param menu Menu to populate with items
     * @param menuItems List of menu items from which the filtered out items will
     *                  be added to the menu
     * @param menuTypeFilter MenuItem type from which to filter (e.g. MENU_ITEM_OVERFLOW)
     */
    public static void populateMenu(Context context, Menu menu, List<MenuItemDetails> menuItems, int menuTypeFilter) {
        // Any null argument makes this a silent no-op.
        if(context != null && menu != null && menuItems != null) {
            // Add the selections matching the filter to the menu
            for(MenuItemDetails menuItem : menuItems) {
                // The type is tested as a bitmask. Example: type 4 with filter 7 gives 4 and is
                // added. Type 8 with filter 7 gives 0 and is skipped.
                if(menuItem != null && (menuItem.getType() & menuTypeFilter) != 0) {
                    menuItem.addToMenu(menu, context);
                }
            }
        }
    }

    /**
     * Fill a FanLayout with provided set of actions
     *
     * @param context Context of menu to build
     * @param fanLayout FanLayout to populate.
     * @param menuItems List of menu items that will be added to the menu
     */
    public static void populateFanLayout(Context context, FanLayout fanLayout,
                                         List<MenuItemDetails> menuItems) {
        if(menuItems != null && fanLayout != null && context != null) {
            // Throw exception if we're called with less than two menu items;
            // populateFAB should be used instead if there is only one action
            if (menuItems.size() < 2) {
                throw new IllegalArgumentException("populateFanLayout called with less than two MenuItemDetails");
            }
            // Add all of the selections to the layout
            for(MenuItemDetails m : menuItems) {
                if(m != null) {
                    FloatingActionButton fab = new FloatingActionButton(context);
                    m.addToFab(fab, context);
                    fanLayout.addView(fab);
                }
            }
        }
    }

    /**
     * Fill a FloatingActionButton with provided action
     *
     * @param context Context of menu to build
     * @param fab FloatingActionButton to populate with action specified
     * @param menuItems List of menu items to populate a FAB with the first
     *                  item specified.  This should only ever have a list size
     *                  of 1 or an IllegalArgumentException will be thrown
     */
    public static void populateFAB(Context context, FloatingActionButton fab,
                                   List<MenuItemDetails> menuItems) {
        if(menuItems != null && fab != null && context != null) {
            // Throw exception if we're called with more or less than one menu item
            if (menuItems.size() != 1) {
                throw new IllegalArgumentException("populateFAB called with more or less than one MenuItemDetails");
            }
            if(menuItems.get(0) != null) {
                menuItems.get(0).addToFab(fab, context);
            }
        }
    }

    /**
     * Determine uniform mime-type of the RequestedItems
     * @return boolean If mime type same return true, otherwise false
     */
    private boolean isUniformMime() {
        // With no items this returns true. The reference mime comes from the first processed item,
        // or else from the first pending item.
        if(mItems.size() != 0 || mItemsToAdd.size() != 0) {
            String mime;
            if(mItems.size() > 0) {
                mime = mItems.get(0).getMime();
            } else {
                mime = mItemsToAdd.get(0).getMime();
            }
            for(RequestedItem item : mItems) {
                if(!item.getMime().equals(mime)) {
                    return false;
                }
            }
            for(RequestedItem item : mItemsToAdd) {
                if(!item.getMime().equals(mime)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Build a list of MenuItemDetails objects given currently known list of items when
     * the items do not share a single mime-type.  Each new item is processed on its own
     * and merged with the menu items found so far.
     * @return List of possible menu items given mItemsToAdd and what's already
     *         in mItems and mMenuItemDetails
     */
    private List<MenuItemDetails> getHeterogeneousList(Context context, int filterType) {
        List<MenuItemDetails> ret;

        // With no new items the stored details are copied as they are, and no listener is attached
        // in this branch.
        if(mItemsToAdd.isEmpty()) {
            // No new items so just return whatever's in the list
            ret = new ArrayList<MenuItemDetails>(mMenuItemDetails.size());
            for (MenuItemDetails d : mMenuItemDetails) {
                ret.add(new MenuItemDetails(d));
            }
        } else {
            // Each new item is queried alone, with the items processed so far as previous items
            // and no existing details.
            for(RequestedItem requestedItem : mItemsToAdd) {
                ArrayList<MenuItemDetails> newMenuItems = (ArrayList<MenuItemDetails>)getMenuItemsHomogenousMimeItems(
                        context, new ArrayList<RequestedItem>(Arrays.asList(requestedItem)), mItems,
                                null, filterType);
                // Merge and remove duplicates
                mergeMenuItemsHeterogenous(context, newMenuItems);
                // The item is appended only after the merge, because mergeMenuItemsHeterogenous
                // uses an empty mItems to detect the first item.
                mItems.add(requestedItem);
            }
            // Filter and sort
            heterogenousMimeFilterAndSort();
            // The pending list is cleared only after every item has been moved into mItems.
            mItemsToAdd.clear();

            // Return a copy of the list
            ret = new ArrayList<MenuItemDetails>(mMenuItemDetails.size());
            for(MenuItemDetails d : mMenuItemDetails) {
                if(d != null) {
                    d.setOnMenuItemDetailsItemClickListener(mOnMenuItemClickListener);
                    if (mOnMenuItemClickListener.getOnMenuItemClickListeners().size() > 0) {
                        d.addOnMenuItemClickListeners(mOnMenuItemClickListener.getOnMenuItemClickListeners());
                    }
                    ret.add(new MenuItemDetails(d));
                }
            }
        }

        return ret;
    }

    /**
     * Merge newly found menu items with what's currently
     * @param context
     * @param newMenuItems List of menuItems to merge into the current list
     */
    private void mergeMenuItemsHeterogenous(Context context, ArrayList<MenuItemDetails> newMenuItems) {
        // The first item's results are taken as they are. Each later item narrows the stored
        // details to the actions both lists share.
        if (mItems.isEmpty()) {
            // First add so just take what's there
            mMenuItemDetails.addAll(newMenuItems);
        } else {
            // Update menu items to only contain menu items found in both new and old
            menuItemDetailsIntersection(context, newMenuItems);
        }
    }

    private void heterogenousMimeFilterAndSort() {
    }

    void menuItemDetailsIntersection(Context context, ArrayList<MenuItemDetails> newMenuItems) {
        if(!mItemsToAdd.isEmpty()) {
        }
        ArrayList<MenuItemDetails> ret = menuItemDetailsIntersection(context, mMenuItemDetails, newMenuItems);
        // The stored details are replaced by a new list, not edited in place.
        mMenuItemDetails = ret;
    }

    /**
     * Determine if the MenuItemDetails menu action is either an action1 or action2.
     *
     * @param mid Details class to check to see if count matches action1 or action2
     * @param action1 MenuAction to see if equals mid's action
     * @param action2 MenuAction to see if equals mid's action
     *
     * @return true if count is either action1 or action2, false otherwise
     */
    private static boolean isOneOrOther(MenuItemDetails mid, int action1, int action2) {
        return (mid.getMenuAction() == action1 || mid.getMenuAction() == action2);
    }

    /**
     * Order the list so action1 appears before action2.  If action1 comes after action2
     * then swap them.
     *
     * @param list List to order
     * @param action1 First action in list
     * @param action2 Last action in list
     */
    private static void ensureTogether(ArrayList<MenuItemDetails> list, int action1, int action2) {
        // We really don't care if they aren't both in the list, so
        // we initialize them to -1 so if the user doesn't put them
        // in the list they're not inadvertently out of order
        int act1 = -1, act2 = -1;
        for(int i = 0; i < list.size(); ++i) {
            int action = list.get(i).getMenuAction();

            if(action == action1) {
                act1 = i;
            } else if(action == action2) {
                act2 = i;
            }
        }

        // Put action1 before action2
        if(act1 > act2 && act2 >= 0) {
            Collections.swap(list, act1, act2);
        }
    }

    /**
     * Order the list so that counterparts are grouped together correctly.
     *
     * @param list List of MenuItemDetails to reorder
     */
    private static void reorder(ArrayList<MenuItemDetails> list) {
        // These are the same counterpart pairs that menuItemDetailsIntersection hands to
        // unionCase.
        ensureTogether(list, 2, 3);
        ensureTogether(list, 6, 7);
        ensureTogether(list, 16, 17);
        ensureTogether(list, 35, 36);
    }

    /**
     * Perform the intersection cases that have alternate actions that need to be included in
     * MenuItemDetails.
     *
     * @param context App UI context
     * @param previousItem MenuItemDetails Item from previous Menu
     * @param previousMenuItems Previous list of MenuItemDetails
     * @param newMenuItems Newly acquired list of Menu Items
     * @param intersection List of final intersections between previousMenuItems and newMenuItems
     * @param addedThisCase True if the new items of this case type have already been
     *                      processed
     * @param action1 One of the counterpart actions
     * @param action2 The opposite counterpart action
     *
     * @return True once the new items of this case type have been processed
     */
    static boolean unionCase(Context context, MenuItemDetails previousItem,
            ArrayList<MenuItemDetails> previousMenuItems, ArrayList<MenuItemDetails> newMenuItems,
            ArrayList<MenuItemDetails> intersection, boolean addedThisCase, int action1, int action2) {

        // Does the new menu items contain either actions
        boolean foundSameItem = false;
        boolean foundEitherItem = false;
        for (MenuItemDetails newItem : newMenuItems) {
            if (previousItem.getMenuAction() == newItem.getMenuAction()) {
                intersection.add(MenuItemDetails.merge(context, previousItem, newItem));
                foundSameItem = true;
            }
            if (isOneOrOther(newItem, action1, action2)) {
                foundEitherItem = true;
            }
        }

        if (!foundSameItem && foundEitherItem) {
            intersection.add(previousItem);
        }

        // The new-item pass runs once per pair. The flag is returned so that the second member of
        // the pair in the previous list does not add the same new items again.
        if (!addedThisCase) {
            addedThisCase = true;

            for (MenuItemDetails newItem : newMenuItems) {
                boolean foundOldItem = false;
                boolean foundAnyOldItem = false;
                if (isOneOrOther(newItem, action1, action2)) {
                    // A new pair item is added only when the previous list lacks its exact action
                    // but holds its counterpart. The break stops the scan at the first exact
                    // match, so a counterpart seen after it no longer matters.
                    for (MenuItemDetails alsoPreviousItem : previousMenuItems) {
                        if (alsoPreviousItem.getMenuAction() == newItem.getMenuAction()) {
                            foundOldItem = true;
                            break;
                        }
                        if (isOneOrOther(alsoPreviousItem, action1, action2)) {
                            foundAnyOldItem = true;
                        }
                    }
                }
                if (!foundOldItem && foundAnyOldItem) {
                    intersection.add(newItem);
                }
            }
        }

        return addedThisCase;
    }

    /**
     * Determine whether the menu action of the item is excluded from the intersection.
     *
     * @param previousItem MenuItemDetails from previousItems
     *
     * @return True if previousItem is not carried over into the intersection
     */
    private static boolean isNoIntersectionCase(MenuItemDetails previousItem) {
        // Every action listed here is left out of the intersection, whatever the other list
        // contains.
        boolean ret = false;
        switch(previousItem.getMenuAction()) {
            case MenuContract.Actions.ACTION_REPLY:
            case MenuContract.Actions.ACTION_REPLY_ALL:
            case MenuContract.Actions.ACTION_FORWARD:
            case MenuContract.Actions.ACTION_VIEW_CONTACT:
            case MenuContract.Actions.ACTION_ADD_CONTACT:
            case MenuContract.Actions.ACTION_REPORT_PHISHING:
            case MenuContract.Actions.ACTION_RESUME_DRAFT:
            case MenuContract.Actions.ACTION_SHOW_ORIGINAL:
            case MenuContract.Actions.ACTION_FOLDER_OPTIONS:
            case MenuContract.Actions.ACTION_SETTINGS:
            case MenuContract.Actions.ACTION_SEARCH:
            case MenuContract.Actions.ACTION_ADD_CC_LABEL:
            case MenuContract.Actions.ACTION_ADD_BCC_LABEL:
            case MenuContract.Actions.ACTION_REMOVE_BCC_LABEL:
            case MenuContract.Actions.ACTION_FEEDBACK:
            case MenuContract.Actions.ACTION_HELP_AND_INFO:
            case MenuContract.Actions.ACTION_ACCOUNT_VIEW:
            case MenuContract.Actions.ACTION_PLACE_CALL:
            case MenuContract.Actions.ACTION_EDIT:
            case MenuContract.Actions.ACTION_VIEW:
            case MenuContract.Actions.ACTION_COMPOSE_TWEET:
            case MenuContract.Actions.ACTION_COMPOSE_TWITTER_DIRECT_MESSAGE:
            case MenuContract.Actions.ACTION_POST_FACEBOOK_STATUS:
            case MenuContract.Actions.ACTION_COMPOSE_FACEBOOK_MESSAGE:
            case MenuContract.Actions.ACTION_COMPOSE_FACEBOOK_MESSENGER_MESSAGE:
            case MenuContract.Actions.ACTION_VIEW_FACEBOOK_NOTIFICATION:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Intersect the different actions from an old list of MenuItemDetails objects with an updated
     * list of MenuItemDetails objects.  Counterpart actions (such as mark read and mark unread)
     * are handled by unionCase.
     *
     * @param context Context of app that is requesting the new list
     * @param previousItems Previous list of MenuItemDetails
     * @param mitems New list of possible actions
     * @return List of actions common to both lists, with counterparts grouped together
     */
    static ArrayList<MenuItemDetails> menuItemDetailsIntersection(Context context,
            ArrayList<MenuItemDetails> previousItems, ArrayList<MenuItemDetails> mitems) {

        ArrayList<MenuItemDetails> intersection = new ArrayList<MenuItemDetails>();
        boolean processedMarkReadUnread = false;
        boolean processedFlag = false;
        boolean processedStar = false;
        boolean processedImportant = false;

        // For each item in previous menu items do:
        for(MenuItemDetails previousItem : previousItems) {
            // Actions listed in isNoIntersectionCase are dropped before any pair or match test, so
            // they never reach a combined result, even when both lists hold them.
            if (isNoIntersectionCase(previousItem)) {
                continue;
            }
            // Mark Read and Mark UnRead
            if (isOneOrOther(previousItem, 2, 3)) {
                processedMarkReadUnread = unionCase(context, previousItem, previousItems, mitems,
                                                    intersection, processedMarkReadUnread, 2, 3);
                continue;
            }
            // Flag and UnFlag
            if (isOneOrOther(previousItem, 6, 7)) {
                processedFlag = unionCase(context, previousItem, previousItems, mitems,
                                          intersection, processedFlag, 6, 7);
                continue;
            }
            // Star and UnStar
            if (isOneOrOther(previousItem, 16, 17)) {
                processedStar = unionCase(context, previousItem, previousItems, mitems,
                                          intersection, processedStar, 16, 17);
                continue;
            }
            // Important and Unimportant
            if (isOneOrOther(previousItem, 35, 36)) {
                processedImportant = unionCase(context, previousItem, previousItems, mitems,
                                               intersection, processedImportant, 35, 36);
                continue;
            }
            // There is one merged entry per matching new item, so a duplicated action in mitems
            // yields duplicates in the result.
            for(MenuItemDetails newItem : mitems) {
                // Is the active action in mitems?
                if(previousItem.getMenuAction() == newItem.getMenuAction()) {
                    intersection.add(MenuItemDetails.merge(context, previousItem, newItem));
                }
            }
        }

        // Send to method so MenuItemDetails gets sorted properly
        reorder(intersection);
        return intersection;
    }

    /**
     * Set a listener on this builder that is passed on to the MenuItemDetails
     * objects returned by getMenuItems(Context).
     * @param l Listener to set to send to MenuItemDetails objects
     */
    @Deprecated
    public void setOnMenuItemClickListener(
            MenuItem.OnMenuItemClickListener l) {
        // This goes through the same shared listener object the returned details receive.
        mOnMenuItemClickListener.setOnMenuItemClickListener(l);
    }

    /**
     * Set a listener on this builder that is passed on to the MenuItemDetails
     * objects returned by getMenuItems(Context).
     * @param l Listener to set to send to MenuItemDetails objects
     */
    public void setOnMenuItemDetailsClickListener(
            MenuItemDetails.OnMenuItemDetailsClickListener l) {
        // Clear first so that only a single listener is called
        mOnMenuItemClickListener.clearOnMenuItemDetailsClickListeners();
        mOnMenuItemClickListener.addOnMenuItemDetailsClickListener(l);
    }
}
