/*
 * Exercises the menu library against a stub registry and stub menu providers. setUp installs the
 * registry, registers a provider with three actions and makes it the owner of one MIME type. The
 * tests then build menus through MenuBuilder and check them in several places: platform menus, fan
 * layouts, floating buttons, raw provider calls, a launcher for several items, and resource
 * lookups from the registry.
 */
package com.garrobex.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import com.garrobex.menu.MenuContract.Actions;
import com.garrobex.menu.MenuContract.Types;
import com.garrobex.menu.internal.MenuServiceRegistryContract;
import com.garrobex.widget.fab.FanLayout;
import com.garrobex.widget.fab.FloatingActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.menu.AppMenuProvider;
import stubs.menu.MenuServiceRegistry;

/** Menus built from the menu service's registry and the owner and guest menu providers. */
@RunWith(RobolectricTestRunner.class)
public class MenuServiceTest {
    /**
     * The item type that both providers register for and that every requested item here carries.
     */
    private static final String MIME = "vnd.android.cursor.item/vnd.test.message";
    /**
     * The owner and guest stub authorities; amOwner and amGuest compare against these URIs as full
     * strings.
     */
    private static final Uri OWNER = Uri.parse("content://test.owner.menu");
    private static final Uri GUEST = Uri.parse("content://test.guest.menu");
    /**
     * The requested item; started intents carry it as their data.
     */
    private static final Uri ITEM = Uri.parse("content://test.messages/message/1");

    private Activity mActivity;

    @Before
    public void setUp() {
        // setup() drives the activity to resumed, so it can host views and start activities.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The registry must exist before a provider registers; with it gone the builder returns
        // only a notice item (see the last menu test).
        MenuServiceRegistry.register();
        // Flags combine by OR, and they set the counts used below. A TYPE_NORMAL request gets all
        // three actions, TYPE_DEFAULT_ACTION gets only Open, and TYPE_FAB gets only Reply.
        AppMenuProvider.register(OWNER.getAuthority())
                .addAction(Types.TYPE_NORMAL | Types.TYPE_DEFAULT_ACTION, Actions.ACTION_VIEW, Intent.ACTION_VIEW, "Open")
                .addAction(Types.TYPE_NORMAL | Types.TYPE_FAB, Actions.ACTION_REPLY, Intent.ACTION_SEND, "Reply")
                .addAction(Types.TYPE_NORMAL, Actions.ACTION_MARK_AS_READ, "test.MARK_READ", "Mark read");
        // Asserting here makes a failed registration show up in setUp and not as a wrong count in
        // a test.
        assertTrue(MenuRegistrar.registerOwnerProvider(mActivity, MIME, OWNER));
    }

    /**
     * Adds each URI as a separate requested item of type MIME, then asks for the actions matching
     * type.
     */
    private List<MenuItemDetails> menuFor(int type, Uri... items) {
        MenuBuilder builder = new MenuBuilder();
        for (Uri item : items) {
            builder.addItem(new RequestedItem(item, MIME));
        }
        return builder.getMenuItems(mActivity, type);
    }

    @Test
    public void menuBuilderFillsAMenuWithTheOwnersActionsAndStartsTheChosenOne() {
        Menu menu = new RoboMenu(mActivity);
        // The overload without a type yields all three normal actions, which are placed in
        // provider order.
        MenuBuilder.populateMenu(mActivity, menu, new MenuBuilder(new RequestedItem(ITEM, MIME)).getMenuItems(mActivity));

        assertEquals(3, menu.size());
        assertEquals("Open", menu.getItem(0).getTitle().toString());
        ((RoboMenuItem) menu.getItem(1)).click();
        // The shadow records started intents; clicking item 1 (Reply) must have started
        // ACTION_SEND on ITEM.
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals(ITEM, started.getData());
    }

    @Test
    public void fanLayoutAndFabGetAButtonPerAction() {
        List<MenuItemDetails> items = menuFor(Types.TYPE_NORMAL, ITEM);
        FanLayout fan = new FanLayout(mActivity);
        // The layout may already hold children, so the count is compared to its starting value:
        // one button per normal action, 3.
        int before = fan.getChildCount();
        MenuBuilder.populateFanLayout(mActivity, fan, items);
        assertEquals(before + 3, fan.getChildCount());

        FloatingActionButton fab = new FloatingActionButton(mActivity);
        // The FAB list holds only Reply, so clicking the button starts ACTION_SEND.
        List<MenuItemDetails> fabItems = menuFor(Types.TYPE_FAB, ITEM);
        MenuBuilder.populateFAB(mActivity, fab, fabItems);
        fab.performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(mActivity).getNextStartedActivity().getAction());

