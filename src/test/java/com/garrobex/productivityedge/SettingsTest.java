/*
 * Drives the settings panel of the edge by taps, drags and list-dialog clicks, then checks that
 * each change reaches the shared preferences, the live edge view or the service. Each test starts
 * from a host booted with the sample data and the Settings panel open, and shuts the host down
 * afterwards. The helpers turn a view and fractions of its size into absolute screen points, so
 * taps and drags land where a user's finger would. Dialog clicks idle the host after each click,
 * so the app's reaction is complete before the next click.
 */
package com.garrobex.productivityedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.PanelsPreferences;
import com.garrobex.productivityedge.content.settings.SettingsContent;
import com.garrobex.productivityedge.service.EdgeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import stubs.Host;

/** Every control of the settings panel takes effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application mApp;
    private Host mHost;
    private Screen mScreen;
    private MainView mEdge;
    private SharedPreferences mPreferences;

    @Before
    public void openSettings() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new Host(mApp).prepare();
        mHost.load(new File("stubs/sample-data.json")).boot();
        mScreen = new Screen(mHost).openPanel("Settings");
        mEdge = Screen.window(MainView.class);
        // The tests read back from this preferences file to see what the controls stored;
        // StartTest seeds handle settings through the same file.
        mPreferences = mApp.getSharedPreferences("edge_service_settings", 0);
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    @Test
    public void handleSideSizePositionAndTransparencyTakeEffect() throws Exception {
        mScreen.tap(Screen.find("Left"));
        // Tapping a bar at a fraction of its width sets it there: half the transparency bar stores
        // about 0.5, and the far ends of the height and position bars drive those settings to
        // their extremes.
        slide(R.id.transparency, 0.5f);
        slide(R.id.tabHeight, 0.99f);
        slide(R.id.tabPosition, 0.01f);
        assertEquals(TabAffinity.Left.intValue(), mPreferences.getInt(Preferences.KEY_TAB_AFFINITY, -1));
        assertEquals(0.5f, mPreferences.getFloat(Preferences.KEY_HANDLE_TRANSPARENCY, 0), 0.01f);
        int height = mPreferences.getInt(Preferences.KEY_HANDLE_HEIGHT, 0);
        // With the height bar at its far end, the stored height is expected to be 0.3 of the
        // display height, rounded; e.g. a 1920-pixel display gives 576.
        assertEquals(Math.round(0.3f * mApp.getResources().getDisplayMetrics().heightPixels), height);
        // The position bar at its start stores a vertical offset of 0.
        assertEquals(0, mPreferences.getInt(Preferences.KEY_HANDLE_OFFSET_VERTICAL, -1));

        // After two back presses the drawer is closed, so the handle's frame is read in its
        // resting state.
        mScreen.pressBack().pressBack();
        assertFalse(mEdge.isDrawerOpen());
        Rect handle = Screen.frame(mEdge);
        assertEquals(0, handle.left);
        // A left-side handle with offset 0 sits at x 0, with its top just below the status bar
        // padding.
        assertEquals((int) mApp.getResources().getDimension(R.dimen.status_bar_padding), handle.top);
        assertEquals(height, handle.height());
        assertEquals(0.5f, mEdge.getHandleAlpha(), 0.01f);
    }

    @Test
    public void choosingPanelsKeepsBetweenOneAndAsManyAsFit() throws Exception {
        TabView tabs = mEdge.getContentView().getTabView();
        // Seven is the most tabs that fit, so the eight-entry accessible array may hold at most
        // seven true values.
        assertEquals(7, tabs.getMaxTabCount());
        mScreen.tap(Screen.find("Choose panels"));
        // These clicks would raise the count past seven, so the dialog refuses with the message
        // checked next.
        choose(5, 6, 7);
        Screen.text("No room for more panels. Turn one off first.");
        // The first OK dismisses the message; the second closes the chooser.
        mScreen.tap(Screen.find("OK")).tap(Screen.find("OK"));
        assertEquals("[true, true, true, true, true, true, true, false]", Arrays.toString(tabs.getTabPanelAccessible()));

        mScreen.tap(Screen.find("Choose panels"));
        // Rows 1 to 6 are turned off, leaving row 0 as the only panel on; clicking row 0 as well
        // would leave none, so that click is refused.
        choose(1, 2, 3, 4, 5, 6, 0);
        Screen.text("Keep at least one panel.");
        mScreen.tap(Screen.find("OK")).tap(Screen.find("OK"));
        assertEquals("[true, false, false, false, false, false, false, false]",
                Arrays.toString(tabs.getTabPanelAccessible()));
    }

    @Test
    public void panelsDraggedIntoANewOrderKeepIt() throws Exception {
        mScreen.tap(Screen.find("Reorder panels"));
        // Each reorder row is a child of the dialog's recycler view; the drag starts at the centre
        // of row 0's handle.
        RecyclerView rows = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        Point from = at(rows.getChildAt(0).findViewById(R.id.panels_reorder_handle), 0.5f, 0.5f);
        int row = rows.getChildAt(1).getHeight();
        // The drag moves 10 pixels to start, then a full row height plus 10, and repeats the last
        // point to drop there, so row 0 lands below row 1.
        mScreen.gesture(from.x, from.y, from.x, from.y + 10, from.x, from.y + row, from.x, from.y + row + 10,
                from.x, from.y + row + 10);
        mScreen.tap(Screen.find("OK"));

        // After the swap, messages lies above calendar on screen.
        assertTrue(at(Screen.find("messages"), 0, 0).y < at(Screen.find("calendar"), 0, 0).y);
        BaseContent calendar = mEdge.getContentView().getTabView().getTabPanelContent()[0];
        // Setting a wrong position of 7 first means the assertion below passes only if loadPanel
        // reads the stored position 1 back.
        calendar.setPanelPosition(7);
        assertTrue(new PanelsPreferences(mHost.service(EdgeService.class)).loadPanel(calendar, "calendar"));
        assertEquals(1, calendar.getPanelPosition());
    }

    @Test
    public void messageVisibilityAndAWidgetsPanelTitleAreSet() throws Exception {
        mScreen.tap(reveal(Screen.find("Unread messages")));
        // After row 1 is chosen, the message content reports 2 and the description reads All.
        choose(1);
        assertEquals(2, mEdge.getContentView().getTabView().getMessageContent().getUnreadVisibleMessages());
        assertEquals("All", ((TextView) view(R.id.settings_UnreadVisibleMessagesDescription)).getText().toString());

        mScreen.tap(reveal(view(R.id.widgetsPanelTitle)));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom).findFocus()).setText(" Work ");
        mScreen.tap(Screen.find("OK"));
        // Index 4 of the titles is the widgets panel in this data.
        assertEquals("Work", mEdge.getContentView().getTabView().getTabPanelTitles()[4]);
        Screen.text("Work");
    }

    @Test
    public void permissionsPagesAndRemove() throws Exception {
        mScreen.tap(reveal(Screen.find("Set permissions")));
        // The app-details settings screen for this package is read from the shadow's queue of
        // started activities.
        Intent details = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + mApp.getPackageName(), details.getDataString());

        mScreen.openPanel("Settings").tap(reveal(Screen.find("Open source licences")));
        SettingsContent settings = mEdge.getContentView().getTabView().getSettingsContent();
        assertEquals("file:///android_res/raw/licenses.html", shadowOf(settings.mWebView).getLastLoadedUrl());
        // Back detaches the web view, so the next page loads into it afresh.
        mScreen.pressBack();
        assertFalse(settings.isWebViewAttached());
        mScreen.tap(reveal(Screen.find("Terms of use")));
        // Only the https start of the terms URL is checked.
        assertTrue(shadowOf(settings.mWebView).getLastLoadedUrl().startsWith("https://eula."));
        mScreen.pressBack();

        mScreen.tap(reveal(Screen.find("Remove the edge"))).tap(Screen.find("Remove"));
        // Removal writes 0 to the secure enable setting, and the service is no longer running.
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(), Host.EDGE_ENABLED));
        assertNull(mHost.service(EdgeService.class));
    }

    /** @return the settings view of that id. */
    private static View view(int id) {
        // Ids are looked up from the root of the view holding the Left label, so the settings
        // panel must be showing.
        return Screen.find("Left").getRootView().findViewById(id);
    }

    /** @return the point on the screen at those fractions of a view's width and height. */
    private static Point at(View view, float x, float y) {
        // The window's frame is added to the view's in-window position. E.g. a view 200 wide at
        // (10, 40), in a window framed at left 0 and top 100, with fractions 0.5 and 0, maps to
        // (110, 140).
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        Rect window = Screen.frame(view.getRootView());
        return new Point(window.left + xy[0] + (int) (view.getWidth() * x),
                window.top + xy[1] + (int) (view.getHeight() * y));
    }

    /** Taps a seek bar of the settings at that fraction of its width. */
    private void slide(int id, float fraction) throws Exception {
        Point point = at(view(id), fraction, 0.5f);
        mScreen.tap(point.x, point.y);
    }

    /** Drags the settings up until that view is on the screen, and @return it. */
    private View reveal(View view) throws Exception {
        int height = mApp.getResources().getDisplayMetrics().heightPixels;
        // Each drag moves 200 pixels upward near the bottom of the screen. At most 10 drags are
        // made, stopping once the view's bottom edge is within the display height; a view still
        // off screen is returned anyway.
        for (int i = 0; i < 10 && at(view, 0, 1).y > height; i++) {
            mScreen.gesture(100, height - 60, 100, height - 100, 100, height - 200, 100, height - 260);
        }
        return view;
    }

    /** Clicks those rows of the shown list dialog. */
    private void choose(int... rows) throws Exception {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int row : rows) {
            // The click is made with a row view built by the adapter.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            mHost.idle();
        }
    }
}
