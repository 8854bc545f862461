/*
 * Runs one permission request through Android's runtime-permission flow. It loads the request or
 * registers it with PermissionManager, asks the system for ungranted permissions and shows
 * PermissionDialog fragments for protection overrides, rationales and a SkullAndCrossbones error
 * case. doRequestPermissions sorts the ungranted list and either shows a dialog or calls
 * ActivityCompat.requestPermissions. The system result and the dialog callbacks then update each
 * permission's status, shrink mUngrantedPermissions and call doRequestPermissions again until
 * nothing is left. Paths that end a running request call requestComplete() before finish(), and
 * onDestroy does it if a request is still registered.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives both the system's permission result and the PermissionDialog button, cancel and Learn
 * More events, so both kinds of callback read and change the same fields below.
 */
public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback,
        PermissionDialog.PermissionDialogListener {
    public static final String TAG = "PermReqActivity";

    private PermissionRequest mPermissionRequest;
    /**
     * Working list that shrinks as permissions are granted, blocked or dismissed;
     * doRequestPermissions is rerun on it, and an empty list ends the request.
     */
    private List<RuntimePermission> mUngrantedPermissions;
    /**
     * Permissions behind the dialog being shown, set in showPermissionDialog and read back by the
     * button handlers.
     */
    private List<RuntimePermission> mPermissionDialogPermissions;
    /**
     * -1 means no request is known; handleOnCreate stops on it, and onDestroy skips the lookup
     * while mPermissionRequest is still null.
     */
    private int mPermissionRequestId = -1;
    /**
     * Set once a system result grants a permission or denies one that can still be explained;
     * showPermissionDialog uses it to pick the wording shown after a request instead of the
     * wording for a new one.
     */
    private boolean mPermissionsHaveBeenRequested;
    /**
     * Lets onRequestPermissionsResult tell this activity's own requestPermissions call apart from
     * any other request code.
     */
    private static final int REQUEST_CODE = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate() is called.");
        handleOnCreate();
    }

    /**
     * The intent either carries a whole PermissionRequest to register here or the ID of one
     * PermissionManager already holds; an unusable intent finishes before any permission is asked
     * for.
     */
    void handleOnCreate() {
        Log.i(TAG, "handleOnCreate() is called.");
        final Intent intent = getIntent();
        if (intent.getParcelableExtra("permissionRequest") != null) {
            mPermissionRequest = intent.getParcelableExtra("permissionRequest");
            if (mPermissionRequest == null || mPermissionRequest.getPendingIntent() == null) {
                Log.e(TAG, "Expect valid permission request and pending intent");
                finish();
                return;
            }

            // rebuild the permission request with this activity as its context
            mPermissionRequest = new PermissionRequest.Builder(mPermissionRequest)
                    .setContext(this).build();

            // register the request with the permission manager
            mPermissionRequestId = PermissionManager.addPermissionRequest(mPermissionRequest);

        } else {
            // -1 is also the default when the extra is missing, so an intent with neither extra
            // ends here.
            mPermissionRequestId = intent.getIntExtra("permissionRequestId", -1);
            if (mPermissionRequestId == -1) {
                Log.e(TAG, "started PermissionRequestActivity with no request ID");
                finish();
                return;
            }
            // A request no longer held by PermissionManager ends the activity instead of starting
            // the flow.
            mPermissionRequest = PermissionManager.getPermissionRequest(mPermissionRequestId);
            if (mPermissionRequest == null) {
                Log.e(TAG, "no request found for request ID");
                finish();
                return;
            }
        }

        // Create a new list of ungranted permissions
        mUngrantedPermissions = new ArrayList<RuntimePermission>();
        // Only permissions not yet Granted are carried forward. With an empty list,
        // doRequestPermissions signals completion and finishes.
        for (RuntimePermission p : mPermissionRequest.getPermissions()) {
            if (!p.isGranted()) {
                mUngrantedPermissions.add(p);
            }
        }
        doRequestPermissions(mUngrantedPermissions);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Make the activity visible
        setVisible(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still found in PermissionManager means completion was never signalled;
        // completing it here keeps the request from staying registered after the activity is gone.
        final PermissionRequest request = mPermissionRequest == null ? null :
            PermissionManager.getPermissionRequest(mPermissionRequestId);
        if (request != null) {
            Log.e(TAG, "PermissionManager should have been notified request was complete before onDestroy()");
            requestComplete();
        }
    }

    /**
     * Notifies the permission manager that the request is complete
     */
    void requestComplete() {
        PermissionManager.permissionRequestComplete(mPermissionRequestId);
    }

    /**
     * Requests the permissions using the {@code requestPermissions()} method, or shows a dialog
     * for permissions that need an override or a rationale.
     * 
     * @param unGrantedPermissions The permissions to be requested
     */
    protected void doRequestPermissions(final List<RuntimePermission> unGrantedPermissions) {
        // Each input permission goes to at most one of these lists, tested in the order override,
        // rationale, request.
        final List<RuntimePermission> permissionsToRequest = new ArrayList<RuntimePermission>();
        final List<RuntimePermission> showRationalePermissions = new ArrayList<RuntimePermission>();
        final List<RuntimePermission> overridePermissions = new ArrayList<RuntimePermission>();

        for (final RuntimePermission p : unGrantedPermissions) {
            // && binds tighter than ||, so a rationale is due either when the system asks for one,
            // none has been shown and the permission has rationale text or a resource ID, or when
            // none has been shown and the request wants an upgrade rationale. Both branches need
            // hasShownRationale() false, so once showPermissionDialog marks a permission it is
            // requested instead of explained again.
            final boolean shouldShowRationale =
                    (ActivityCompat.shouldShowRequestPermissionRationale(this, p.getName())
                    && !p.hasShownRationale()
                    && (p.getRationaleId() != 0 || !TextUtils.isEmpty(p.getRationale())))
                    || !p.hasShownRationale() && mPermissionRequest.showUpgradeRationale();

            // ProtectionOverride takes precedence over everything else
            if (p.hasProtectionOverride()) {
                overridePermissions.add(p);

            } else if (shouldShowRationale) {
                Log.i(TAG, "showRationale true for: " + p);
                showRationalePermissions.add(p);

            } else if (p.getStatus() != RuntimePermission.Status.Blocked) {
                permissionsToRequest.add(p);
            }
        }

        /*
         * Overrides always come first, followed by the request, then the rationale.
         */
        if (overridePermissions.size() > 0) {
            // show the override dialog
            showPermissionDialog(PermissionDialog.Type.ProtectionOverride, overridePermissions);

        } else if (permissionsToRequest.size() > 0) {
            // if we have something to request, then make the request
            // first adding any rationale permissions to the requested permissions

            if (showRationalePermissions.size() > 0) {
                // Example: B needs a rationale and C is Unknown; C is added first and B appended,
                // so both go to the system in one call. B's rationale dialog can only follow if
                // the result leaves B in mUngrantedPermissions.
                permissionsToRequest.addAll(showRationalePermissions);
            }
            // REQUEST_CODE is matched in onRequestPermissionsResult, which continues the flow.
            ActivityCompat.requestPermissions(this,
                    PermissionUtil.extractPermissionNames(permissionsToRequest), REQUEST_CODE);

        } else if (showRationalePermissions.size() > 0) {
            // nothing left to request, but some permissions still need a rationale
            showPermissionDialog(PermissionDialog.Type.Rationale, showRationalePermissions);

        } else {
            // nothing to show or request, so signal completion and exit activity
            requestComplete();
            finish();
        }
    }

    private void showPermissionDialog(final PermissionDialog.Type dialogType, final List<RuntimePermission> permissions) {
        Log.i(TAG, "showPermissionDialog: " + dialogType + " " + permissions);

        // keep reference to permissions so the result can be passed to the handler
        mPermissionDialogPermissions = permissions;

        // A dialog still under the same tag is removed in this transaction so the new one takes
        // its place; the transaction is handed to fragment.show at the end.
        final FragmentTransaction dialogTransaction = getFragmentManager().beginTransaction();
        final Fragment dialog = getFragmentManager().findFragmentByTag("permission_dialog");
        if (dialog != null) {
            dialogTransaction.remove(dialog);
        }

        // TODO Add logic so that only 1 dialog is shown at a time
        dialogTransaction.addToBackStack(null);

        // 0 means no button text was chosen; branches that set only one button leave the other at
        // 0.
        int positiveButtonStringId = 0;
        int negativeButtonStringId = 0;
        String message = "";

        final PermissionDialog fragment = PermissionDialog.newInstance(dialogType);

        // Learn More is offered when any listed permission has rationale text or a resource ID;
        // the upgrade and override branches below may turn it off again.
        boolean showLearnMore = false;
        for (RuntimePermission p : permissions) {
            if (p.getRationaleId() != 0 || !TextUtils.isEmpty(p.getRationale())) {
                showLearnMore = true;
                break;
            }
        }

        fragment.setShowLearnMore(showLearnMore);

        switch (dialogType) {
        case Rationale: {

            boolean containsAnyEssential = false;
            for (RuntimePermission p : permissions) {
                // Marking the permissions here is what keeps doRequestPermissions from choosing
                // them for a rationale dialog a second time.
                p.setHasShownRationale(true);
                if (p.isEssential()) {
                    containsAnyEssential = true;
                }
            }

            CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());

            // Three wording families follow: upgrade rationale, implicit request and explicit
            // request. The upgrade and implicit messages are formatted with the app label, while
            // the explicit one is used as it stands.
            if (mPermissionRequest.showUpgradeRationale()) {
                negativeButtonStringId = android.R.string.ok;

                final String rationaleMessage;
                if (containsAnyEssential) {
                    rationaleMessage = getResources().getQuantityString(
                            R.plurals.apiconcierge_rationale_upgrade_essential_permission_message,
                            permissions.size());
                } else {
                    rationaleMessage = getResources().getQuantityString(
                            R.plurals.apiconcierge_rationale_upgrade_optional_permission_message,
                            permissions.size());
                }
                message = String.format(rationaleMessage, appName);

                // With exactly one permission its own rationale, resource ID first, is shown
                // inline instead of behind Learn More; if that rationale is empty, the Learn More
                // setting above is kept.
                if (permissions.size() == 1) {
                    final RuntimePermission runtimePermission = permissions.get(0);
                    if (runtimePermission != null) {
                        final String rationale;
                        final int rationaleResourceId = runtimePermission.getRationaleId();
                        if (rationaleResourceId != 0) {
                            rationale = getString(rationaleResourceId);
                        } else {
                            rationale = runtimePermission.getRationale();
                        }

                        if (!TextUtils.isEmpty(rationale)) {
                            fragment.setShowLearnMore(false);
                            fragment.setInlineRationale(rationale);
                        }
                    }
                }

            } else if (mPermissionRequest.isImplicit()) {

                final StringBuilder messageBuilder = new StringBuilder();
                // After a system prompt the dialog offers back plus exit for essential permissions
                // or back plus OK for optional ones; before any prompt only an OK button is set.
                if (mPermissionsHaveBeenRequested) {
                    negativeButtonStringId = R.string.apiconcierge_permission_dialog_back;
                    if (containsAnyEssential) {
                        positiveButtonStringId = R.string.apiconcierge_permission_dialog_exit;
                        messageBuilder.append(getResources().getQuantityString(
                                R.plurals.apiconcierge_rationale_implicit_essential_permission_message,
                                permissions.size()));
                    } else {
                        positiveButtonStringId = android.R.string.ok;
                        messageBuilder.append(getResources().getQuantityString(
                                R.plurals.apiconcierge_rationale_implicit_optional_permission_message,
                                permissions.size()));
                    }
                } else {
                    negativeButtonStringId = android.R.string.ok;
                    if (containsAnyEssential) {
                        messageBuilder.append(getString(
                                R.string.apiconcierge_rationale_implicit_essential_permission_new_request_message));
                    } else {
                        messageBuilder.append(getString(
                                R.string.apiconcierge_rationale_implicit_optional_permission_new_request_message));
                    }
                }
                message = String.format(messageBuilder.toString(), appName);

            } else {

                final String rationaleMessage;
                // Same split as the implicit case: after a system prompt OK and back are offered,
                // otherwise only OK.
                if (mPermissionsHaveBeenRequested) {
                    positiveButtonStringId = android.R.string.ok;
                    negativeButtonStringId = R.string.apiconcierge_permission_dialog_back;

                    if (containsAnyEssential) {
                        rationaleMessage = getResources().getQuantityString(
                                R.plurals.apiconcierge_rationale_explicit_essential_permission_denied_message,
                                permissions.size());
                    } else {
                        rationaleMessage = getResources().getQuantityString(
                                R.plurals.apiconcierge_rationale_explicit_optional_permission_denied_message,
                                permissions.size());
                    }

                    // new set of permission so display simple rationale
                } else {
                    negativeButtonStringId = android.R.string.ok;
                    if (containsAnyEssential) {
                        rationaleMessage = getString(
                                R.string.apiconcierge_rationale_explicit_essential_permission_denied_new_request_message);
                    } else {
                        rationaleMessage = getString(
                                R.string.apiconcierge_rationale_explicit_optional_permission_denied_new_request_message);
                    }
                }
                message = rationaleMessage;
            }
            break;
        }
        case SkullAndCrossbones: {
            message = String.format(getString(R.string.apiconcierge_skull_and_crossbones_message),
                    getApplicationInfo().loadLabel(getPackageManager()));
            positiveButtonStringId = R.string.apiconcierge_permission_dialog_exit;
            negativeButtonStringId = R.string.apiconcierge_permission_dialog_settings;
            break;
        }
        case ProtectionOverride: {
            // mPermissionDialogPermissions was just set to permissions, so only the first
            // override's rationale is shown. onOverrideNegative grants the first override found in
            // mUngrantedPermissions, which is the same permission because overridePermissions
            // keeps that list's order.
            final RuntimePermission p = mPermissionDialogPermissions.get(0);
            message = p.getRationaleId() != 0 ? getString(p.getRationaleId()) : p.getRationale();
            positiveButtonStringId = R.string.apiconcierge_permission_dialog_exit;
            negativeButtonStringId = R.string.apiconcierge_permission_dialog_allow_acccess;
            fragment.setShowLearnMore(false);
            break;
        }
        default:
            // Any other dialog type shows nothing.
            return;
        }

        fragment.setMessage(message);
        fragment.setPositiveButtonStringId(positiveButtonStringId);
        fragment.setNegativeButtonStringId(negativeButtonStringId);
        fragment.show(dialogTransaction, "permission_dialog");
    }

    /**
     * Accepting a rationale drops those permissions from the working list; whatever is left
     * continues once the dialog's cancel is handled.
     */
    private void onRationalePositive(final List<RuntimePermission> permissions) {
        Log.d(TAG, "Positive button pressed");
        if (mPermissionRequest.isImplicit()) {
            boolean containsAnyEssential = false;
            for (RuntimePermission p : permissions) {
                if (p.isEssential()) {
                    containsAnyEssential = true;
                    break;
                }
            }

            // For an implicit request, accepting the dialog when an essential permission is listed
            // ends the whole request instead of dropping the permission.
            if (containsAnyEssential) {
                // an implicit request with denied essential permissions completes here
                requestComplete();
                finish();
                return;
            }

            for (final RuntimePermission p : permissions) {
                mUngrantedPermissions.remove(p);
            }

        } else {
            for (final RuntimePermission p : permissions) {
                mUngrantedPermissions.remove(p);
            }
        }
    }

    /**
     * Grants one protection override per call; the dialog's allow-access button is its negative
     * button.
     */
    private void onOverrideNegative() {
        // negative for protection override means set override permission
        for (final RuntimePermission p : mUngrantedPermissions) {
            if (p.hasProtectionOverride()) {
                PermissionManager.setOverridePermissionGranted(this, p.getName(), true);
                p.setStatus(RuntimePermission.Status.Granted);
                // Removing during the for-each is followed at once by break, so the iterator is
                // never advanced after the list changes.
                mUngrantedPermissions.remove(p);
                break;
            }
        }

        if (mUngrantedPermissions.size() == 0) {
            requestComplete();
            finish();

        } else {
            // Loops back, so each override permission gets its own dialog in turn. For example,
            // two overrides give two dialogs, and then the system request covers the rest.
            doRequestPermissions(mUngrantedPermissions);
        }
    }

    private void onSkullAndCrossbonesPositive() {
        // OK/Exit button finishes
        requestComplete();
        finish();
    }

    /**
     * The request is completed before the app's system settings page is opened, using a "package:"
     * URI built from this app's package name.
     */
    private void onSkullAndCrossbonesNegative() {
        requestComplete();
        PermissionUtil.openSettingsForPackage(
                Uri.fromParts("package", getApplication().getPackageName(), null), this);
        finish();
    }

    /**
     * Collects rationales from the whole request, not only the dialog's permissions; granted
     * permissions and those with no rationale are skipped.
     */
    private void startLearnMoreActivity() {
        Log.i(TAG, "startLearnMoreActivity");
        final ArrayList<String> rationales = new ArrayList<String>();
        // Kept parallel to rationales, so entry i of each belongs to the same permission; an icon
        // may be null.
        final ArrayList<LearnMoreActivity.LearnMoreIcon> icons =
                new ArrayList<LearnMoreActivity.LearnMoreIcon>(rationales.size());
        for (final RuntimePermission permission : mPermissionRequest.getPermissions()) {
            if (!permission.isGranted()) {
                final String rationale;
                if (permission.getRationaleId() != 0) {
                    // A rationale resource ID takes precedence over rationale text.
                    rationale = getString(permission.getRationaleId());
                } else if (!TextUtils.isEmpty(permission.getRationale())) {
                    rationale = permission.getRationale();
                } else {
                    continue;
                }
                rationales.add(rationale);
                icons.add(permission.getLearnMoreIcon());
            }
        }
        final Intent learnMoreIntent = LearnMoreActivity.buildIntent(this, rationales, icons);

        startActivity(learnMoreIntent, null);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            Log.i(TAG, "Received response for permission request: " + requestCode);

            // Checked first because the name lookups and grantResults indexing below assume the
            // system returned entries.
            if (permissions.length == 0) {
                // special flow where interaction cancelled before request displayed
                requestComplete();
                finish();
                return;
            }

            // Example: an implicit request with essential E and optional O. O is granted, and E is
            // denied and can no longer be explained, so E becomes Blocked and sets the blocked
            // flag. With treatEssentialPermissionDeniedAsError, the SkullAndCrossbones dialog then
            // opens for [E] before anything else is retried.
            boolean hasDeniedEssentialPermissions = false;
            boolean hasBlockedEssentialImplicitPermissions = false;
            final List<RuntimePermission> ungrantedEssentialPermissions =
                    new ArrayList<RuntimePermission>();

            // The all-granted path looks up each name in the full request list, while the partial
            // path below looks it up in mUngrantedPermissions.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // if all permissions are granted, signal completion and return
                for (final String permission : permissions) {
                    final RuntimePermission p = PermissionUtil.getPermissionFromName(
                            mPermissionRequest.getPermissions(), permission);
                    p.setStatus(RuntimePermission.Status.Granted);
                }
                requestComplete();
                finish();

            } else {

                // cnt keeps the grantResults index in step with the permissions array, whose
                // entries pair by position.
                int cnt = 0;
                for (final String name : permissions) {
                    final RuntimePermission p = PermissionUtil.getPermissionFromName(
                            mUngrantedPermissions, name);
                    if (grantResults[cnt] == PackageManager.PERMISSION_GRANTED) {
                        p.setStatus(RuntimePermission.Status.Granted);
                        mUngrantedPermissions.remove(p);
                        mPermissionsHaveBeenRequested = true;

                    } else {
                        if (p.isEssential()) {
                            hasDeniedEssentialPermissions = true;
                            ungrantedEssentialPermissions.add(p);
                        }

                        final boolean shouldShowRequestPermissionRationale =
                                ActivityCompat.shouldShowRequestPermissionRationale(this, p.getName());
                        // The system would still explain this permission and no rationale has been
                        // shown, so it is marked Denied. It stays in the list only if it has
                        // rationale text, which lets the next doRequestPermissions show the
                        // rationale dialog.
                        if (shouldShowRequestPermissionRationale && !p.hasShownRationale()) {
                            p.setStatus(RuntimePermission.Status.Denied);
                            if (p.getRationaleId() == 0 && TextUtils.isEmpty(p.getRationale())) {
                                mUngrantedPermissions.remove(p);
                            }
                            mPermissionsHaveBeenRequested = true;

                        } else {
                            // Blocked covers a denial the system will no longer explain, or one
                            // whose rationale was already shown; the permission leaves the list,
                            // and doRequestPermissions skips Blocked permissions later.
                            p.setStatus(RuntimePermission.Status.Blocked);
                            mUngrantedPermissions.remove(p);

                            // when permission is blocked, we need to determine if we need to launch
                            // skull and crossbones later. this scenario is when an implicit request
                            // encounters an essential permission that has been blocked.
                            if (p.isEssential() && mPermissionRequest.isImplicit()) {
                                hasBlockedEssentialImplicitPermissions = true;
                            }
                        }
                    }
                    cnt++;
                }

                // determine which dialog to display
                if (hasBlockedEssentialImplicitPermissions &&
                        mPermissionRequest.treatEssentialPermissionDeniedAsError()) {

                    // essential permissions of an implicit request were blocked and the request
                    // treats denied essential permissions as an error
                    showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, ungrantedEssentialPermissions);

                } else if (mUngrantedPermissions.size() > 0) {
                    // if more permissions remain in list, continue the request
                    doRequestPermissions(mUngrantedPermissions);

                } else if (hasDeniedEssentialPermissions && mPermissionRequest.isImplicit()
                        && mPermissionRequest.treatEssentialPermissionDeniedAsError()) {
                    // Reached only when nothing is left to ask for: a denied essential permission
                    // of an implicit request is treated as an error here even though it was not
                    // blocked.
                    showPermissionDialog(PermissionDialog.Type.SkullAndCrossbones, ungrantedEssentialPermissions);

                } else {
                    // signal completion for the request and exit activity
                    requestComplete();
                    finish();
                }
            }

        } else {
            // Results for other request codes are passed on to Activity unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPermissionDialogClick(final DialogInterface dialog, final int id, final PermissionDialog permissionDialog) {
        final PermissionDialog.Type dialogType = permissionDialog.getDialogType();
        switch (id) {
        case DialogInterface.BUTTON_POSITIVE: {
            Log.d(TAG, "positive button pressed");
            if (dialogType == PermissionDialog.Type.Rationale) {
                // The handlers act on the permissions stored when the dialog was built, not on the
                // dialog itself.
                onRationalePositive(mPermissionDialogPermissions);
            } else if (dialogType == PermissionDialog.Type.SkullAndCrossbones) {
                onSkullAndCrossbonesPositive();
            } else if (dialogType == PermissionDialog.Type.ProtectionOverride) {
                // exit finishes the request and the activity
                onSkullAndCrossbonesPositive();
            }
            break;
        }
        case DialogInterface.BUTTON_NEGATIVE: {
                Log.d(TAG, "negative button pressed");
                if (dialogType == PermissionDialog.Type.SkullAndCrossbones) {
                    onSkullAndCrossbonesNegative();
                    break;
                } else if (dialogType == PermissionDialog.Type.ProtectionOverride) {
                    onOverrideNegative();
                    // return skips the dialog.cancel() below, because onOverrideNegative has
                    // already finished or started the next step.
                    return;
                }
                // A rationale dialog's negative button only cancels the dialog. When the cancel
                // reaches onPermissionDialogCancel, these permissions count as having shown their
                // rationale and are requested instead of explained again.
                break;
        }
        default:
            Log.d(TAG, "unknown button pressed");
            break;
        }
        Log.d(TAG, "dialog.cancel()");
        // Reached for every button except a protection override's negative one, including after
        // handlers that already called finish().
        dialog.cancel();
    }

    @Override
    public void onPermissionDialogCancel(final DialogInterface dialog) {
        Log.d(TAG, "onCancel() happened from the Dialog");
        // Cancelling continues with whatever is still ungranted, or ends the request when nothing
        // is left or a button has already ended it. The stored dialog permissions are cleared
        // because that dialog is gone.
        if (mUngrantedPermissions.size() > 0 && !isFinishing()) {
            mPermissionDialogPermissions = null;
            dialog.dismiss();
            doRequestPermissions(mUngrantedPermissions);
        } else {
            Log.d(TAG, "finish() the activity");
            dialog.dismiss();
            requestComplete();
            finish();
        }
    }

    @Override
    public void onPermissionDialogLearnMore() {
        startLearnMoreActivity();
    }
}
