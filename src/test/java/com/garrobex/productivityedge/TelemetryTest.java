/*
 * Captures the telemetry sent to the diagnostics service and checks the order and fields of its
 * events. Before each test, setup installs a diagnostics stub and sets the secure consent setting
 * to 1. The events helper parses each received command string as JSON and asserts the creator
 * package and the fixed app name and version. It also adds an event key joining category and
 * action, so a sequence compares as one string. Tests drive the app either through the UI or by
 * firing the event classes directly on the running service.
 */
package com.garrobex.productivityedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.garrobex.productivityedge.content.message.MessagePreferences;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.EdgeUseEvent;
import com.garrobex.productivityedge.telemetry.events.TabChangeEvent;
import com.garrobex.productivityedge.telemetry.events.WidgetChangeEvent;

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

/** The app's telemetry events reach the diagnostics service with their fields. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private Application mApp;
    private Host mHost;
    private DiagnosticServiceStub mDiagnostics;

    @Before
    public void prepare() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new Host(mApp).prepare();
        mDiagnostics = DiagnosticServiceStub.install();
        // Consent is written before any test boots the host.
        Settings.Secure.putInt(mApp.getContentResolver(), "bbry_telemetry_consent", 1);
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    /** @return the telemetry events received, "category/action" first in each. */
    private List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (DiagnosticServiceStub.Event event : mDiagnostics.events()) {
            JSONObject json = new JSONObject(event.cmds);
            assertEquals(mApp.getPackageName(), event.creator);
            assertEquals("com_garrobex_productivity_edge", json.getString("appname"));
            assertEquals("1.0", json.getString("appversion"));
            // JSONObject.put returns the same object, so the added key goes into the list with the
            // other fields.
            events.add(json.put("event", json.getString("category") + "/" + json.getString("action")));
        }
        return events;
    }

    @Test
    public void aSessionOfTheEdgeIsReportedEventByEvent() throws Exception {
        mHost.load(new File("stubs/sample-data.json")).boot();
        Screen screen = new Screen(mHost).openPanel("Settings");
        screen.tap(Screen.find("Left")).openPanel("calendar");
        // The host is drained and the screen settled before Design review is tapped, which
        // launches the calendar content.
        mHost.drain();
        screen.settle().tap(Screen.find("Design review"));

        List<JSONObject> events = events();
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.getString("event"));
        }
        // Expected order: session start, change to Settings, the affinity setting, change to
        // calendar, the launch from the tapped entry, stop, then one use event for each tab shown.
        assertEquals("[activity/start, tab/change, settings/changed, tab/change, activity/launched, "
                + "activity/stop, tab/use, tab/use]", names.toString());
        long start = events.get(0).getLong("timestamp");
        assertFalse(events.get(0).has("value"));
        // The edge opens on Calendar, so the first change goes from Calendar to Settings.
        assertEquals("Calendar", events.get(1).getString("previousTab"));
        assertEquals("Settings", events.get(1).getString("currentTab"));
        JSONObject setting = events.get(2);
        assertEquals("affinity", setting.getString("property"));
        assertEquals("Left", setting.getString("affinity"));
        assertFalse(setting.getBoolean("disabled"));
        assertTrue(setting.has("height") && setting.has("transparency") && setting.has("location"));
        JSONObject launch = events.get(4);
        assertEquals("CalendarContent", launch.getString("launchType"));
        assertEquals("TabContentSelected", launch.getString("launchInfo"));
        assertFalse(launch.getBoolean("afw"));
        JSONObject stop = events.get(5);
        // The stop event's value is the session length, its timestamp minus the start's.
        assertEquals(stop.getLong("timestamp") - start, stop.getLong("value"));
        for (JSONObject use : events.subList(6, 8)) {
            assertEquals("duration", use.getString("property"));
            // Each use event carries the session's start time.
            assertEquals(start, use.getLong("sessionStart"));
            assertTrue(use.getInt("value") >= 0);
        }
        assertEquals("Calendar", events.get(6).getString("tabName"));
        assertEquals("Settings", events.get(7).getString("tabName"));
    }

    @Test
    public void aTabChangeToTheShownTabKeepsCountingItsTime() throws Exception {
        mHost.boot();
        EdgeService service = mHost.service(EdgeService.class);
        EdgeUseEvent.fireStart(service);
        // A null previous tab starts Calendar's count. The change to the same tab 50 ms later must
        // not reset it, so the final use event reports at least 50.
        TabChangeEvent.fire(service, "change", null, "Calendar");
        Thread.sleep(50);
        TabChangeEvent.fire(service, "change", "Calendar", "Calendar");
        EdgeUseEvent.fireStop(service);

        List<JSONObject> events = events();
        JSONObject use = events.get(events.size() - 1);
        assertEquals("tab/use", use.getString("event"));
        assertEquals("Calendar", use.getString("tabName"));
        assertTrue(use.getInt("value") >= 50);
    }

    @Test
    public void eventsOutsideTheEdgesSessionsAreDroppedAndEachOtherEventCarriesItsFields() throws Exception {
        mHost.boot();
        EdgeService service = mHost.service(EdgeService.class);
        WidgetChangeEvent.fire(service, "add", "Widgets", "com.example.clock", "com.example.clock.Clock");
        // No session is open before fireStart, so this event is dropped.
        assertTrue(events().isEmpty());

        EdgeUseEvent.fireStart(service);
        WidgetChangeEvent.fire(service, "add", "Widgets", "com.example.clock", "com.example.clock.Clock");
        // The move from 3 to 0 arrives with string positions. The call from -1 is not among the
        // five events expected below.
        WidgetChangeEvent.fire(service, "reposition", "Widgets", "com.example.clock", "com.example.clock.Clock", 3, 0);
        WidgetChangeEvent.fire(service, "reposition", "Widgets", "com.example.clock", "com.example.clock.Clock", -1, 0);
        new MessagePreferences(service).setFlaggedVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_ALL);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // A low memory total (3 shifted left by 30), no first swipe and a last open 8 days ago
        // lead the time tick to an auto/disable event.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        service.getPreferences().setFirstSwipe(false);
        service.getPreferences().setLastOpenedTimeMillis(System.currentTimeMillis() - 8 * 24 * 3600_000L);
        // The time tick broadcast, delivered by idling, runs the inactivity check.
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        mHost.idle();

        List<JSONObject> events = events();
        assertEquals(5, events.size());
        JSONObject added = events.get(1);
        assertEquals("widget/add", added.getString("event"));
        assertEquals("Widgets", added.getString("panel"));
        assertEquals("com.example.clock", added.getString("package"));
        assertEquals("com.example.clock.Clock", added.getString("class"));
        assertFalse(added.has("previousPosition") || added.has("currentPosition"));
        assertEquals("3", events.get(2).getString("previousPosition"));
        assertEquals("0", events.get(2).getString("currentPosition"));
        JSONObject messages = events.get(3);
        assertEquals("settings/changed", messages.getString("event"));
        assertEquals("flagged_messages", messages.getString("property"));
        // Besides the changed flagged value, the event carries the current unread and read
        // settings.
        assertEquals(MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY, messages.getInt("unread_messages"));
        assertEquals(MessagePreferences.VISIBLE_MESSAGES_NONE, messages.getInt("read_messages"));
        assertEquals(MessagePreferences.VISIBLE_MESSAGES_ALL, messages.getInt("flagged_messages"));
        // Handle fields such as affinity are absent from this message-settings event.
        assertFalse(messages.has("affinity"));
        JSONObject disabled = events.get(4);
        assertEquals("auto/disable", disabled.getString("event"));
        assertEquals("low_memory_device_inactivity", disabled.getString("reason"));
        assertTrue(disabled.getLong("inactivity_time") >= 8 * 24 * 3600_000L);
    }
}
