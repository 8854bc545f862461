/*
 * Checks how EdgeService reacts over its life. Host simulates device state, configuration, package
 * events and boots, and Screen reads the overlay windows. prepare only builds Host, so each test
 * sets what it needs, such as the enable setting, telemetry consent or memory size, before it
 * boots. running counts the edge as on only when Host still finds the service and the secure
 * enable setting is 1. edgeShown, disabledByTickAfter and memoryLog let posted work run before
 * they read any state. crash installs a security manager for the length of one call to the default
 * handler.
 */
package com.garrobex.productivityedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.PermissionRequestData.PermissionRequestType;
import com.garrobex.productivityedge.content.widgets.WidgetProviderCache;
import com.garrobex.productivityedge.events.DataAgent;
import com.garrobex.productivityedge.service.EdgeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;
import stubs.ddt.DiagnosticServiceStub;

/**
 * The service's life: device state, package and locale events, disabling and the crash limit,
 * memory trims.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLifeTest {
    /**
     * The package of the fake widget app; every provider built by widget belongs to it.
     */
    private static final String CLOCK = "com.example.clock";
    private static final long MINUTE = 60_000L;

    private Application mApp;
    private Host mHost;
    private Screen mScreen;

    @Before
    public void prepare() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new Host(mApp).prepare();
        mScreen = new Screen(mHost);
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    private boolean edgeShown() throws Exception {
        mScreen.settle();
        // The handle's own visibility is read after settling, because the hidden handle's window
        // stays in the window list and window() still finds it.
        return Screen.window(MainView.class).isEdgeVisible();
    }

    @Test
    public void theHandleHidesWithTheDeviceStateAndComesBack() throws Exception {
        mHost.boot();
        assertTrue(edgeShown());
        // Locking, dreaming, switching to landscape and going fullscreen each hide the handle, and
        // undoing each one shows it again.
        mHost.lock(true);
        assertFalse(edgeShown());
        mHost.lock(false);
        assertTrue(edgeShown());
        mHost.dream(true);
        assertFalse(edgeShown());
        mHost.dream(false);
        assertTrue(edgeShown());
        mHost.configure("+land");
        assertFalse(edgeShown());
        mHost.configure("+port");
        assertTrue(edgeShown());
        mHost.systemUi(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertFalse(edgeShown());
        mHost.systemUi(0);
        assertTrue(edgeShown());

        mScreen.openDrawer();
        MainView main = Screen.window(MainView.class);
        // A close-system-dialogs broadcast with the reason "homekey" closes the open drawer but
        // leaves the handle shown.
        mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(edgeShown());
        assertFalse(main.isDrawerOpen());

        // A density change replaces the main view: the old one leaves the window list and a new
        // one shows the handle.
        mHost.configure("+xhdpi");
        assertNotSame(main, Screen.window(MainView.class));
        assertFalse(Screen.windows().contains(main));
        assertTrue(edgeShown());
    }

    @Test
    public void canShowEdgeOnlyUnlockedWithTheDisplayOnInPortraitWithOverlaysAndNoFullScreen() throws Exception {
        mHost.boot();
        EdgeService service = mHost.service(EdgeService.class);
        assertTrue(service.canShowEdge());
        ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) mApp.getSystemService(Context.KEYGUARD_SERVICE));
        keyguard.setIsDeviceLocked(true);
        assertFalse(service.canShowEdge());
        keyguard.setIsDeviceLocked(false);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setState(Display.STATE_OFF);
        assertFalse(service.canShowEdge());
        display.setState(Display.STATE_ON);
        // ROTATION_270 fails the check as landscape, while ROTATION_180, upside-down portrait,
        // passes.
        display.setRotation(Surface.ROTATION_270);
        assertFalse(service.canShowEdge());
        display.setRotation(Surface.ROTATION_180);
        assertTrue(service.canShowEdge());
        // The edge cannot be shown without permission to draw overlays.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(service.canShowEdge());
        ShadowSettings.setCanDrawOverlays(true);
        // The immersive and low-profile flags each block the edge, while hiding only the
        // navigation bar does not.
        for (int flag : new int[] {View.SYSTEM_UI_FLAG_IMMERSIVE, View.SYSTEM_UI_FLAG_LOW_PROFILE}) {
            mHost.systemUi(flag);
            assertFalse(service.canShowEdge());
        }
        mHost.systemUi(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertTrue(service.canShowEdge());
    }

    private static AppWidgetProviderInfo widget(String name) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // Provider, activity info with a plain label, and application info all carry CLOCK's
        // package, so the providers can be found by package.
        info.provider = new ComponentName(CLOCK, CLOCK + "." + name);
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = CLOCK;
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = name;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = CLOCK;
        return info;
    }

    private WidgetProviderCache widgetProviders() {
        // The widget cache is reached by reflection through the service's private mDataAgent
        // field.
        DataAgent agent = ReflectionHelpers.getField(mHost.service(EdgeService.class), "mDataAgent");
        return agent.getWidgetProviders();
    }

    @Test
    public void packageEventsReachTheWidgetListAndTabIconsAndALocaleChangeReloadsTheContent() throws Exception {
        mHost.boot();
        mScreen.openDrawer();
        mHost.install(CLOCK, widget("Clock"), widget("Alarm"));
        // Both installed widgets are counted for CLOCK, with 0 as the second argument.
        assertEquals(2, widgetProviders().contains(CLOCK, 0));
        // the user takes the clock's icon for the widgets panel's tab
        BaseContent panel = mHost.service(EdgeService.class).getMainView().getContentView().getTabView()
                .getWidgetsTab().content;
        // The user's choice of icon package is set directly on the widgets panel's content.
        panel.setPanelIconPackage(CLOCK);
        // Making the package unavailable empties the widget cache but keeps the chosen icon
        // package.
        mHost.packageEvent("unavailable", CLOCK);
        assertEquals(0, widgetProviders().size());
        assertEquals(CLOCK, panel.getPanelIconPackage());
        // The sequence available, suspended, unsuspended ends with both providers cached again.
        mHost.packageEvent("available", CLOCK).packageEvent("suspended", CLOCK).packageEvent("unsuspended", CLOCK);
        assertEquals(2, widgetProviders().size());

        // After a reinstall that offers only Clock, one provider remains, and the panel drops the
        // icon package and falls back to its default icon.
        mHost.install(CLOCK, widget("Clock"));
        assertEquals(1, widgetProviders().size());
        assertEquals("", panel.getPanelIconPackage());
        assertEquals(R.drawable.ic_edge_widgets_icon_48dp, panel.getPanelIconResourceId());
        mHost.uninstall(CLOCK);
        assertEquals(0, widgetProviders().size());

        // Switching the locale to Arabic sets the holder's raw direction to RTL, and English sets
        // it back to LTR.
        mHost.configure("+ar");
        View holder = mHost.service(EdgeService.class).getMainView().getContentView().getContentHolderView();
        // the direction the app sets: the manifest does not declare RTL support, so it resolves to LTR
        assertEquals(View.LAYOUT_DIRECTION_RTL, holder.getRawLayoutDirection());
        mHost.configure("+en");
        assertEquals(View.LAYOUT_DIRECTION_LTR, holder.getRawLayoutDirection());
    }

    private boolean running() {
        return mHost.service(EdgeService.class) != null
                && Settings.Secure.getInt(mApp.getContentResolver(), Host.EDGE_ENABLED, 0) == 1;
    }

    @Test
    public void removeInTheSettingsAndExitInTheConsentDisableTheEdge() throws Exception {
        // Telemetry consent is set to 1 so that the diagnostic stub receives the disable event.
        Settings.Secure.putInt(mApp.getContentResolver(), "bbry_telemetry_consent", 1);
        DiagnosticServiceStub diagnostics = DiagnosticServiceStub.install();
        mHost.boot();
        mScreen.openPanel("Settings");
        View remove = Screen.find("Remove the edge");
        Rect frame = Screen.frame(remove.getRootView());
        // Five upward drags from near the window's bottom scroll the settings, so the "Remove the
        // edge" row lies within the window when it is tapped.
        for (int i = 0; i < 5; i++) {
            mScreen.gesture(frame.centerX(), frame.bottom - 20, frame.centerX(), frame.bottom - 120,
                    frame.centerX(), frame.bottom - 220, frame.centerX(), frame.bottom - 320);
        }
        // The confirmation's "Remove" button finishes the removal: the edge stops and all of its
        // windows are gone.
        mScreen.tap(remove).tap(Screen.find("Remove"));
        assertFalse(running());
        assertTrue(Screen.windows().isEmpty());
        // Joins the command strings of every diagnostic event about the disabled property, so the
        // assert message shows them all.
        String events = "";
        for (DiagnosticServiceStub.Event event : diagnostics.events()) {
            events += event.cmds.contains("\"property\":\"disabled\"") ? event.cmds : "";
        }
        assertTrue(events, events.contains("\"disabled\":true"));

        // The edge is re-enabled and booted again, then the consent activity is opened for
        // MIIT_GENERIC; its negative button disables the edge as well.
        Settings.Secure.putInt(mApp.getContentResolver(), Host.EDGE_ENABLED, 1);
        mHost.boot();
        Robolectric.buildActivity(MIITPermissionDialogActivity.class, new Intent()
                .putExtra("PermissionType", PermissionRequestType.MIIT_GENERIC)).setup();
        mHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        mHost.idle();
        assertFalse(running());
    }

    private void memory(long total) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = total;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** @return whether a minute tick, so long after the edge was last opened, disabled it. */
    private boolean disabledByTickAfter(long idleMillis, boolean swiped) throws Exception {
        // The enable setting is reset and the app booted for every case, so each one starts from a
        // running edge.
        Settings.Secure.putInt(mApp.getContentResolver(), Host.EDGE_ENABLED, 1);
        mHost.boot();
        Preferences preferences = mHost.service(EdgeService.class).getPreferences();
        // swiped true writes the first-swipe flag as false, meaning that the handle has been
        // swiped.
        preferences.setFirstSwipe(!swiped);
        preferences.setLastOpenedTimeMillis(System.currentTimeMillis() - idleMillis);
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        mHost.idle();
        return !running();
    }

    @Test
    public void onALowMemoryDeviceTheEdgeIsDisabledAfterFiveMinutesUnusedOrAWeekIdle() throws Exception {
        // With 4 GiB (4 << 30 bytes), an edge that was never swiped is disabled at exactly 5
        // minutes but not 1 s earlier. An edge that was swiped is disabled only at 7 days, not one
        // minute before.
        memory(4L << 30);
        assertFalse(disabledByTickAfter(5 * MINUTE - 1000, false));
        assertTrue(disabledByTickAfter(5 * MINUTE, false));
        assertFalse(disabledByTickAfter(5 * MINUTE, true));
        assertFalse(disabledByTickAfter(7 * 24 * 60 * MINUTE - MINUTE, true));
        assertTrue(disabledByTickAfter(7 * 24 * 60 * MINUTE, true));
        // With 200 MiB more memory, even a week's idle time without a swipe leaves the edge
        // enabled.
        memory((4L << 30) + (200L << 20));
        assertFalse(disabledByTickAfter(7 * 24 * 60 * MINUTE, false));
    }

    /** Hands the throwable to the default handler, refusing the process's exit that it asks for. */
    private static void crash(Throwable throwable) {
        // The manager permits everything except exit, which it turns into an exception carrying
        // the status so the test can check the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            fail("the process goes on");
        } catch (SecurityException e) {
            // The status must be 2; the manager is removed in finally so the rest of the run can
            // exit normally.
            assertEquals("exit 2", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void crashesAreCountedToFiveThenPassedOnAndReportedAndTheCountFallsEachTickAndOnBoot()
            throws Exception {
        Settings.Secure.putInt(mApp.getContentResolver(), "bbry_telemetry_consent", 1);
        DiagnosticServiceStub diagnostics = DiagnosticServiceStub.install();
        List<Throwable> passedOn = new ArrayList<>();
        // Set before boot, so whatever handler boot installs has this one behind it; it records
        // what is passed on instead of exiting.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        mHost.boot();
        Preferences preferences = mHost.service(EdgeService.class).getPreferences();
        // The count rises with each crash up to 5 and then stays there, and only later crashes are
        // passed on: crash 3 gives count 3 with none passed on, and crash 6 gives count 5 with one
        // passed on.
        for (int i = 1; i <= 6; i++) {
            crash(new IllegalStateException("crash " + i));
            assertEquals(Math.min(i, 5), preferences.getExceptionCount());
            assertEquals(Math.max(0, i - 5), passedOn.size());
        }
        // The first report carries a logcat dump and an exception log starting with crash 1; there
        // is one event per crash, six in all.
        DiagnosticServiceStub.Event report = diagnostics.events().get(0);
        assertEquals(0x0103, report.type);
        assertTrue(report.appended.get(0), report.appended.get(0).startsWith("['logcat://all -v threadtime -d -t 35000 *:v', "
                + "'string://exceptionLog.txt/java.lang.IllegalStateException: crash 1\n"));
        assertEquals(6, diagnostics.events().size());

        // A minute tick lowers the count by one, from 5 to 4, and a new boot resets it to 0.
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        mHost.idle();
        assertEquals(4, preferences.getExceptionCount());
        mHost.boot();
        assertEquals(0, preferences.getExceptionCount());
    }

    @Test
    public void memoryTrimsReportMemoryAndTheNamedLevelsScheduleACollection() throws Exception {
        mHost.boot();
        memoryLog();
        // These four levels also schedule a collection, which logs a second, post-GC report.
        List<String> collecting = Arrays.asList("RUNNING_LOW", "RUNNING_CRITICAL", "UI_HIDDEN", "BACKGROUND");
        for (String name : new String[] {"RUNNING_MODERATE", "RUNNING_LOW", "RUNNING_CRITICAL", "UI_HIDDEN",
                "BACKGROUND", "MODERATE", "COMPLETE"}) {
            // Each level's value is read by reflection from its TRIM_MEMORY_ constant name.
            mApp.onTrimMemory(ComponentCallbacks2.class.getField("TRIM_MEMORY_" + name).getInt(null));
            List<String> log = memoryLog();
            assertTrue(log.get(0), log.get(0).startsWith("onTrimMemory: TRIM_MEMORY_" + name + ":  memory: % free: "));
            // The collecting levels log two lines, the trim report and then "post GC"; every other
            // level logs only the trim report.
            assertEquals(name, collecting.contains(name) ? 2 : 1, log.size());
            assertTrue(log.get(log.size() - 1).startsWith(log.size() == 2 ? "post GC: " : "onTrimMemory"));
        }
        // Level 1 matches none of the named constants, and nothing is logged for it.
        mApp.onTrimMemory(1);
        assertTrue(memoryLog().isEmpty());
        // onLowMemory is reported as TRIM_MEMORY_COMPLETE, in a single line with no collection.
        mApp.onLowMemory();
        List<String> log = memoryLog();
        assertEquals(1, log.size());
        assertTrue(log.get(0).startsWith("onTrimMemory: TRIM_MEMORY_COMPLETE: "));
    }

    /** @return the memory reports logged since the last call, a second later. */
    private static List<String> memoryLog() {
        // Advances the main looper one second so that posted collections and their reports run
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EdgeService")) {
            if (item.msg.contains(" memory: % free: ")) {
                log.add(item.msg);
            }
        }
        // The log is cleared so that the next call sees only new lines.
        ShadowLog.clear();
        return log;
    }
}
