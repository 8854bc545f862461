/*
 * Exercises Concierge's client checks against content providers started in setUp. The checks cover
 * whether the infrastructure package is installed, enabled, authentic and new enough, and the
 * dialogs that prompt about it. The tests also cover runtime permission checks and request
 * activities, the provider status notice, licence state and nags, and version parsing. AsyncTask
 * bodies run inline, while main-looper work runs only when idle is called, which is why most
 * assertions follow idle or click.
 */
package com.garrobex.concierge;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;

import com.garrobex.concierge.internal.Version;
import com.garrobex.runtimepermissions.BbciSkullAndCrossbonesActivity;
import com.garrobex.runtimepermissions.PermissionRequestActivity;
import com.garrobex.runtimepermissions.RuntimePermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.concierge.ConciergeServiceProvider;
import stubs.concierge.LicensingServiceProvider;

/**
 * The Concierge's checks against the stand-ins of the infrastructure app's Concierge and
 * licensing services. The bundled certificates match no signer and the licence is never paid.
 */
@RunWith(RobolectricTestRunner.class)
public class ConciergeTest {
    private static final String BBCI = Concierge.BBCI_PACKAGE_NAME;
    /** A signer that none of the bundled certificates matches. */
    private static final Signature[] SIGNER = {new Signature("3082")};
    /**
     * The application and a started activity that hosts the dialogs, both set up afresh for each
     * test.
     */
    private Application mApp;
    private Activity mHost;

    /**
     * Counts fatal errors instead of acting on them, so tests can see how many prompt choices
     * ended as fatal.
     */
    private static class Check extends ConciergeSimpleCheck {
        int mFatalErrors;

        Check(Activity activity) {
            super(activity, "Test", null);
        }

        @Override
        protected void onFatalError() {
            mFatalErrors++;
        }
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs AsyncTask bodies on the calling thread, so background checks finish at once, while
        // what they post still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // The app is given the same signer that installInfrastructure later gives the
        // infrastructure package.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .signatures = SIGNER;
        // Both providers must be running before the module record below can be inserted through
        // the content resolver.
        ConciergeServiceProvider.start();
        LicensingServiceProvider.start();
        // Registers one module record that names the infrastructure package; the module checks
        // below report on it.
        ContentValues module = new ContentValues();
        module.put("infrastructure", "com.garrobex:bbci:2.0.0");
        module.put("package", BBCI);
        module.put("public_name", "BlackBerry Services");
        module.put("module", "com.garrobex:concierge:1.0.2");
        mApp.getContentResolver().insert(Uri.parse(ConciergeContract.URI_CONCIERGE + "/modules"), module);
    }

    @Test
    public void moduleCheckRefusesAnInfrastructureItCannotAuthenticate() {
        // Before installInfrastructure the package is missing, so the result fails and reports it
        // as not installed.
        ConciergeResult.InfrastructureApk absent = problemApk(Concierge.getInstance().checkModuleDependencies(mApp));
        assertFalse(absent.isInstalled());

        installInfrastructure();
        ConciergeResult result = Concierge.getInstance().checkModuleDependencies(mApp);
        ConciergeResult.InfrastructureApk present = problemApk(result);
        assertTrue(present.isInstalled());
        assertFalse(present.isAuthentic());
        // Once installed, the package is present but not authentic, and the result asks for an
        // update.
        assertTrue(result.isBbciUpdateRequired());
        assertEquals("[com.garrobex:concierge:1.0.1]", present.getProblemModules().toString());
        assertFalse(Concierge.getInstance().isDeveloperIgnoreAllowed(mApp));
    }

