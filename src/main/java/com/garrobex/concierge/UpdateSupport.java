package com.garrobex.concierge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Provides common functionality for update requests.
 */
public class UpdateSupport {

    /**
     * This interface is used by methods in {@link UpdateSupport} to act on user prompts.
     */
    public interface ConciergeUserPromptCallback {
        /**
         * Invoked when the user has clicked the OK button.
         * @param packageName The name of the package that is associated with the callback.
         */
        void onUserPromptOk(final String packageName);

        /**
         * Invoked when the user has clicked the Cancel button.
         */
        void onUserPromptCancel();

        /**
         * Invoked when the user has clicked the Dev Ignore button.
         */
        void onUserPromptDevIgnore();
    }

    /*-------------------------------------------------------------------------------------------*/

    /**
     * An implementation of {@link ConciergeUserPromptCallback} that does nothing.
     */
    public static class ConciergeUserPromptCallbackAdapter implements ConciergeUserPromptCallback {

        /**
         * Every hook is empty, so a subclass overrides only the buttons it cares about.
         */
        @Override
        public void onUserPromptOk(String packageName) {

        }

        @Override
        public void onUserPromptCancel() {

        }

        @Override
        public void onUserPromptDevIgnore() {

        }
    }

    /*-------------------------------------------------------------------------------------------*/

    /**
     * Gets a value indicating whether a specific package is installed on this device.
     * @param context The {@link Context} that is associated with this call.
     * @param packageName The name of the package.
     * @return true if the package is installed on this device; false otherwise.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        // Both arguments are required; a null either way throws before any PackageManager lookup.
        if (context == null || packageName == null) {
            throw new IllegalArgumentException("context and packageName cannot be null.");
        }
        final PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        try {
            // Flags 0 request no extra package data because only the presence check matters. A
            // missing package throws NameNotFoundException, which leaves isInstalled false.
            pm.getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException exception) {
            // Package is not installed.
        }
        return isInstalled;
    }

    /**
     * Gets a value indicating whether a specific application is disabled by the user.
     * @param context The {@link Context} that is associated with this call.
     * @param packageName The name of the package.
     * @return true if the application was disabled by the user; false otherwise.
     */
    public static boolean isApplicationUserDisbled(final Context context, final String packageName){
        if (context == null || packageName == null) {
            throw new IllegalArgumentException("context and packageName cannot be null.");
        }
        final PackageManager pm = context.getPackageManager();
        boolean isDisabled = false;

        try{
            // Only COMPONENT_ENABLED_STATE_DISABLED_USER counts. Default, enabled, or disabled by
            // the app itself all give false.
            final int setting = pm.getApplicationEnabledSetting(packageName);
            if(setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER){
                isDisabled = true;
            }
        } catch(IllegalArgumentException e){
            // An unknown package makes getApplicationEnabledSetting throw, and that is reported as
            // not disabled rather than propagated.
            isDisabled = false;
        }
        return isDisabled;
    }

    /**
     * Installs a package from the Google Play Store.
     * @param context The {@link Context} that is associated with this call.
     * @param packageName The package to install.
     * @return true if it was able to launch the Google Play Store application; false otherwise.
     */
    public static boolean installPackage(final Context context, final String packageName) {
        if (context == null || packageName == null) {
            throw new IllegalArgumentException("context and packageName cannot be null.");
        }
        boolean wasSuccessful = false;
        try {
            // The market URI opens the store details page, so true means only that the activity
            // started, not that anything was installed.
            final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
            wasSuccessful = true;
        } catch (Exception exception) {
            // Every exception is caught and logged, so a failure here always shows up as false and
            // never reaches the caller.
            Log.e("ConciergeSupport", "Error installing package " + packageName, exception);
            // If the device does not have the Google Play Store package installed, then it would
            // throw an ActivityNotFoundException.
        }
        return wasSuccessful;
    }