        // Each populate method throws IllegalArgumentException when given the list requested for
        // the other kind.
        assertThrows(IllegalArgumentException.class, () -> MenuBuilder.populateFAB(mActivity, fab, items));
        assertThrows(IllegalArgumentException.class, () -> MenuBuilder.populateFanLayout(mActivity, fan, fabItems));
    }

    @Test
    public void ownersAndGuestsRegisterAndDeregister() {
        // Ownership is per MIME type; the owner is not also a guest, and an unrelated type has no
        // owner.
        assertTrue(MenuRegistrar.amOwner(mActivity, MIME, OWNER.toString()));
        assertFalse(MenuRegistrar.amGuest(mActivity, MIME, OWNER.toString()));
        assertTrue(MenuRegistrar.hasOwner(mActivity, MIME));
        assertFalse(MenuRegistrar.hasOwner(mActivity, "text/other"));

        // The guest contributes a single Pin action for the same MIME type.
        AppMenuProvider.register(GUEST.getAuthority()).addAction(Types.TYPE_NORMAL, Actions.ACTION_PIN, "test.PIN", "Pin");
        assertTrue(MenuRegistrar.registerGuestProvider(mActivity, MIME, GUEST));
        assertTrue(MenuRegistrar.amGuest(mActivity, MIME, GUEST.toString()));
        // the owner adds its guests' actions
        List<MenuItemDetails> items = menuFor(Types.TYPE_NORMAL, ITEM);
        // The guest's action follows the owner's three, so it sits at index 3.
        assertEquals(Actions.ACTION_PIN, items.get(3).getMenuAction());

        // Deregistering returns true only when a registration was removed; repeating it returns
        // false.
        assertTrue(MenuRegistrar.deregisterProvider(mActivity, MIME, GUEST));
        assertFalse(MenuRegistrar.deregisterProvider(mActivity, MIME, GUEST));
        assertFalse(MenuRegistrar.amGuest(mActivity, MIME, GUEST.toString()));
        assertTrue(MenuRegistrar.deregisterProvider(mActivity, MIME, OWNER));
        assertFalse(MenuRegistrar.hasOwner(mActivity, MIME));
        // An empty MIME type or a null context makes registration return false instead of
        // throwing.
        assertFalse(MenuRegistrar.registerOwnerProvider(mActivity, "", OWNER));
        assertFalse(MenuRegistrar.registerGuestProvider(null, MIME, GUEST));
    }

    @Test
    public void theRequestedTypeChoosesTheActions() {
        // Only Open carries TYPE_DEFAULT_ACTION.
        List<MenuItemDetails> defaults = menuFor(Types.TYPE_DEFAULT_ACTION, ITEM);
        assertEquals(1, defaults.size());
        assertEquals(Actions.ACTION_VIEW, defaults.get(0).getMenuAction());
        // populateMenu keeps the types its filter names
        Menu menu = new RoboMenu(mActivity);
        // TYPE_ALL_MENU fetches every action, and the TYPE_FAB filter keeps only Reply.
        MenuBuilder.populateMenu(mActivity, menu, menuFor(Types.TYPE_ALL_MENU, ITEM), Types.TYPE_FAB);
        assertEquals(1, menu.size());

        // a type outside the known ones is taken as a normal menu; no items, no answer
        Bundle request = new Bundle();
        request.putInt(MenuContract.TYPE_BUNDLE_KEY, 0x100);
        request.putParcelableArrayList(MenuContract.REQUESTED_ITEMS_BUNDLE_KEY,
                new ArrayList<>(Arrays.asList(new RequestedItem(ITEM, MIME))));
        // Calls the provider directly with the method name. The class loader must be set so the
        // parcelable items in the reply can be read.
        Bundle reply = mActivity.getContentResolver().call(OWNER, "getMenuItems", null, request);
        reply.setClassLoader(getClass().getClassLoader());
        assertEquals(3, reply.getParcelableArrayList(MenuContract.MENUITEMS_BUNDLE_KEY).size());
        // With no requested items the provider returns null; an unknown method name also returns
        // null.
        request.remove(MenuContract.REQUESTED_ITEMS_BUNDLE_KEY);
        assertNull(mActivity.getContentResolver().call(OWNER, "getMenuItems", null, request));
        assertNull(mActivity.getContentResolver().call(OWNER, "other", null, request));
    }

    @Test
    public void severalItemsShareTheirCommonActionsThroughMultiIntentActivity() {
        MenuBuilder builder = new MenuBuilder(new RequestedItem(ITEM, MIME));
        // Getting items once and then adding a second item checks that the builder recomputes from
        // all items it holds.
        builder.getMenuItems(mActivity);
        builder.addItem(new RequestedItem(Uri.parse("content://test.messages/message/2"), MIME));
        List<MenuItemDetails> items = builder.getMenuItems(mActivity);

        // open and reply are per-item actions; mark read is done to both at once
        assertEquals(1, items.size());
        // The one merged item keeps a sub-item per requested item, 2 here.
        MenuItemDetails markRead = items.get(0);
        assertEquals(2, markRead.getSubMenuItemDetails().size());
        // Starting the merged item launches MultiIntentActivity instead of the action itself.
        markRead.start(mActivity);
        Intent multi = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MultiIntentActivity.class.getName(), multi.getComponent().getClassName());

        // Creating the runner with that intent starts one intent per item. They are compared as a
        // set because order is not fixed, and the runner then finishes itself.
        Activity runner = Robolectric.buildActivity(MultiIntentActivity.class, multi).create().get();
        Set<Uri> started = new HashSet<>(Arrays.asList(shadowOf(runner).getNextStartedActivity().getData(),
                shadowOf(runner).getNextStartedActivity().getData()));
        assertEquals(new HashSet<>(Arrays.asList(ITEM, Uri.parse("content://test.messages/message/2"))), started);
        assertTrue(runner.isFinishing());
    }

    @Test
    public void withoutRegistryOrOwnerTheMenuSaysSoOrStaysEmpty() {
        // With the registry present but no owner for the type, the menu is empty.
        assertTrue(MenuRegistrar.deregisterProvider(mActivity, MIME, OWNER));
        assertTrue(menuFor(Types.TYPE_NORMAL, ITEM).isEmpty());

        // Resetting drops every registered provider, including the registry, so the builder
        // returns a single notice item.
        ShadowContentResolver.reset();
        List<MenuItemDetails> notice = menuFor(Types.TYPE_NORMAL, ITEM);
        assertEquals("Menu Service is uninstalled or disabled", notice.get(0).loadLabel(mActivity).toString());
    }

    @Test
    public void actionsWithoutTheirOwnLabelTakeTheServicesResources() {
        // Clearing the cached field makes the singleton reload resources from the registry instead
        // of using a load from an earlier test.
        ReflectionHelpers.setField(MenuServiceResourceCache.getInstance(), "mMenuResources", null);
        ContentValues values = new ContentValues();
        values.put("action", Actions.ACTION_DELETE);
        values.put("icon", 0x7f020063);
        values.put("label", 0x7f080040);
        mActivity.getContentResolver().insert(MenuServiceRegistryContract.Resources.CONTENT_URI, values);
        // The ContentValues object is reused, so this action-0 row keeps the icon put above. It
        // serves actions that have no row of their own.
        values.put("action", 0);
        values.put("label", 0x7f08003f);
        mActivity.getContentResolver().insert(MenuServiceRegistryContract.Resources.CONTENT_URI, values);

        // An item built from a bare Intent has no label of its own, so DELETE takes its row's
        // label. PIN has no row and falls back to the action-0 label.
        assertEquals(0x7f080040, new MenuItemDetails(new Intent(), Actions.ACTION_DELETE).getLabelResource(mActivity));
        assertEquals(0x7f08003f, new MenuItemDetails(new Intent(), Actions.ACTION_PIN).getLabelResource(mActivity));
        // cached: later registry changes are not seen
        mActivity.getContentResolver().delete(MenuServiceRegistryContract.Resources.CONTENT_URI, null, null);
        assertEquals(0x7f020063, new MenuItemDetails(new Intent(), Actions.ACTION_DELETE).getIconResource(mActivity));
    }
}
