/*
 * Drives a new install's first run through the overlay windows as a user would, using Screen to
 * pull the handle and tap, and checks the flags the app writes to the edge_service_settings
 * preferences. Each test boots a fresh Host from the sample data in boot and shuts it down in
 * shutdown, so the first-run flags start unwritten. The main path goes from the hint, through the
 * intro carousel, to the drawer with its coach marks. Two tests set the services property to
 * disabled so that a consent activity is started after Skip; consent answers its dialog with
 * either button.
 */
package com.garrobex.productivityedge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.garrobex.productivityedge.content.PermissionHelper;
import com.garrobex.productivityedge.content.intro.HintView;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.widget.viewCarousel.ViewCarousel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.Arrays;

import stubs.Host;

/** The first run, from the first touch of the handle to the panels. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private Application mApp;
    private Host mHost;
    private Screen mScreen;
    private SharedPreferences mPreferences;

    @Before
    public void boot() throws Exception {
        // Robolectric's application, whose display metrics give the sizes that the handle's
        // expected frame is checked against.
        mApp = RuntimeEnvironment.getApplication();
        mHost = new Host(mApp).prepare();
        // The sample data is loaded before boot, so the booted app sees it from the start; Screen
        // is built afterwards from the same Host.
        mHost.load(new File("stubs/sample-data.json")).boot();
        mScreen = new Screen(mHost);
        // The preferences are read with a default of true, so an assertFalse passes only once the
        // app has actually written the key as false.
        mPreferences = mApp.getSharedPreferences("edge_service_settings", 0);
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    @Test
    public void aNewInstallShowsTheHandleAsTheDefaultsSay() {
        // Screen.frame places the window from its gravity and x/y offsets, so a right-gravity
        // handle ends at the display's right edge only when its x offset is 0.
        Rect handle = Screen.frame(Screen.window(MainView.class));
        DisplayMetrics screen = mApp.getResources().getDisplayMetrics();
        assertEquals(screen.widthPixels, handle.right);
        // The handle is a fifth of the display height, rounded: on an 800 px tall display that is
        // 160 px.
        assertEquals(Math.round(0.2f * screen.heightPixels), handle.height());
        // getDimension returns a float, so the top is compared with a delta of 0.
        assertEquals(mApp.getResources().getDimension(R.dimen.status_bar_padding) + 170, handle.top, 0);
        assertEquals(1f, Screen.window(MainView.class).getHandleAlpha(), 0);
    }

    @Test
    public void hintThenIntroPagesThenPanelsAndCoachMarks() throws Exception {
        // The first pull shows the hint window instead of opening the drawer, and writes the
        // first-swipe flag as false.
        mScreen.pullHandle();
        assertNotNull(Screen.window(HintView.class));
        Screen.text("Swipe the handle to open the edge");
        assertFalse(mPreferences.getBoolean(Preferences.KEY_FIRST_SWIPE, true));
        // Screen sends the tap at 1,1 to the topmost touchable window there, which dismisses the
        // hint; the second pull then brings up the intro.
        mScreen.tap(1, 1).pullHandle();
        assertNull(Screen.window(HintView.class));

        ViewCarousel carousel = (ViewCarousel) Screen.find("Next").getRootView().findViewById(R.id.carousel_intro);
        // The intro has six pages, indexed from 0: two Next taps reach index 2, Previous returns
        // to 1, and the "Page 6" control jumps to index 5.
        assertEquals(6, carousel.getPageCount());
        mScreen.tap(Screen.find("Next")).tap(Screen.find("Next"));
        assertEquals(2, carousel.getCurrentPage());
        mScreen.tap(Screen.find("Previous"));
        assertEquals(1, carousel.getCurrentPage());
        mScreen.tap(Screen.find("Page 6"));
        assertEquals(5, carousel.getCurrentPage());
        // The pager scrolls to a page as it is drawn, and nothing draws here: Done is clicked.
        Screen.find("Done").performClick();
        mHost.idle();

        // Done ends the intro by writing the first-time flag as false, which brings up the first
        // coach mark.
        assertFalse(mPreferences.getBoolean(Preferences.KEY_FIRST_TIME, true));
        Screen.text("Tap here to choose your panels");
        // Dismissing the coach mark and pulling again leaves the drawer open with the tab content
        // active.
        mScreen.tap(1, 1).pullHandle();
        MainView edge = Screen.window(MainView.class);
        assertTrue(edge.isDrawerOpen());
        assertTrue(edge.getContentView().getTabView().isContentActive());
        Screen.text("Tap here to add widgets");
        // At this point in the first run, only the first five of the eight tabs are reported
        // accessible.
        assertEquals("[true, true, true, true, true, false, false, false]",
                Arrays.toString(edge.getContentView().getTabView().getTabPanelAccessible()));
    }

    @Test
    public void withoutGoogleServicesTheConsentComesFirstThenMissingPermissions() throws Exception {
        // With this property disabled, skipping the intro starts the consent activity.
        // READ_CALENDAR is denied so that a permission request follows the consent.
        ShadowSystemProperties.override("ro.product.google.services", "disabled");
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_CALENDAR);
        mScreen.pullHandle().tap(1, 1).pullHandle().tap(Screen.find("Skip"));
        consent(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mPreferences.getBoolean(Preferences.KEY_MIIT_GENERIC, false));

        // consent already took the consent activity off Robolectric's queue of started activities,
        // so the next intent is the permission request, which carries only the missing permission.
        Intent request = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        assertArrayEquals(new String[] {Manifest.permission.READ_CALENDAR},
                request.getStringArrayExtra(PermissionHelper.INTENT_EXTRA_PERMISSIONS_LIST));
        // The first-time flag stays set while the permission request is pending, so the first run
        // is not finished yet.
        assertTrue(mPreferences.getBoolean(Preferences.KEY_FIRST_TIME, true));
        // Robolectric records started activities but does not launch them, so the request activity
        // is built from its intent and driven by hand.
        Activity activity = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        mHost.idle();
        // The grant is made in the shadow before the result is delivered, so any check made while
        // handling the result sees the permission as granted.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CALENDAR);
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CALENDAR},
                new int[] {PackageManager.PERMISSION_GRANTED});
        mHost.idle();
        assertTrue(activity.isFinishing());
        // Once the permission is granted and the request activity finishes, the first run counts
        // as complete.
        assertFalse(mPreferences.getBoolean(Preferences.KEY_FIRST_TIME, true));
    }

    @Test
    public void refusingTheConsentDisablesTheEdge() throws Exception {
        ShadowSystemProperties.override("ro.product.google.services", "disabled");
        mScreen.pullHandle().tap(1, 1).pullHandle().tap(Screen.find("Skip"));

        // Refusing consent writes 0 to the edge-enabled secure setting, and Host no longer finds
        // the service.
        consent(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(), Host.EDGE_ENABLED));
        assertNull(mHost.service(EdgeService.class));
    }

    /** Answers the consent dialog that the app has started. */
    private void consent(int button) throws Exception {
        // Fails unless the next started activity is the consent dialog activity.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MIITPermissionDialogActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume; the dialog it shows is then
        // the latest one, whose button is clicked.
        Robolectric.buildActivity(MIITPermissionDialogActivity.class, intent).setup();
        mHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles after the click so that whatever the answer triggers has happened before the
        // caller asserts.
        mHost.idle();
    }
}
