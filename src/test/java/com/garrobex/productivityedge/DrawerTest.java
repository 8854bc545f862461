/*
 * Drives the edge drawer through a hosted environment. Before each test, setup turns on telemetry
 * consent, installs a diagnostics stub that records events, boots the host with sample data and
 * opens the drawer once. Tests act through Screen gestures and MainView calls, then check the open
 * state, saved preferences and recorded telemetry.
 */
package com.garrobex.productivityedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.ddt.DiagnosticServiceStub;

/** The drawer opens and closes, and its tabs switch panels. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private Application mApp;
    private Host mHost;
    private Screen mScreen;
    private DiagnosticServiceStub mDiagnostics;
    private MainView mEdge;

    @Before
    public void openOnce() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new Host(mApp).prepare();
        // The user allows telemetry.
        Settings.Secure.putInt(mApp.getContentResolver(), "bbry_telemetry_consent", 1);
        mDiagnostics = DiagnosticServiceStub.install();
        mHost.load(new File("stubs/sample-data.json")).boot();
        mScreen = new Screen(mHost).openDrawer();
        mEdge = Screen.window(MainView.class);
    }

    @After
    public void shutdown() {
        // Shuts the host down after each test so the next one boots fresh.
        mHost.shutdown();
    }

    @Test
    public void pullOpensBackAndDragClose() throws Exception {
        long before = System.currentTimeMillis();
        mScreen.pressBack();
        assertFalse(mEdge.isDrawerOpen());
        // Closing stores a start time in the service preferences, no earlier than just before the
        // back press.
        long closed = mApp.getSharedPreferences("edge_service_settings", 0)
                .getLong(Preferences.KEY_START_TIME_MILLIS, 0);
        assertTrue(closed >= before);

        // Tapping the handle neither opens the drawer nor moves its frame.
        Rect handle = Screen.frame(mEdge);
        mScreen.tap(handle.centerX(), handle.centerY());
        assertFalse(mEdge.isDrawerOpen());
        assertEquals(handle, Screen.frame(mEdge));

        mScreen.pullHandle();
        assertTrue(mEdge.isDrawerOpen());
        // The x,y pairs trace a horizontal drag at y 200 from x 40 to 300, which closes the
        // drawer.
        mScreen.gesture(40, 200, 100, 200, 200, 200, 300, 200);
        assertFalse(mEdge.isDrawerOpen());
        // Each open and close emits one activity event: the open in setup, the back press, the
        // pull and the drag.
        assertEquals(List.of("start", "stop", "start", "stop"), events("activity", "action"));
    }

    @Test
    public void aTabShowsItsPanel() throws Exception {
        mScreen.tap(Screen.find("tasks"));
        assertEquals("Tasks", mEdge.getContentView().getTabView().getCurrentTab().content.getPanelLabel());
        Screen.text("Send report");
        // One tab event records the switch, joined by events() as previous>current.
        assertEquals(List.of("Calendar>Tasks"), events("tab", "previousTab", "currentTab"));
    }

    @Test
    public void aReleaseSettlesByPositionAndSpeed() throws Exception {
        mScreen.pressBack();
        // Each release starts where the previous one settled. So the drawer is closed, then open,
        // closed, open, closed, open at the starts of these calls.
        assertFalse(release(0.4f, 500));
        assertTrue(release(0.98f, 0));
        assertFalse(release(0.9f, 500));
        assertTrue(release(0.6f, 500));
        assertFalse(release(0.8f, 2000));
        assertTrue(release(0.2f, 2000));
    }

    /**
     * Slides the drawer from where it is to that open fraction, releases it at that speed and
     * @return whether it settled open.
     */
    private boolean release(float to, double speed) throws Exception {
        float width = mEdge.getContentWidth();
        // An open drawer counts as fraction 1 and a closed one as 0.
        float from = mEdge.isDrawerOpen() ? 1 : 0;
        for (int i = 1; i <= 4; i++) {
            // Moves in four equal steps; the offset is width times (1 - fraction). For example, 0
            // to 0.4 on a width of 1000 gives 900, 800, 700 and 600.
            mEdge.slideDrawer(width * (1 - (from + (to - from) * i / 4)));
        }
        mEdge.autoOpenCloseDrawer(speed);
        // Lets the drawer's motion finish before its state is read.
        mScreen.settle();
        return mEdge.isDrawerOpen();
    }

    /** @return the values of those fields of the telemetry events of a category, joined by ">". */
    private List<String> events(String category, String... fields) throws Exception {
        List<String> values = new ArrayList<>();
        for (DiagnosticServiceStub.Event event : mDiagnostics.events()) {
            JSONObject json = new JSONObject(event.cmds);
            // An event is kept only when its category matches and it has the last named field.
            if (category.equals(json.optString("category")) && json.has(fields[fields.length - 1])) {
                StringBuilder value = new StringBuilder();
                for (String field : fields) {
                    // Fields are joined with ">"; getString throws if an earlier field is missing.
                    value.append(value.length() > 0 ? ">" : "").append(json.getString(field));
                }
                values.add(value.toString());
            }
        }
        return values;
    }
}
