package com.garrobex.productivityedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.UserHandle;
import android.os.UserManager;

import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;

import java.io.File;

import stubs.Host;
import stubs.TableProvider;
import stubs.apps.DecorMappingProvider;
import stubs.apps.TaskProvider;
import stubs.device.CalendarProvider;
import stubs.device.CallLogProvider;
import stubs.device.ContactsProvider;
import stubs.device.SmsProvider;
import stubs.pim.AccountProvider;
import stubs.pim.MessageProvider;

/**
 * The platform wrappers (bb.aosp21) as the app passes through them on a device with a work
 * profile (user 10): ProfileHelper finds the profiles (BbUserHandle) and tells the managed one
 * (BbUserManager, BbUserInfo); the calendar panel observes each profile's rows (BbContentResolver)
 * and opens a profile's event in that profile (BbPackageManager, BbContext). Robolectric keeps
 * one set of observers and activities for all users: the user these calls name is not checked.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformWrappersTest {
    /**
     * A content authority prefixed with a user id and @ addresses that user's provider; every work
     * calendar insert below goes through it.
     */
    private static final String WORK_CALENDAR = "content://10@com.android.calendar";

    private Application mApp;
    private Host mHost;
    private Screen mScreen;

    /** The work profile, running, with the providers the panels read in it, but the calendar. */
    @Before
    public void prepare() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new Host(mApp).prepare().load(new File("stubs/sample-data.json"));
        mScreen = new Screen(mHost);
        ShadowUserManager users = shadowOf((UserManager) mApp.getSystemService(Context.USER_SERVICE));
        // Adds user 10 as a profile of user 0 with the managed-profile flag, the flag a
        // managed-profile check looks for.
        users.addProfile(0, 10, "Work", UserInfo.FLAG_MANAGED_PROFILE);
        // Marks the profile as running and unlocked, the state of a profile whose data can be
        // read.
        users.setUserState(UserHandle.of(10), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        // Registers every provider the panels read in the profile except the calendar, which
        // workCalendar adds, so each test chooses whether a work calendar exists.
        ContactsProvider.register("10@com.android.contacts");
        CallLogProvider.register("10@call_log");
        SmsProvider.register("10@sms");
        TaskProvider.register("10@com.garrobex.task.provider");
        DecorMappingProvider.register("10@com.garrobex.account.registry");
        TableProvider.register(AccountProvider.class, "10@com.garrobex.account.provider");
        TableProvider.register(MessageProvider.class, "10@com.garrobex.message.provider");
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    /** The work profile's calendar: a visible calendar and an event in an hour. */
    private void workCalendar(String title) {
        // Registers the work calendar provider first, so that the inserts below reach a provider.
        CalendarProvider.register("10@com.android.calendar");
        ContentValues calendar = new ContentValues();
        calendar.put("_id", 1);
        // The calendar row is marked visible, the column calendar readers filter on, and has id 1,
        // which workEvent's rows reference.
        calendar.put("visible", 1);
        mApp.getContentResolver().insert(Uri.parse(WORK_CALENDAR + "/calendars"), calendar);
        workEvent(7, title);
    }

    private void workEvent(long id, String title) {
        ContentValues event = new ContentValues();
        event.put("_id", id);
        event.put("calendar_id", 1);
        event.put("title", title);
        // The event starts 3,600,000 ms (one hour) from now and ends 7,200,000 ms from now, so it
        // is an upcoming event.
        event.put("dtstart", System.currentTimeMillis() + 3600000L);
        event.put("dtend", System.currentTimeMillis() + 7200000L);
        mApp.getContentResolver().insert(Uri.parse(WORK_CALENDAR + "/events"), event);
    }

    /** BbUserHandle.getIdentifier, BbContentResolver.registerContentObserver. */
    @Test
    public void theWorkProfilesEventsShowBesideThePersonalOnesAndFollowItsChanges() throws Exception {
        // The work calendar is filled before boot so the panel's first load finds "Work sync"
        // beside the personal sample event "Design review".
        workCalendar("Work sync");
        mHost.boot();
        mScreen.openPanel("calendar");
        Screen.text("Work sync");
        Screen.text("Design review");
        // A control labelled "calendar app, work profile" shows that the work rows are attributed
        // to the work profile.
        assertNotNull(Screen.find("calendar app, work profile"));

        // An event inserted after the panel is shown appears once posted work settles, through the
        // observer registered on the work calendar URI.
        workEvent(8, "Late work");
        mScreen.settle();
        Screen.text("Late work");
    }

    /** BbUserManager.getUserInfo, BbUserInfo.isManagedProfile. */
    @Test
    public void aWorkCalendarThatCannotBeReadIsNamedAsTheWorkOne() throws Exception {
        // No calendar provider is registered for user 10, so reading the work calendar fails, and
        // the error message names the work calendar.
        mHost.boot();
        mScreen.openPanel("calendar");
        Screen.text("Couldn't load your work calendar. Trying again…");

        ProfileHelper profiles = new ProfileHelper((UserManager) mApp.getSystemService(Context.USER_SERVICE));
        // User 11 was never added, so the managed-profile check must answer false for it instead
        // of failing.
        assertFalse("a removed user", profiles.isManagedProfile(new Profile(UserHandle.of(11), 11, 11)));
    }

    /** BbPackageManager.resolveActivityAsUser, BbContext.startActivityAsUser. */
    @Test
    public void tappingAWorkEventOpensItOnlyWhereAnAppCanShowIt() throws Exception {
        workCalendar("Work sync");
        mHost.boot();
        mScreen.openPanel("calendar");
        mScreen.tap(Screen.text("Work sync"));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The view intent's data is the plain event URI with id 7 and no user prefix.
        assertEquals("content://com.android.calendar/events/7", started.getDataString());

        // With the calendar package disabled, nothing resolves the view intent, so the tap starts
        // no activity.
        mApp.getPackageManager().setApplicationEnabledSetting("com.android.calendar",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        mScreen.openPanel("calendar").tap(Screen.text("Work sync"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }
}
