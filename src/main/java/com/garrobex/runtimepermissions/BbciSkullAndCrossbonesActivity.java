/*
 * Shows one blocking dialog whose message names the app that provides the protection, then ends
 * its own task depending on the button pressed. onCreate builds a PermissionDialog of type
 * SkullAndCrossbones and shows it. The dialog calls back into onPermissionDialogClick. The
 * positive button leads to exiting, and the negative button opens the other package's settings
 * before exiting. Leaving the activity by other means also removes its task.
 */
package com.garrobex.runtimepermissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.concierge.R;

/**
 * A supporting activity to display the skull-and-crossbones dialog naming the application
 * responsible for the protection.
 */

public class BbciSkullAndCrossbonesActivity extends Activity implements PermissionDialog.PermissionDialogListener {

    private static final String TAG = "BbciSkAndCrAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any dialog already registered under the shared tag is removed in the same transaction,
        // so a second copy is not stacked on one already present. The transaction is also put on
        // the back stack.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(PermissionDialog.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        PermissionDialog permissionDialog =
            PermissionDialog.newInstance(PermissionDialog.Type.SkullAndCrossbones);

        PackageManager pm = getPackageManager();
        String message;
        try {
            // The message shows the label the device reports for that package. If the package is
            // not installed, the catch branch puts a fixed name into the same format string
            // instead.
            ApplicationInfo info =
                pm.getApplicationInfo("com.garrobex.infrastructure", PackageManager.GET_META_DATA);
            message = String.format(
                getString(R.string.apiconcierge_skull_and_crossbones_message),
                String.valueOf(pm.getApplicationLabel(info)));
        } catch (PackageManager.NameNotFoundException e) {
            message = String.format(
                getString(R.string.apiconcierge_skull_and_crossbones_message),
                "BlackBerry Services");
        }

        // Positive is labelled as exit and negative as settings. onSkullAndCrossbonesPositive and
        // onSkullAndCrossbonesNegative must stay matched to these labels.
        int positiveButtonStringId = R.string.apiconcierge_permission_dialog_exit;
        int negativeButtonStringId = R.string.apiconcierge_permission_dialog_settings;
        permissionDialog.setMessage(message);
        permissionDialog.setPositiveButtonStringId(positiveButtonStringId);
        permissionDialog.setNegativeButtonStringId(negativeButtonStringId);
        permissionDialog.show(ft, PermissionDialog.TAG);
    }

    @Override
    public void onPermissionDialogClick(DialogInterface dialog, int which,
        PermissionDialog dialogFragment) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Log.d(TAG, "positive button pressed");
                onSkullAndCrossbonesPositive();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                Log.d(TAG, "negative button pressed");
                onSkullAndCrossbonesNegative();
                break;

            default:
                Log.d(TAG, "unknown button pressed");
                break;
        }

        Log.d(TAG, "dialog.cancel()");
        // Runs for every button, including unknown ones. The cancel callback that follows reaches
        // onPermissionDialogCancel, which does nothing here.
        dialog.cancel();
    }

    @Override
    public void onPermissionDialogLearnMore() {
        // Do nothing
    }

    @Override
    public void onPermissionDialogCancel(DialogInterface dialog) {
        // Do nothing
    }

    @Override
    @TargetApi(21)
    protected void onUserLeaveHint() {
        // Runs when the user moves away, for example via Home. The whole task is finished and
        // removed from recents rather than left holding this screen.
        finishAndRemoveTask();
    }

    @TargetApi(21)
    private void onSkullAndCrossbonesPositive() {
        finishAndRemoveTask();
    }

    @TargetApi(21)
    private void onSkullAndCrossbonesNegative() {
        // Settings are opened for the other package, not for this app, and this task is removed
        // right after handing off.
        Uri uri = Uri.parse("package:com.garrobex.infrastructure");
        PermissionUtil.openSettingsForPackage(uri, this);
        finishAndRemoveTask();
    }
}
