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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.Host;

/** A11: every control of the settings panel takes effect. */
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
        mPreferences = mApp.getSharedPreferences("edge_service_settings", 0);
    }

    @Test
    public void handleSideSizePositionAndTransparencyTakeEffect() throws Exception {
        mScreen.tap(Screen.find("Left"));
        slide(R.id.transparency, 0.5f);
        slide(R.id.tabHeight, 1);
        slide(R.id.tabPosition, 0);
        assertEquals(TabAffinity.Left.intValue(), mPreferences.getInt(Preferences.KEY_TAB_AFFINITY, -1));
        assertEquals(0.5f, mPreferences.getFloat(Preferences.KEY_HANDLE_TRANSPARENCY, 0), 0.01f);
        int height = mPreferences.getInt(Preferences.KEY_HANDLE_HEIGHT, 0);
        assertEquals(Math.round(0.3f * mApp.getResources().getDisplayMetrics().heightPixels), height);
        assertEquals(0, mPreferences.getInt(Preferences.KEY_HANDLE_OFFSET_VERTICAL, -1));

        mScreen.pressBack().pressBack();
        assertFalse(mEdge.isDrawerOpen());
        Rect handle = Screen.frame(mEdge);
        assertEquals(0, handle.left);
        assertEquals((int) mApp.getResources().getDimension(R.dimen.status_bar_padding), handle.top);
        assertEquals(height, handle.height());
        assertEquals(0.5f, mEdge.getHandleAlpha(), 0.01f);
    }

    @Test
    public void panelsDraggedIntoANewOrderKeepIt() throws Exception {
        mScreen.tap(Screen.find("Reorder panels"));
        RecyclerView rows = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        View handle = rows.getChildAt(0).findViewById(R.id.panels_reorder_handle);
        int[] xy = new int[2];
        handle.getLocationInWindow(xy);
        Rect window = Screen.frame(handle.getRootView());
        int x = window.left + xy[0] + handle.getWidth() / 2;
        int y = window.top + xy[1] + handle.getHeight() / 2;
        int row = rows.getChildAt(1).getHeight();
        mScreen.gesture(x, y, x, y + 10, x, y + row, x, y + row + 10, x, y + row + 10);
        mScreen.tap(Screen.find("OK"));

        assertTrue(top(Screen.find("messages")) < top(Screen.find("calendar")));
        BaseContent calendar = mEdge.getContentView().getTabView().getTabPanelContent()[0];
        calendar.setPanelPosition(7);
        assertTrue(new PanelsPreferences(mHost.service(EdgeService.class)).loadPanel(calendar, "calendar"));
        assertEquals(1, calendar.getPanelPosition());
    }

    @Test
    public void messageVisibilityAndAWidgetsPanelTitleAreSet() throws Exception {
        mScreen.tap(reveal(Screen.find("Unread messages")));
        choose(1);
        assertEquals(2, mEdge.getContentView().getTabView().getMessageContent().getUnreadVisibleMessages());
        assertEquals("All", ((TextView) Screen.find("Left").getRootView()
                .findViewById(R.id.settings_UnreadVisibleMessagesDescription)).getText().toString());

        mScreen.tap(reveal(Screen.find("Left").getRootView().findViewById(R.id.widgetsPanelTitle)));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom).findFocus()).setText(" Work ");
        mScreen.tap(Screen.find("OK"));
        assertEquals("Work", mEdge.getContentView().getTabView().getTabPanelTitles()[4]);
        Screen.text("Work");
    }

    @Test
    public void permissionsPagesAndRemove() throws Exception {
        mScreen.tap(reveal(Screen.find("Set permissions")));
        Intent details = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + mApp.getPackageName(), details.getDataString());

        mScreen.openPanel("Settings").tap(reveal(Screen.find("Open source licences")));
        SettingsContent settings = mEdge.getContentView().getTabView().getSettingsContent();
        assertEquals("file:///android_res/raw/licenses.html", shadowOf(settings.mWebView).getLastLoadedUrl());
        mScreen.pressBack();
        assertFalse(settings.isWebViewAttached());
        mScreen.tap(reveal(Screen.find("Terms of use")));
        assertTrue(shadowOf(settings.mWebView).getLastLoadedUrl().startsWith("https://eula."));
        mScreen.pressBack();

        mScreen.tap(reveal(Screen.find("Remove the edge"))).tap(Screen.find("Remove"));
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(), Host.EDGE_ENABLED));
        assertNull(mHost.service(EdgeService.class));
    }

    private static int top(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return Screen.frame(view.getRootView()).top + xy[1];
    }

    /** Drags the settings up until that view is on the screen, and @return it. */
    private View reveal(View view) throws Exception {
        int height = mApp.getResources().getDisplayMetrics().heightPixels;
        for (int i = 0; i < 10 && top(view) + view.getHeight() > height; i++) {
            mScreen.gesture(100, height - 60, 100, height - 100, 100, height - 200, 100, height - 260);
        }
        return view;
    }

    /** Clicks those rows of the shown list dialog. */
    private void choose(int... rows) throws Exception {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int row : rows) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            mHost.idle();
        }
    }

    /** Taps a seek bar of the settings at that fraction of its track. */
    private void slide(int id, float at) throws Exception {
        View bar = Screen.find("Left").getRootView().findViewById(id);
        int[] xy = new int[2];
        bar.getLocationInWindow(xy);
        Rect window = Screen.frame(bar.getRootView());
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        mScreen.tap(window.left + xy[0] + bar.getPaddingLeft() + (int) (track * at),
                window.top + xy[1] + bar.getHeight() / 2);
    }
}