    /**
     * Prompts the user to install another application.
     * @param context The {@link Context} that is associated with this call.
     * @param packageName The name of the package to install.
     * @param publicName The public name of the package.
     * @param callback An instance of {@link ConciergeUserPromptCallback} that will be used to
     *                 perform the appropriate action based on the user's actions on the dialog.
     * @return A {@link Dialog} object that contains the prompt.
     */
    public static Dialog promptForInstall(final Context context, final String packageName,
                                          final String publicName, final ConciergeUserPromptCallback callback) {
        // Only publicName is checked here; context, packageName and callback are checked later in
        // promptUser.
        if (publicName == null) {
            throw new IllegalArgumentException("publicName and callback cannot be null.");
        }
        Dialog dialog = null;
        // Once Dev Ignore has been pressed, no prompt is shown and null is returned while the flag
        // stays set, so callers must handle a null dialog.
        if(!Concierge.getInstance().mWasUpdatePromptDeveloperIgnored) {
            final Resources resources = context.getResources();
            // publicName is substituted into the title and message format strings.
            final String title = String.format(resources.getString(R.string.apiconcierge_install_dlg_title), publicName);
            final String message = String.format(resources.getString(R.string.apiconcierge_install_dlg_msg), publicName);
            final String okButtonLabel = resources.getString(R.string.apiconcierge_install_dlg_ok_btn_lbl);
            final String cancelButtonLabel = resources.getString(R.string.apiconcierge_dlg_cancel_btn_lbl);
            dialog = promptUser(context, packageName, callback, title, message, okButtonLabel, cancelButtonLabel);
        }
        return dialog;
    }

    /**
     * Prompts the user to install another application with a fragment dialog.
     * @param activity The {@link Activity} that is associated with this call.
     * @param packageName The name of the package to install.
     * @param publicName The public name of the package.
     */
    public static void promptForInstall(final Activity activity, final String packageName, final String publicName) {
        if (publicName == null) {
            throw new IllegalArgumentException("publicName cannot be null.");
        }
        // Same suppression rule as the Context variant, but here nothing is shown and nothing is
        // returned.
        if(!Concierge.getInstance().mWasUpdatePromptDeveloperIgnored){
            //Build args for fragment
            final Bundle bundle = new Bundle();
            // The type picks which texts the fragment builds; the fragment throws for any other
            // value.
            bundle.putInt(UpdateSupportDialogFragment.BUNDLE_DIALOG_TYPE, UpdateSupportDialogFragment.INSTALL);
            bundle.putString(UpdateSupportDialogFragment.BUNDLE_PACKAGE_NAME, packageName);
            bundle.putString(UpdateSupportDialogFragment.BUNDLE_PUBLIC_NAME, publicName);

            //Show fragment
            final UpdateSupportDialogFragment fragment = new UpdateSupportDialogFragment();
            fragment.setArguments(bundle);
            // The fragment reads its arguments back in onCreateDialog, so the bundle must be set
            // before show.
            fragment.show(activity.getFragmentManager(), "installDialog");
        }
    }

    /**
     * Prompts the user to update the application.
     * @param context The {@link Context} that is associated with this call.
     * @param packageName The name of the package to update.
     * @param publicName The public name of the package.
     * @param callback An instance of {@link ConciergeUserPromptCallback} that will be used to
     *                 perform the appropriate action based on the user's actions on the dialog.
     */
    public static Dialog promptForUpdate(final Context context, final String packageName,
                                   final String publicName, final ConciergeUserPromptCallback callback) {
        if (publicName == null) {
            throw new IllegalArgumentException("publicName and callback cannot be null.");
        }
        Dialog dialog = null;
        if(!Concierge.getInstance().mWasUpdatePromptDeveloperIgnored) {
            final Resources resources = context.getResources();
            final String title = String.format(resources.getString(R.string.apiconcierge_update_dlg_title), publicName);
            final String message = String.format(resources.getString(R.string.apiconcierge_update_dlg_msg), publicName);
            final String okButtonLabel = resources.getString(R.string.apiconcierge_update_dlg_ok_btn_lbl);
            final String cancelButtonLabel = resources.getString(R.string.apiconcierge_dlg_cancel_btn_lbl);
            dialog = promptUser(context, packageName, callback, title, message, okButtonLabel, cancelButtonLabel);
        }
        return dialog;
    }

    /**
     * Prompts the user to update the application with a fragment dialog.
     * @param activity The {@link Activity} that is associated with this call.
     * @param packageName The name of the package to update.
     * @param publicName The public name of the package.
     */
    public static void promptForUpdate(final Activity activity, final String packageName, final String publicName) {
        if (publicName == null) {
            throw new IllegalArgumentException("publicName cannot be null.");
        }
        if(!Concierge.getInstance().mWasUpdatePromptDeveloperIgnored){
            //Build args for fragment
            final Bundle bundle = new Bundle();
            bundle.putInt(UpdateSupportDialogFragment.BUNDLE_DIALOG_TYPE, UpdateSupportDialogFragment.UPDATE);
            bundle.putString(UpdateSupportDialogFragment.BUNDLE_PACKAGE_NAME, packageName);
            bundle.putString(UpdateSupportDialogFragment.BUNDLE_PUBLIC_NAME, publicName);

            //Show fragment
            final UpdateSupportDialogFragment fragment = new UpdateSupportDialogFragment();
            fragment.setArguments(bundle);
            fragment.show(activity.getFragmentManager(), "updateDialog");
        }
    }

