/*
 * Runs PermissionManager.requestPermissions end to end under Robolectric. Each test builds
 * RuntimePermission objects, submits a PermissionRequest from a host activity, starts the
 * PermissionRequestActivity the host was asked to launch, and feeds it a system-prompt result. It
 * then checks the dialogs, started intents, broadcasts, notifications and listener callbacks.
 * Callbacks append short strings to mEvents, so each test compares one ordered list of outcomes.
 * The helpers run in the order request, answer, click: answer reads the prompt intent and the
 * permission names the activity just asked for, and answer and click both idle the main looper so
 * queued work has run before any assertion.
 */
package com.garrobex.runtimepermissions;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.garrobex.concierge.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PermissionManager.requestPermissions through PermissionRequestActivity, its dialogs and callbacks. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    /**
     * Expected wherever a dialog or notification text names the app.
     */
    private static final String APP = "Productivity Edge";

    /**
     * The Robolectric application: its shadow records broadcasts and real grants, and answer
     * grants permissions through it.
     */
    private Application mApp;
    /**
     * A plain resumed activity that submits requests; its shadow holds the intent for the
     * PermissionRequestActivity it was asked to start.
     */
    private Activity mHost;
    /**
     * Ordered record of listener callbacks, cleared by tests that check more than one request.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Turns each callback into one string, so a test can assert both which outcome happened and in
     * what order.
     */
    private final PermissionRequestListener mListener = new PermissionRequestListener() {
        @Override
        public void onPermissionGranted(PermissionRequest request) {
            mEvents.add("granted");
        }

        @Override
        public void onOptionalPermissionDenied(PermissionRequest request, RuntimePermission[] denied) {
            // For example, a denied microphone gives "optional [android.permission.RECORD_AUDIO]".
            mEvents.add("optional " + names(denied));
        }

        @Override
        public void onEssentialPermissionDenied(PermissionRequest request, RuntimePermission[] denied) {
            mEvents.add("essential " + names(denied));
        }
    };

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void requestRunsTheSystemPromptAndReportsTheGrant() {
        // Passing false to request makes an explicit request; the activity asks the system for
        // exactly this one camera name.
        RuntimePermission camera = perm(CAMERA, true, null);
        PermissionRequestActivity a = request(false, camera);
        assertArrayEquals(new String[] {CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // A grant gives one "granted" callback, finishes the activity and sends a broadcast whose
        // action is checked as the first one the app recorded.
        answer(a, true);
        assertEquals(List.of("granted"), mEvents);
        assertTrue(a.isFinishing());
        assertEquals("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED",
                shadowOf(mApp).getBroadcastIntents().get(0).getAction());

        // Held already: answered at once, without the activity; a used permission is refused.
        PermissionManager.requestPermissions(
                new PermissionRequest.Builder(mHost, perm(CAMERA, true, null), mListener).build());
        // The camera is now really held, because answer granted it through the shadow, so a fresh
        // RuntimePermission is answered without mHost starting anything.
        assertNull(shadowOf(mHost).getNextStartedActivity());
        assertEquals(List.of("granted", "granted"), mEvents);
        // The first camera object has already been through a request, and submitting it again
        // throws.
        assertThrows(IllegalArgumentException.class, () -> PermissionManager.requestPermissions(
                new PermissionRequest.Builder(mHost, camera, mListener).build()));
    }

    @Test
    public void activityForARequestAlreadyGrantedFinishesAndReportsTheGrant() {
        RuntimePermission camera = perm(CAMERA, true, null);
        // Only the request is submitted here; the activity is built by hand after the status
        // change, so its start-up sees Granted.
        PermissionManager.requestPermissions(new PermissionRequest.Builder(mHost, camera, mListener).build());
        // Granted after the activity was asked for and before it starts.
        camera.setStatus(RuntimePermission.Status.Granted);
        PermissionRequestActivity a = start(shadowOf(mHost).getNextStartedActivity());

        // The activity finishes at start-up without prompting and still reports the grant.
        assertTrue(a.isFinishing());
        assertEquals(List.of("granted"), mEvents);
    }

    @Test
    public void deniedPermissionGetsTheRationaleOfItsRequestKindAndLearnMore() {
        // Indexed by the implicit flag: index 0 is the explicit-request text and index 1 the
        // implicit one that names the app.
        String[] messages = {"This feature cannot work without this permission.",
                APP + " cannot work without this permission. Go back to allow it, or exit."};
        for (int implicit = 0; implicit < 2; implicit++) {
            mEvents.clear();
            // The rationale flag is false before the request and true before the answer, so the
            // denial is made while the system would still show a rationale.
            shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
            PermissionRequestActivity a = request(implicit == 1, perm(CAMERA, true, "Camera: to scan cards."));
            shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
            answer(a, false);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(messages[implicit], shadowOf(dialog).getMessage().toString());
            // Learn more starts LearnMoreActivity from the request activity, and the test builds
            // it from that intent to check that it shows the permission's own rationale.
            dialog.findViewById(R.id.permission_dialog_learn_more_button).performClick();
            LearnMoreActivity learnMore = Robolectric.buildActivity(LearnMoreActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get();
            assertEquals("Camera: to scan cards.", ((TextView) learnMore.findViewById(
                    R.id.apiconcierge_learn_more_rationale_message)).getText().toString());

            // The positive button starts nothing more and reports the denied essential camera
            // once.
            click(dialog, BUTTON_POSITIVE);
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(List.of("essential [" + CAMERA + "]"), mEvents);
        }
    }

    @Test
    public void blockedEssentialPermissionOfAnImplicitRequestShowsSkullAndCrossbones() {
        // An implicit request with an essential camera and an optional microphone, both denied
        // while the rationale flag keeps its default of false.
        PermissionRequestActivity a = request(true, perm(CAMERA, true, null), perm(MIC, false, null));
        answer(a, false, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(APP + " needs permissions that are turned off. Open Settings and turn them on"
                + " under Permissions.", shadowOf(dialog).getMessage().toString());
        // The negative button opens this app's details screen in Settings, addressed by a
        // "package:" URI.
        click(dialog, BUTTON_NEGATIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + mApp.getPackageName(), settings.getDataString());
        // The essential callback carries both denied names, the optional microphone included, in
        // request order.
        assertEquals(List.of("essential [" + CAMERA + ", " + MIC + "]"), mEvents);
    }

    @Test
    public void deniedPermissionsAreReportedAsEssentialOrOptional() {
        // The essential camera is granted and the optional microphone denied, so only the optional
        // callback fires.
        answer(request(true, perm(CAMERA, true, null), perm(MIC, false, null)), true, false);
        assertEquals(List.of("optional [" + MIC + "]"), mEvents);

        // An explicit request shows no skull and crossbones for a blocked essential permission.
        mEvents.clear();
        answer(request(false, perm(MIC, true, null)), false);
        // Neither request in this test showed any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("essential [" + MIC + "]"), mEvents);
    }

    @Test
    public void protectionOverrideIsGrantedFromItsOwnDialog() {
        RuntimePermission work = new RuntimePermission.Builder("com.garrobex.permission.WORK_DATA")
                .setEssential(true).setRationale("Work data: to show your work mail.")
                .setProtectionOverride(true).build();
        PermissionRequestActivity a = request(false, work);
        // A protection-override permission never reaches the system prompt.
        assertNull(shadowOf(a).getLastRequestedPermission());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Work data: to show your work mail.", shadowOf(dialog).getMessage().toString());
        // In this dialog the negative button is the one that grants: it reports "granted" and
        // finishes the activity.
        click(dialog, BUTTON_NEGATIVE);
        assertEquals(List.of("granted"), mEvents);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pendingIntentRequestPostsANotificationThatRunsTheRequest() {
        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        // The reply is mutable, so extras can be filled in when it is sent; the test later reads
        // the request back from that broadcast.
        PendingIntent reply = PendingIntent.getBroadcast(mApp, 0, new Intent("reply"),
                PendingIntent.FLAG_MUTABLE);
        PermissionManager.requestPermissions(pendingRequest(reply));
        // Before any listener request has run, a pending-intent request posts no notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Only once a listener request has run does a notification stand for the request.
        PermissionManager.requestPermissions(
                new PermissionRequest.Builder(mHost, perm(MIC, true, null), mListener).build());
        PermissionManager.requestPermissions(pendingRequest(reply));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification title and text are fixed, and the text names the app.
        assertEquals("Permissions needed", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(APP + " needs your permission to work. Tap to allow it.",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification's content intent starts the request activity, and a grant there sends
        // the reply broadcast.
        answer(start(shadowOf(n.contentIntent).getSavedIntent()), true);
        Intent sent = shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> "reply".equals(i.getAction())).findFirst().get();
        // The request comes back under KEY_PERMISSION_REQUEST with the camera marked granted, and
        // the notification is gone.
        PermissionRequest result = sent.getParcelableExtra(PermissionManager.KEY_PERMISSION_REQUEST);
        assertTrue(result.getPermissions().get(0).isGranted());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void permissionChecksFollowTheRealGrantUnlessOverridden() {
        shadowOf(mApp).grantPermissions(CAMERA);
        // Microphone access is decided by the override store, not the real grant.
        RuntimePermission mic = new RuntimePermission.Builder(MIC).setProtectionOverride(true).build();
        assertTrue(PermissionManager.enforcePermission(mApp, CAMERA));
        // False until the override is set, even though the camera is really held.
        assertFalse(PermissionManager.hasPermissions(mApp, List.of(CAMERA, mic)));

        PermissionManager.setOverridePermissionGranted(mApp, MIC, true);
        assertTrue(PermissionManager.hasPermissions(mApp, List.of(CAMERA, mic)));
        // Checking the bare name follows the real grant, which the override does not change.
        assertFalse(PermissionManager.hasPermission(mApp, MIC));
        // Entries are names or RuntimePermission objects, and an Integer is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> PermissionManager.hasPermissions(mApp, List.of(CAMERA, 1)));
    }

    /**
     * The rationale may be null; most tests pass null because no dialog text is checked.
     */
    private static RuntimePermission perm(String name, boolean essential, String rationale) {
        return new RuntimePermission.Builder(name).setEssential(essential).setRationale(rationale).build();
    }

    /**
     * Built on the application rather than an activity, with a reply intent and an icon, which is
     * the form that can go through a notification.
     */
    private PermissionRequest pendingRequest(PendingIntent reply) {
        return new PermissionRequest.Builder(mApp, perm(CAMERA, true, null), mListener)
                .setPendingIntent(reply).setIconId(R.drawable.apiconcierge_account_icon).build();
    }

    /**
     * The implicit flag chooses which denial dialogs and texts apply. getNextStartedActivity
     * removes the intent it returns, so each call consumes one launch.
     */
    private PermissionRequestActivity request(boolean implicit, RuntimePermission... permissions) {
        PermissionManager.requestPermissions(new PermissionRequest.Builder(mHost,
                Arrays.asList(permissions), mListener).setImplicit(implicit).build());
        return start(shadowOf(mHost).getNextStartedActivity());
    }

    private static PermissionRequestActivity start(Intent intent) {
        // setup runs create, start and resume, so the activity's start-up checks and its system
        // prompt happen before this returns.
        return Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
    }

    /** The user answers the system prompt: granted[i] for the i-th permission asked. */
    private void answer(PermissionRequestActivity a, boolean... granted) {
        // Must be the activity's next started intent, which is the system prompt; a dialog button
        // that starts something first would be taken instead.
        Intent prompt = shadowOf(a).getNextStartedActivity();
        // granted needs at least as many entries as names, or the loop throws.
        String[] names = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = granted[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted[i]) {
                // Granting through the shadow as well keeps later real-permission checks in line
                // with the answer.
                shadowOf(mApp).grantPermissions(names[i]);
            }
        }
        // Delivers the answer through the activity-result path, with the name and result arrays as
        // extras in the order the permissions were asked.
        shadowOf(a).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs the dialogs, callbacks and broadcasts that the result queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling afterwards lets the button's posted work run before the caller asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String names(RuntimePermission[] permissions) {
        // Gives a bracketed, comma-separated list of the denied names, for example
        // "[android.permission.CAMERA]".
        return Arrays.toString(PermissionUtil.extractPermissionNames(Arrays.asList(permissions)));
    }
}
