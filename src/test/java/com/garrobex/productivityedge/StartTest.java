/*
 * Boots the host under different device settings and checks whether the edge service is running
 * and whether its MainView window was added. Each test changes a global or secure setting, or the
 * overlay permission, before or after boot. It then idles the host so the app can react, and
 * inspects the windows through Screen. The host is prepared fresh before each test and shut down
 * after it.
 */
package com.garrobex.productivityedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.garrobex.productivityedge.service.EdgeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import stubs.Host;

/** The edge starts from boot once the device is set up, and only when it may. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Host mHost;
    private Application mApp;

    @Before
    public void prepare() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new Host(mApp).prepare();
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    @Test
    public void bootShowsTheEdgeOnceTheDeviceIsProvisioned() throws Exception {
        // With provisioning unset, the service still starts but adds no window.
        mHost.setGlobal(Settings.Global.DEVICE_PROVISIONED, 0).boot();
        assertNotNull(mHost.service(EdgeService.class));
        assertNull(Screen.window(MainView.class));

        // Changing only the global setting and idling is enough for the window to appear.
        mHost.setGlobal(Settings.Global.DEVICE_PROVISIONED, 1).idle();

        MainView edge = Screen.window(MainView.class);
        assertTrue(edge.isWindowAdded());
        assertEquals(View.VISIBLE, edge.getVisibility());
        assertTrue(edge.isEdgeVisible());
    }

    @Test
    public void withoutTheSettingNothingStartsAndAStartedServiceStopsItself() throws Exception {
        // With the secure enable flag at 0, neither boot nor an explicit startService leaves a
        // running service or any window.
        Settings.Secure.putInt(mApp.getContentResolver(), Host.EDGE_ENABLED, 0);
        mHost.boot();
        assertNull(mHost.service(EdgeService.class));

        mApp.startService(new Intent(mApp, EdgeService.class));
        mHost.idle();
        assertNull(mHost.service(EdgeService.class));
        assertTrue(Screen.windows().isEmpty());
    }

    @Test
    public void withoutOverlayPermissionTheOverlaySettingsAreOpenedAndOnceGrantedHomeShowsTheHandle() throws Exception {
        // This stored offset of 200 is checked at the end as 200 dp below the status bar padding.
        mApp.getSharedPreferences("edge_service_settings", 0).edit()
                .putInt(Preferences.KEY_HANDLE_OFFSET_VERTICAL, 200).commit();
        ShadowSettings.setCanDrawOverlays(false);
        mHost.boot();

        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + mApp.getPackageName(), settings.getDataString());
        assertNull(Screen.window(MainView.class));

        ShadowSettings.setCanDrawOverlays(true);
        // The system sends this broadcast with reason homekey when Home is pressed; with the
        // permission now granted, the edge shows.
        mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        mHost.idle();
        MainView edge = Screen.window(MainView.class);
        assertTrue(edge.isEdgeVisible());
        // E.g. a 24-pixel padding plus 200 dp at density 2 puts the top at 424.
        assertEquals((int) mApp.getResources().getDimension(R.dimen.status_bar_padding) + Utilities.dpToPx(200),
                Screen.frame(edge).top);
    }
}