    @Test
    public void simpleCheckPromptsForTheInfrastructureAsItsStateSays() {
        Check check = new Check(mHost);
        // runCheck posts its dialog through the main looper; click idles before reading it.
        check.runCheck();
        // While the package is absent, the positive button opens the store details page for it.
        click("Install Services", BUTTON_POSITIVE);
        assertEquals("market://details?id=" + BBCI, shadowOf(mHost).getNextStartedActivity().getDataString());

        installInfrastructure();
        check.runCheck();
        // Installed but not authentic, the check asks for an update, and declining counts as a
        // fatal error.
        click("Update Services", BUTTON_NEGATIVE);
        assertEquals(1, check.mFatalErrors);

        // A user-disabled package gets a turn-on prompt instead, and here even the positive choice
        // ends as a fatal error.
        mApp.getPackageManager().setApplicationEnabledSetting(BBCI,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        check.runCheck();
        click("Turn on Services", BUTTON_POSITIVE);
        assertEquals(2, check.mFatalErrors);

        // The managed dialogs: a dialog fragment on the activity, whose Cancel is fatal too.
        mApp.getPackageManager().setApplicationEnabledSetting(BBCI,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        // The managed variant adds a fragment tagged updateDialog to the host, and idle lets the
        // fragment transaction run before the lookup.
        check.runCheckManagedDialogs();
        idle();
        assertTrue(mHost.getFragmentManager().findFragmentByTag("updateDialog") instanceof UpdateSupportDialogFragment);
        click("Update Services", BUTTON_NEGATIVE);
        assertEquals(3, check.mFatalErrors);
    }

    @Test
    public void permissionCheckAnswersFromTheGrantedPermissions() {
        List<Boolean> results = new ArrayList<>();
        // With none of the required permissions granted, the callback gets false and an activity
        // is started for the user, which is opened next.
        Concierge.getInstance().checkRuntimePermissions(mApp, r -> results.add(r.hasPermissions()), true);
        idle();
        assertEquals(List.of(false), results);

        BbciSkullAndCrossbonesActivity skull = Robolectric.buildActivity(
                BbciSkullAndCrossbonesActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        click("BlackBerry Services needs permissions that are turned off. Open Settings and turn"
                + " them on under Permissions.", BUTTON_NEGATIVE);
        // The negative button leads to the app details settings screen of the infrastructure
        // package.
        Intent settings = shadowOf(skull).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + BBCI, settings.getDataString());

        // The service's reply to a pending intent is read back as the result.
        PendingIntent reply = PendingIntent.getBroadcast(mApp, 0, new Intent("checked"), PendingIntent.FLAG_MUTABLE);
        // This overload sends the check's reply to the pending intent; an empty intent means no
        // reply is in hand yet.
        Concierge.getInstance().checkRuntimePermissions(mApp, reply, new Intent());
        Intent answer = shadowOf(mApp).getBroadcastIntents().get(0);
        assertTrue(answer.hasExtra(ConciergeContract.EXTRA_RESULT));
        // Passing the received broadcast back turns its result extra into the answer, still false
        // without the grant.
        assertFalse(Concierge.getInstance().checkRuntimePermissions(mApp, reply, answer).hasPermissions());

        shadowOf(mApp).grantPermissions(ConciergeContract.REQUIRED_PERMISSIONS);
        // This overload, without the boolean, reports true once every required permission is
        // granted.
        Concierge.getInstance().checkRuntimePermissions(mApp, r -> results.add(r.hasPermissions()));
        assertEquals(List.of(false, true), results);

        // The grant is kept while the service that gave it lives.
        shadowOf(mApp).denyPermissions(ConciergeContract.REQUIRED_PERMISSIONS);
        assertTrue(Concierge.getInstance().areRuntimePermissionsGranted(mApp).hasPermissions());
        // Restarting the provider discards the remembered grant, so the denial now shows.
        ConciergeServiceProvider.start();
        assertFalse(Concierge.getInstance().areRuntimePermissionsGranted(mApp).hasPermissions());
    }

    @Test
    public void permissionCheckAnswersFalseWhenTheServiceGivesNoReply() {
        // No provider answers for the service's authority, so its calls yield null.
        ShadowContentResolver.registerProviderInternal(ConciergeServiceProvider.AUTHORITY, null);
        List<Boolean> results = new ArrayList<>();
        Concierge.getInstance().checkRuntimePermissions(mApp, r -> results.add(r.hasPermissions()));
        idle();
        // A missing reply is read as no permission rather than as an error.
        assertEquals(List.of(false), results);
    }

    @Test
    public void permissionRequestActivityRequestsTheAppPermissionsAndRelaunchesTheCaller() {
        Activity caller = Robolectric.buildActivity(Activity.class, new Intent("caller")).setup().get();
        // Without the required permissions the call returns false and starts
        // ConciergePermissionRequestActivity, which is opened next.
        assertFalse(ConciergePermissionUtil.requestBbciPermissions(caller));
        ConciergePermissionRequestActivity refused = Robolectric.buildActivity(
                ConciergePermissionRequestActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        idle();
        // It finishes without relaunching the caller, since the permissions stay ungranted.
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());

        shadowOf(mApp).grantPermissions(ConciergeContract.REQUIRED_PERMISSIONS);
        // One essential camera permission on top of the required ones.
        ArrayList<RuntimePermission> camera = new ArrayList<>(List.of(
                new RuntimePermission.Builder(Manifest.permission.CAMERA).setEssential(true).build()));
        assertFalse(ConciergePermissionUtil.requestBbciAndAppPermissions(caller, camera));
        ConciergePermissionRequestActivity request = Robolectric.buildActivity(
                ConciergePermissionRequestActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // The request activity hands the app permissions to PermissionRequestActivity, which asks
        // the user.
        PermissionRequestActivity prompt = Robolectric.buildActivity(
                PermissionRequestActivity.class, shadowOf(request).getNextStartedActivity()).setup().get();
        // The grant is recorded on the shadow before the result is delivered, since the result
        // alone does not change it.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        prompt.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // On success the request activity restarts the caller with the caller's own intent,
        // recognised by its action, and finishes.
        assertEquals("caller", shadowOf(request).getNextStartedActivity().getAction());
        assertTrue(request.isFinishing());
        assertTrue(ConciergePermissionUtil.hasBbciAndAppPermissions(caller, camera));
    }

    @Test
    public void providerStatusNoticeShowsWhileTheDataIsLocked() {
        int[] oks = {0};
        // The anonymous subclass counts presses of the notice's OK button.
        ConciergeProviderStatus status = new ConciergeProviderStatus(mHost, "Test", "Work data",
                Uri.parse(ConciergeContract.URI_CONCIERGE), ConciergeServiceProvider.METHOD_PROVIDER_STATUS) {
            @Override
            public void onUserPromptOk() {
                oks[0]++;
            }
        };
        // While the user is unlocked no notice is needed, and null comes back.
        assertNull(status.onProvidersUnavailable());

        // Locking the user makes the providers unavailable, and the notice title is the given
        // label followed by is locked.
        shadowOf(mApp.getSystemService(UserManager.class)).setUserUnlocked(false);
        assertTrue(status.onProvidersUnavailable().isShowing());
        click("Work data is locked", BUTTON_POSITIVE);
        assertEquals(1, oks[0]);
    }

    @Test
    public void licenceIsNeverPaidAndNagsAsItsStoredNagStateSays() {
        List<String> changed = new ArrayList<>();
        // The listener records the package whose licence state changed.
        ConciergeLicenseStateListener listener = changed::add;
        Concierge concierge = Concierge.getInstance();
        concierge.addLicenseStateListener(listener);
        // The first query has no stored state yet, so it reports INIT and the purchase intent is
        // null until the background fetch lands.
        assertEquals(ConciergeLicenseResult.INIT, concierge.getLicenseState(mApp, "com.example.first"));
        assertNull(concierge.getPurchaseIntent(mApp, "com.example.first", false));
        // After idle the fetched state has arrived, the listener has heard of first exactly once,
        // and the state is NOT_PAID.
        idle();
        assertEquals(List.of("com.example.first"), changed);
        assertEquals(ConciergeLicenseResult.NOT_PAID, concierge.getLicenseState(mApp, "com.example.first"));
        assertEquals(3, concierge.getPurchaseIntent(mApp, "com.example.first", false)
                .getIntExtra(ConciergeContract.EXTRA_PURCHASE_MODE, 0));
        Intent nag = concierge.getLicenseNagIntent(mApp, "com.example.first", true);
        assertEquals(ConciergeContract.PURCHASE_MODE_NAG, nag.getIntExtra(ConciergeContract.EXTRA_PURCHASE_MODE, 0));
        assertEquals(3, nag.getIntExtra(ConciergeContract.EXTRA_UPDATED_NAG_STATE, 0));
        assertEquals(-1, concierge.getTrialDaysRemaining(mApp, "com.example.first"));

        // Once the nag state reached 3, only an app without ads is still nagged.
        ContentValues licence = new ContentValues();
        licence.put("package", "com.example.second");
        licence.put("nag_state", 3);
        // Stores a nag state directly in the licensing provider for a second package, then queries
        // it so the next calls see that state.
        mApp.getContentResolver().insert(Uri.parse(ConciergeContract.URI_LICENSING + "/licences"), licence);
        concierge.getLicenseState(mApp, "com.example.second");
        idle();
        // At this nag state the boolean decides the outcome: true yields no intent, false yields a
        // purchase intent.
        assertNull(concierge.getLicenseNagIntent(mApp, "com.example.second", true));
        assertEquals(ConciergeContract.INTENT_ACTION_PURCHASE_LICENSE,
                concierge.getLicenseNagIntent(mApp, "com.example.second", false).getAction());
        // Removing the listener keeps it from hearing later changes on the shared instance
        // returned by getInstance.
        concierge.removeLicenseStateListener(listener);
    }

    @Test
    public void versionsCompareFieldByFieldWithoutSuffixes() {
        // The text after the hyphen is dropped, so 1.0.2 beats 1.0.1-beta on its last field.
        assertTrue(Version.parseVersion("1.0.2").isGreaterThan(Version.parseVersion("1.0.1-beta")));
        assertTrue(Version.parseVersion("2").isGreaterThan(Version.parseVersion("1.9.9.9")));
        assertFalse(Version.parseVersion("1.0").isGreaterThan(Version.parseVersion("1.0.0.0")));
        assertTrue(Version.parseVersion("1.0").isGreaterOrEqualTo(Version.parseVersion("1.0.0.0")));
        // The version part of the coordinate loses its leading unspecified text, leaving 1.2.
        assertEquals(Version.parseVersion("1.2"), Artifact.parseArtifact("g:n:unspecified1.2").getVersion());
        // Four fields are accepted above, and a fifth is refused.
        assertThrows(IllegalArgumentException.class, () -> Version.parseVersion("1.0.0.0.1"));
    }

    /**
     * Installs the infrastructure package with the test signer, so it counts as installed but
     * still fails authentication.
     */
    private void installInfrastructure() {
        PackageInfo info = new PackageInfo();
        info.packageName = BBCI;
        info.signatures = SIGNER;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /**
     * Asserts that the result failed with exactly one problem package, the infrastructure package,
     * and returns it.
     */
    private static ConciergeResult.InfrastructureApk problemApk(ConciergeResult result) {
        assertFalse(result.isSuccessful());
        assertEquals(1, result.getProblemInfrastructureApks().size());
        ConciergeResult.InfrastructureApk apk = result.getProblemInfrastructureApks().iterator().next();
        assertEquals(BBCI, apk.getPackageName());
        return apk;
    }

    /** Presses a button of the dialog on screen, after checking its title, or its message if untitled. */
    private static void click(String text, int button) {
        // Idles first so a dialog posted to the main looper is on screen, and again afterwards so
        // the button's effects run.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence shown = shadowOf(dialog).getTitle();
        assertEquals(text, (shown.length() > 0 ? shown : shadowOf(dialog).getMessage()).toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Runs the tasks now due on the main looper, which Robolectric's paused mode does not run by
     * itself.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
