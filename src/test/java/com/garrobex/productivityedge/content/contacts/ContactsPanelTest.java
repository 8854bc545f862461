/*
 * Drives the contacts panel through Robolectric. Each test builds a Host from the sample data
 * file, boots it, opens the panel through Screen, and then checks the texts the panel shows and
 * the intents its taps start. The helpers panel, face, opened and started turn views and the last
 * started activity into plain strings and numbers, so one assertEquals can cover a whole list.
 * Some tests write provider rows between prepare and boot, so that the app's first load already
 * sees them; end shuts the host down after each test.
 */
package com.garrobex.productivityedge.content.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.productivityedge.MainView;
import com.garrobex.productivityedge.PermissionRequestActivity;
import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Screen;
import com.garrobex.productivityedge.content.PermissionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;

/** The contacts panel on the sample data, as its user sees and taps it. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPanelTest {
    /**
     * Application, host and screen are rebuilt by prepare for every test, so no panel or provider
     * state carries over from one test to the next.
     */
    private Application mApp;
    private Host mHost;
    private Screen mScreen;

    @Before
    public void prepare() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // boot is left out of setup, so a test can still insert or change provider rows before the
        // app first queries them.
        mHost = new Host(mApp).prepare().load(new File("stubs/sample-data.json"));
        mScreen = new Screen(mHost);
    }

    @After
    public void end() {
        mHost.shutdown();
    }

    @Test
    public void showsFavouritesRecentCallsAndMessagesAndOpensEach() throws Exception {
        // Ann has a 12 x 10 photo, which shows cropped to a circle; Bo a letter face.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // face("Ann Lee") later expects a width of 10, the shorter side of this 12 x 10 bitmap, so
        // the round face is cut to the smaller dimension.
        Bitmap.createBitmap(12, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.CONTACT_ID, 1);
        photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
        // The photo row is stored for contact 1 and the contact's thumbnail URI is then pointed at
        // it, both before boot, so the first load of the panel already finds the photo.
        mApp.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
        ContentValues ann = new ContentValues();
        ann.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, "content://com.android.contacts/contacts/1/photo");
        mApp.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, ann, "_id = 1", null);
        mHost.boot();
        mScreen.openPanel("contacts");
        // Each section header is followed by its rows: an upper-case name, then the phone type,
        // and for calls a relative time; panel() drops the clock and date views, so they are not
        // listed.
        assertEquals(Arrays.asList("Favourites", "ANN LEE", "Mobile", "BO CHEN", "Recent calls",
                "ANN LEE", "Mobile", "2 hr. ago", "CY DIAZ", "Home", "21 hr. ago"), panel());
        assertEquals(10, face("Ann Lee"));
        // Bo has no photo, so the drawn letter face is as wide as the outer face dimension,
        // truncated to whole pixels.
        assertEquals((int) mApp.getResources().getDimension(R.dimen.list_item_height_contact_face_outer),
                face("Bo Chen"));

        // opened reopens the panel before every tap, so each check starts from the panel as first
        // shown.
        assertEquals("android.intent.action.VIEW content://com.android.contacts/contacts/lookup/0r2/2",
                opened("BO CHEN"));
        assertEquals("android.intent.action.SENDTO mailto: [bo@example.com]", opened("Email"));
        // The Call action dials the number as formatted, with its plus and spaces URL-encoded,
        // while a recent-call row dials its stored digits.
        assertEquals("android.intent.action.DIAL tel:%2B1%20555%20010%200111", opened("Call"));
        assertEquals("android.intent.action.DIAL tel:5550100111", opened("2 hr. ago"));

        // A drag upward from y 420 to y 100 in five points scrolls the list, so the rest of the
        // call log and the messages section come into view.
        mScreen.openPanel("contacts").gesture(150, 420, 150, 340, 150, 260, 150, 180, 150, 100);
        assertEquals(Arrays.asList("(555) 010-0999", "Yesterday", "Recent messages", "ANN LEE",
                "Mobile", "30 min. ago", "+1 555-010-0444", "19 hr. ago"), panel());
        mScreen.tap(Screen.find("30 min. ago"));
        // The message row opens an smsto URI with the sender in international form, its plus
        // encoded as %2B.
        assertEquals("android.intent.action.VIEW smsto:%2B15550100111", started());
    }

    @Test
    public void theAppIconOpensTheContactsApp() throws Exception {
        mHost.boot();
        mScreen.openPanel("contacts").tap(Screen.find("contacts app, personal profile"));
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        // The started intent is checked by resolving it, so any intent that the package manager
        // routes to the contacts package passes.
        assertEquals("com.android.contacts", mApp.getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName);
    }

    @Test
    public void relativeDatesFollowTheMinuteTick() throws Exception {
        mHost.boot();
        mScreen.openPanel("contacts");
        // The call is dated 57 s back, so it first shows as "0 min. ago" and passes the one-minute
        // mark about 3 s later.
        long date = System.currentTimeMillis() - 57000;
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550100777");
        call.put(CallLog.Calls.DATE, date);
        mApp.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        mScreen.settle();
        // Indexes 0 to 3 are the favourites section (Favourites, ANN LEE, Mobile, BO CHEN), so
        // subList(4, 7) lands on the calls header and the new call.
        assertEquals(Arrays.asList("Recent calls", "(555) 010-0777", "0 min. ago"), panel().subList(4, 7));

        // Sleeps until 60.1 s after the call date, 100 ms past the minute; Math.max keeps the
        // sleep from going negative when the test has already taken that long.
        Thread.sleep(Math.max(0, date + 60100 - System.currentTimeMillis()));
        // The row still reads the old text after the minute has passed, so only the time-tick
        // broadcast sent next may change it.
        Screen.text("0 min. ago");
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        mHost.idle();
        Screen.text("1 min. ago");
    }

    @Test
    public void eachMissingPermissionBlocksThePanelUntilItIsGranted() throws Exception {
        mHost.boot();
        mScreen.openDrawer();
        List<String> labels = new ArrayList<>();
        // Each permission is denied in its own round and granted again at the end of that round,
        // so every round shows that this one permission alone blocks the panel; labels gathers the
        // names in list order.
        for (String permission : PermissionHelper.PERMISSION_NEED_READ_CONTACTS) {
            shadowOf(mApp).denyPermissions(permission);
            mScreen.openPanel("contacts");
            ListView missing = Screen.text("Allow access to your contacts to see it here").getRootView()
                    .findViewById(R.id.content_permissions_request_list);
            // Exactly one row is expected, because earlier rounds granted their permissions again.
            assertEquals(1, missing.getCount());
            labels.add(((TextView) missing.getChildAt(0).findViewById(R.id.permission_name)).getText().toString());
            assertNull(Screen.find("Favourites"));

            mScreen.tap(Screen.find("Allow"));
            Intent request = shadowOf(mApp).getNextStartedActivity();
            // Allow asks for only the missing permission, which is passed in the request intent's
            // permissions extra.
            assertEquals(Arrays.asList(permission), Arrays.asList(request.getStringArrayExtra(
                    PermissionHelper.INTENT_EXTRA_PERMISSIONS_LIST)));
            // The request activity is built from the captured intent; the grant is set on the
            // shadow before the result callback, so the app finds it granted when it checks again.
            ActivityController<PermissionRequestActivity> dialog =
                    Robolectric.buildActivity(PermissionRequestActivity.class, request).setup();
            mHost.idle();
            shadowOf(mApp).grantPermissions(permission);
            dialog.get().onRequestPermissionsResult(0, new String[] {permission},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            // A granted result finishes the request activity, and its lifecycle is then run to the
            // end, so the next round builds a new one.
            assertTrue(dialog.get().isFinishing());
            dialog.pause().stop().destroy();
            mScreen.settle();
            assertEquals("Favourites", panel().get(0));
            // Closing the drawer puts the screen back in its starting state, so the next round's
            // openPanel opens the drawer again.
            closeDrawer();
        }
        assertEquals(Arrays.asList("read your contacts", "read call log", "read your text messages (SMS or MMS)"),
                labels);
    }

    @Test
    public void aFailedCallLogQueryShowsTheErrorAndRetriesUntilTheCallLogAnswers() throws Exception {
        // The real call log provider is kept here so it can be registered again after the failure
        // is shown.
        ContentProvider callLog = mApp.getContentResolver()
                .acquireContentProviderClient(CallLog.AUTHORITY).getLocalContentProvider();
        // Registering null under the user-prefixed authority makes the call log queries fail,
        // which the error text checked below shows.
        ShadowContentResolver.registerProviderInternal("0@" + CallLog.AUTHORITY, null);
        mHost.boot();
        mScreen.openPanel("contacts");
        assertEquals(Arrays.asList("Couldn't load your personal contacts. Trying again…"), panel());

        ShadowContentResolver.registerProviderInternal("0@" + CallLog.AUTHORITY, callLog);
        // Advancing the main looper 5 s lets the scheduled retry run against the restored
        // provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        closeDrawer();
        mScreen.openPanel("contacts");
        assertEquals("Favourites", panel().get(0));
    }

    /** @return the texts that the panel shows, but its clock and date. */
    private static List<String> panel() {
        List<String> texts = new ArrayList<>();
        for (TextView view : Screen.texts()) {
            // The clock and date views are left out because their texts depend on the current
            // time.
            if (view.getId() != R.id.content_holder_list_item_time
                    && view.getId() != R.id.content_holder_list_item_date) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /** Swipes the drawer back to the edge: a drawer opened by the app takes a second swipe. */
    private void closeDrawer() throws Exception {
        // At most two swipes; the loop stops as soon as the drawer reports that it is closed.
        for (int i = 0; i < 2 && Screen.window(MainView.class).isDrawerOpen(); i++) {
            mScreen.gesture(40, 200, 80, 200, 120, 200, 160, 200, 200, 200, 240, 200);
        }
    }

    /** @return the width of the picture that the row of that name shows. */
    private static int face(String name) {
        // Screen.find(name) must return an ImageView holding a BitmapDrawable here, or the casts
        // throw ClassCastException.
        return ((BitmapDrawable) ((ImageView) Screen.find(name)).getDrawable()).getBitmap().getWidth();
    }

    /**
     * Reopens the panel, taps the view with that text, and describes the activity that the tap
     * started.
     */
    private String opened(String text) throws Exception {
        mScreen.openPanel("contacts").tap(Screen.find(text));
        return started();
    }

    /** @return the action, data and e-mail addresses of the activity that the app started last. */
    private String started() {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        return intent.getAction() + " " + intent.getData() + (to == null ? "" : " " + Arrays.toString(to));
    }
}