    /**
     * Prompts the user to enable the application.
     * @param context The {@link Context} that is associated with this call.
     * @param packageName The name of the package to enable.
     * @param publicName The public name of the package.
     * @param callback An instance of {@link ConciergeUserPromptCallback} that will be used to
     *                 perform the appropriate action based on the user's actions on the dialog.
     */
    public static void promptForEnable(final Context context, final String packageName,
                                   final String publicName, final ConciergeUserPromptCallback callback) {
        if (publicName == null) {
            throw new IllegalArgumentException("publicName and callback cannot be null.");
        }
        if(!Concierge.getInstance().mWasUpdatePromptDeveloperIgnored) {
            final Resources resources = context.getResources();
            final String title = String.format(resources.getString(R.string.apiconcierge_enable_dlg_title), publicName);
            final String message = String.format(resources.getString(R.string.apiconcierge_enable_dlg_msg), publicName);
            final String okButtonLabel = resources.getString(R.string.apiconcierge_dlg_ok_btn_lbl);
            // Passing null for the cancel label leaves only OK, plus Dev Ignore when allowed.
            // Because the dialog is not cancelable, the user must press OK. The returned dialog is
            // discarded, so the caller cannot dismiss it.
            promptUser(context, packageName, callback, title, message, okButtonLabel, null);
        }
    }

    /**
     * Prompts the user to enable the application with a fragment dialog.
     * @param activity The {@link Activity} that is associated with this call.
     * @param packageName The name of the package to enable.
     * @param publicName The public name of the package.
     */
    public static void promptForEnable(final Activity activity, final String packageName, final String publicName) {
        if (publicName == null) {
            throw new IllegalArgumentException("publicName cannot be null.");
        }
        if(!Concierge.getInstance().mWasUpdatePromptDeveloperIgnored){
            //Build args for fragment
            final Bundle bundle = new Bundle();
            bundle.putInt(UpdateSupportDialogFragment.BUNDLE_DIALOG_TYPE, UpdateSupportDialogFragment.ENABLE);
            bundle.putString(UpdateSupportDialogFragment.BUNDLE_PACKAGE_NAME, packageName);
            bundle.putString(UpdateSupportDialogFragment.BUNDLE_PUBLIC_NAME, publicName);

            //Show fragment
            final UpdateSupportDialogFragment fragment = new UpdateSupportDialogFragment();
            fragment.setArguments(bundle);
            fragment.show(activity.getFragmentManager(), "enableDialog");
        }
    }

    /*-------------------------------------------------------------------------------------------*/

    private UpdateSupport() {
    }

    /**
     * Prompts the user with specific properties of the dialog.
     * @return The {@link AlertDialog} object that was created based on the specified properties.
     */
    public static Dialog promptUser(Context context, final String packageName, final ConciergeUserPromptCallback callback,
                              final String title, final String message, final String okButtonLabel,
                              final String cancelButtonLabel) {
        // Only title and cancelButtonLabel are optional; every other argument must be non-null.
        if (context == null || packageName == null || callback == null) {
            throw new IllegalArgumentException("context, packageName, and callback cannot be null");
        }
        if (message == null || okButtonLabel == null) {
            throw new IllegalArgumentException("message and okButtonLabel cannot be null.");
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        // Back and outside touches do not dismiss, so the dialog closes only through a button and
        // therefore always through a callback.
        builder.setMessage(message).setCancelable(false);
        builder.setPositiveButton(okButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // packageName is passed back so one callback can serve prompts for several
                // packages.
                callback.onUserPromptOk(packageName);
            }
        });
        if (cancelButtonLabel != null) {
            builder.setNegativeButton(cancelButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    callback.onUserPromptCancel();
                }
            });
        }
        // The button label is a fixed English string, and the button appears only when Concierge
        // allows developer ignore for this context.
        if(Concierge.getInstance().isDeveloperIgnoreAllowed(context)) {
            builder.setNeutralButton("Dev Ignore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is set before the callback runs, so later prompt calls already
                    // return without showing anything.
                    Concierge.getInstance().mWasUpdatePromptDeveloperIgnored = true;
                    callback.onUserPromptDevIgnore();
                }
            });
        }
        // The dialog is shown before it is returned; callers should not show it again.
        final AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }
}
