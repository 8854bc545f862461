/*
 * Checks how ProfileManager lists and names the personal and managed profiles, and how it reaches
 * the work profile's content providers, activities, services and broadcasts through the hybrid
 * agent. setUp clears ProfileManager's static caches and the ProfileServiceConnection singleton
 * before each test, because both persist across tests in one process. It then adds managed user 10
 * and registers the agent provider, the agent service and two menu registries. Most tests set the
 * agent's state to ENABLED first, and the last test shows what happens for profile 10 without
 * that.
 */
package com.garrobex.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserManager;

import com.garrobex.hybridagentclient.CrossProfileState;
import com.garrobex.menu.MenuBuilder;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.menu.internal.MenuServiceRegistryContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.hybrid.HybridClientProvider;
import stubs.hybrid.HybridClientService;
import stubs.menu.AppMenuProvider;
import stubs.menu.MenuServiceRegistry;

/** The personal profile (serial 0) and a work profile (user and serial 10) reached through the hybrid agent. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
    /**
     * Serial numbers 0 and 10 match the owner id and the user id passed to addProfile in setUp, so
     * these compare equal to what ProfileManager returns.
     */
    private static final ProfileValue PERSONAL = ProfileValue.fromSerialNumber(0);
    private static final ProfileValue WORK = ProfileValue.fromSerialNumber(10);
    /**
     * Registry table that each profile's MenuServiceRegistry serves; registrations are stored
     * under MIME and later queried by it.
     */
    private static final Uri PROVIDERS = MenuServiceRegistryContract.Providers.CONTENT_URI;
    private static final String MIME = "vnd.android.cursor.item/vnd.test.message";

    private Application mApp;
    /**
     * Changing the cross-profile state reported here is what opens or closes access to profile 10.
     */
    private HybridClientProvider mAgent;
    /**
     * Hands activity results back to the caller of startActivityForResult.
     */
    private HybridClientService mAgentService;

    @Before
    public void setUp() {
        // ProfileManager and its agent connection keep their state for the process
        ReflectionHelpers.setStaticField(ProfileManager.class, "mCachedProfiles", null);
        // Set as a boxed byte because reflection will not widen an Integer into a byte field, so
        // passing 0 as an int would throw.
        ReflectionHelpers.setStaticField(ProfileManager.class, "mCanCacheProfiles", (byte) 0);
        ReflectionHelpers.setStaticField(ProfileManager.class, "mManagedProfileReceiver", null);
        // Back to UNKNOWN so no test inherits an enabled or disabled state left by an earlier
        // test.
        ReflectionHelpers.setStaticField(ProfileManager.class, "sCrossProfileState", CrossProfileState.UNKNOWN);
        // The connection singleton keeps its proxy and connected flag across tests, so both are
        // dropped here as well.
        ReflectionHelpers.setField(ProfileServiceConnection.sInstance, "mHybridClientProxy", null);
        ReflectionHelpers.setField(ProfileServiceConnection.sInstance, "mConnected", false);

        mApp = RuntimeEnvironment.getApplication();
        // Links user 10 to owner 0 with the managed flag; isManagedProfile(WORK) and getProfiles
        // depend on this.
        shadowOf(mApp.getSystemService(UserManager.class)).addProfile(0, 10, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE);
        mAgent = HybridClientProvider.register();
        mAgentService = HybridClientService.register(mApp);
        MenuServiceRegistry.register();
        // The second registry's authority carries the "10@" user prefix, so content calls aimed at
        // profile 10 resolve to it and not to the personal registry.
        MenuServiceRegistry.register("10@" + MenuServiceRegistry.AUTHORITY);
    }

    /**
     * Runs the main looper's pending tasks; broadcasts and agent-driven starts are only delivered
     * after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One registration row: the menu provider's URI, the MIME type, and isowner set to 1.
     */
    private static ContentValues registration(String provider) {
        ContentValues values = new ContentValues();
        values.put("provideruri", provider);
        values.put("mimetype", MIME);
        values.put("isowner", 1);
        return values;
    }

    @Test
    public void listsTheProfilesAndTellsTheManagedOne() {
        // Personal is listed first, then work, and personal is both the current and the primary
        // profile.
        assertArrayEquals(new ProfileValue[] {PERSONAL, WORK}, ProfileManager.getProfiles(mApp));
        assertEquals(PERSONAL, ProfileManager.getCurrentProfile(mApp));
        assertEquals(PERSONAL, ProfileManager.getPrimaryProfile(mApp));
        assertTrue(ProfileManager.isManagedProfile(mApp, WORK));
        assertFalse(ProfileManager.isManagedProfile(mApp, PERSONAL));
        // The work profile is managed but not work-only.
        assertFalse(ProfileManager.isWorkOnlyProfile(mApp, WORK));

        // a profile added later is listed once the system says so
        shadowOf(mApp.getSystemService(UserManager.class)).addProfile(0, 11, "Other", ShadowUserManager.FLAG_MANAGED_PROFILE);
        // The list is still 2 after user 11 is added, so getProfiles serves a cached value. Only
        // after ACTION_MANAGED_PROFILE_ADDED is delivered by idle does it return 3.
        assertEquals(2, ProfileManager.getProfiles(mApp).length);
        mApp.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED));
        idle();
        assertEquals(3, ProfileManager.getProfiles(mApp).length);
    }

    @Test
    public void theProfileNameFollowsTheManagedCheck() {
        // The name follows isManagedProfile for each profile.
        assertEquals("Work profile", ProfileManager.getProfileName(mApp, WORK));
        assertEquals("Personal profile", ProfileManager.getProfileName(mApp, PERSONAL));

        // an app that owns this profile makes it the work profile
        DevicePolicyManager dpm = mApp.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(mApp, "test.Admin");
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
        // After the app is made active admin and profile owner, the current personal profile
        // counts as managed, so it is also named "Work profile".
        assertTrue(ProfileManager.isCurrentProfileManaged(mApp));
        assertEquals("Work profile", ProfileManager.getProfileName(mApp, PERSONAL));
    }

    @Test
    public void queriesAndChangesTheOtherProfilesProviders() throws Exception {
        // Without ENABLED the insert for user 10 returns null, as the last test shows.
        mAgent.setCrossProfileState(CrossProfileState.ENABLED);
        // The personal row goes straight into the local registry; the work row is inserted for
        // user 10 through ProfileManager, which returns a non-null URI.
        mApp.getContentResolver().insert(PROVIDERS, registration("content://personal.menu"));
        assertNotNull(ProfileManager.insert(mApp, 10, PROVIDERS, registration("content://work.menu")));

        // Returns one cursor per profile in getProfiles order, and getProfile maps each cursor
        // back to its profile.
        Cursor[] cursors = ProfileManager.query(mApp, PROVIDERS, null, null, new String[] {MIME}, null);
        assertEquals(2, cursors.length);
        assertEquals(PERSONAL, ProfileManager.getProfile(mApp, cursors[0]));
        assertEquals(WORK, ProfileManager.getProfile(mApp, cursors[1]));
        assertTrue(cursors[1].moveToFirst());
        assertEquals("content://work.menu", cursors[1].getString(cursors[1].getColumnIndex("provideruri")));
        cursors[0].close();
        cursors[1].close();

        final List<Uri> changes = new ArrayList<>();
        // Observer on user 10's registry; the single update below is expected to notify it exactly
        // once.
        ProfileManager.registerContentObserver(mApp, 10, PROVIDERS, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues owner = new ContentValues();
        owner.put("isowner", 0);
        // The selection matches the one work row, so one row is updated.
        assertEquals(1, ProfileManager.update(mApp, 10, PROVIDERS, owner, "provideruri = ?", new String[] {"content://work.menu"}));
        assertEquals(1, changes.size());
        // Removes the work row, as the WORK query below then finds zero rows.
        assertEquals(1, ProfileManager.delete(mApp, 10, PROVIDERS, null, new String[] {"content://work.menu", MIME}));
        // The ProfileValue overload returns a single cursor, not an array.
        Cursor work = ProfileManager.query(mApp, WORK, PROVIDERS, null, null, null, null);
        assertEquals(0, work.getCount());
        work.close();

        Account account = new Account("me@work", "test.account");
        ContentResolver.setIsSyncable(account, "test.sync", 1);
        // The syncable flag set through this process's ContentResolver reads back as 1 through
        // profile 10.
        assertEquals(1, ProfileManager.getIsSyncable(mApp, 10, account, "test.sync"));
    }

    @Test
    public void aWorkItemsMenuComesFromTheWorkProfilesOwner() {
        mAgent.setCrossProfileState(CrossProfileState.ENABLED);
        // Menu provider under user 10's authority with one action; the registration below makes
        // the work registry point at it.
        AppMenuProvider.register("10@work.menu").addAction(1, 50, Intent.ACTION_VIEW, "Open at work");
        ProfileManager.insert(mApp, 10, PROVIDERS, registration("content://work.menu"));

        // The requested item belongs to WORK, so the menu comes from the work registry and yields
        // the one action, labelled and tagged with WORK.
        List<MenuItemDetails> items = new MenuBuilder(new RequestedItem(Uri.parse("content://work.messages/1"), MIME, 0, WORK))
                .getMenuItems(mApp);
        assertEquals(1, items.size());
        assertEquals("Open at work", items.get(0).loadLabel(mApp).toString());
        assertEquals(WORK, items.get(0).getProfile());
    }

    @Test
    public void startsAndBindsInTheOtherProfileThroughTheAgent() throws Exception {
        mAgent.setCrossProfileState(CrossProfileState.ENABLED);
        ProfileManager.startActivity(mApp, WORK, new Intent(Intent.ACTION_VIEW, Uri.parse("content://work.messages/1")));
        idle();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The started intent's flags must equal exactly NEW_TASK plus MULTIPLE_TASK, with no other
        // bit set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, started.getFlags());

        Intent service = new Intent("test.SYNC").setPackage("test.work");
        ProfileManager.sendBroadcast(mApp, WORK, new Intent("test.NOTIFY"));
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> "test.NOTIFY".equals(i.getAction())));
        assertTrue(ProfileManager.startService(mApp, WORK, service));
        assertTrue(shadowOf(mApp).getAllStartedServices().stream().anyMatch(i -> "test.SYNC".equals(i.getAction())));

        IBinder target = new Binder();
        // Maps the service intent to a component and binder, so binding through WORK hands back
        // this same object.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName("test.work", "Sync"), target);
        final IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound[0] = null;
            }
        };
        assertTrue(ProfileManager.bindService(mApp, WORK, service, connection, Context.BIND_AUTO_CREATE));
        assertSame(target, bound[0]);
        // bound is expected to be null afterwards, so unbinding must reach the connection's
        // onServiceDisconnected.
        ProfileManager.unbindService(mApp, WORK, connection);
        assertNull(bound[0]);

        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class).setup().get();
        // Request code 7 goes through the agent; the agent service's result later reaches this
        // activity with that code.
        ProfileManager.startActivityForResult(activity, WORK, new Intent(Intent.ACTION_PICK), 7, null);
        idle();
        assertEquals(Intent.ACTION_PICK, shadowOf(mApp).getNextStartedActivity().getAction());
        mAgentService.onActivityResult(Activity.RESULT_OK, new Intent("picked"));
        assertEquals(Arrays.asList(7, Activity.RESULT_OK), activity.mResult);
    }

    @Test
    public void theAgentsStateDecidesWhatReachesTheOtherProfile() {
        final List<Integer> changes = new ArrayList<>();
        // Records the type of each communication change in order.
        ProfileManager.registerProfileCommunicationObserver("test", (type, args) -> changes.add(type), null);

        // State is still UNKNOWN here, so only PERSONAL is accessible, the insert for user 10
        // gives null and no activity is started.
        assertArrayEquals(new ProfileValue[] {PERSONAL}, ProfileManager.getAccessibleProfiles(mApp));
        assertNull(ProfileManager.insert(mApp, 10, PROVIDERS, registration("content://work.menu")));
        ProfileManager.startActivity(mApp, WORK, new Intent(Intent.ACTION_VIEW));
        idle();
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // the agent's broadcast makes ProfileUnifiedChangeReceiver reset and check the state again
        mAgent.setCrossProfileState(CrossProfileState.ENABLED);
        idle();
        assertArrayEquals(new ProfileValue[] {PERSONAL, WORK}, ProfileManager.getAccessibleProfiles(mApp));
        mAgent.setCrossProfileState(CrossProfileState.DISABLED_RECHECK);
        idle();
        assertFalse(ProfileManager.crossProfileCommunicationEnabled(mApp));
        // The enable and the disable together record three notifications, in this order.
        assertEquals(Arrays.asList(2, 1, 2), changes);
        ProfileManager.unregisterProfileCommunicationObserver("test");
    }

    /**
     * Keeps the request and result codes from its last onActivityResult, so the test can check
     * what the agent service delivered.
     */
    public static class ResultActivity extends Activity {
        List<Integer> mResult;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            mResult = Arrays.asList(requestCode, resultCode);
        }
    }
}
