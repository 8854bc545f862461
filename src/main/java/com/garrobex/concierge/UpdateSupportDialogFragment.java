/*
 * Shows a non-cancelable install, update or enable prompt built from fragment arguments, and
 * closes it once the target package is added or replaced. onCreateDialog reads the type, package
 * name and public name, picks the strings, and wires the buttons to UpdateSupport.installPackage,
 * a local cancel broadcast, or the shared developer-ignore flag on Concierge. For update and
 * install it registers an UpdateReceiver, which holds a reference back to this fragment and
 * dismisses it when a package broadcast names the same package. onResume registers the receiver
 * again and onDestroyView unregisters it, so the registration follows the view lifecycle.
 */
package com.garrobex.concierge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Dialog Fragment used to show Update, Enable and Install prompts from {@link com.garrobex.concierge.UpdateSupport}.
 */
public class UpdateSupportDialogFragment extends DialogFragment {
    /**
     * Dialog types stored under BUNDLE_DIALOG_TYPE; any other value, including the -1 default when
     * the key is absent, makes onCreateDialog throw.
     */
    public static final int UPDATE = 1;
    public static final int INSTALL = 2;
    public static final int ENABLE = 3;
    public static final String BUNDLE_PACKAGE_NAME = "BUNDLE_PACKAGE_NAME";
    public static final String BUNDLE_PUBLIC_NAME = "BUNDLE_PUBLIC_NAME";
    public static final String BUNDLE_DIALOG_TYPE = "BUNDLE_DIALOG_TYEP";

    /**
     * One receiver per fragment instance; because the instance is retained, later unregister calls
     * target the same object that was registered.
     */
    private final UpdateReceiver mReceiver = new UpdateReceiver(this);
    /**
     * Set only for update and install dialogs, so onResume never registers a receiver for an
     * enable dialog.
     */
    private boolean mShouldReregister = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with mReceiver and mShouldReregister, across activity recreation;
        // onResume then registers the receiver on the new activity.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Get Activity
        final Context context = getActivity();
        final Resources resources = getActivity().getResources();

        //Get Arguments
        final String packageName = getArguments().getString(BUNDLE_PACKAGE_NAME);
        final String publicName = getArguments().getString(BUNDLE_PUBLIC_NAME);
        final int type = getArguments().getInt(BUNDLE_DIALOG_TYPE, -1);

        //Display text
        String title = null;
        final String message;
        final String okButtonLabel;
        final String cancelButtonLabel;

        switch(type){
            case UPDATE:
                title = String.format(resources.getString(R.string.apiconcierge_update_dlg_title), publicName);
                message = String.format(resources.getString(R.string.apiconcierge_update_dlg_msg), publicName);
                okButtonLabel = resources.getString(R.string.apiconcierge_update_dlg_ok_btn_lbl);
                cancelButtonLabel = resources.getString(R.string.apiconcierge_dlg_cancel_btn_lbl);
                break;
            case INSTALL:
                title = String.format(resources.getString(R.string.apiconcierge_install_dlg_title), publicName);
                message = String.format(resources.getString(R.string.apiconcierge_install_dlg_msg), publicName);
                okButtonLabel = resources.getString(R.string.apiconcierge_install_dlg_ok_btn_lbl);
                cancelButtonLabel = resources.getString(R.string.apiconcierge_dlg_cancel_btn_lbl);
                break;
            case ENABLE:
                title = String.format(resources.getString(R.string.apiconcierge_enable_dlg_title), publicName);
                message = String.format(resources.getString(R.string.apiconcierge_enable_dlg_msg), publicName);
                okButtonLabel = resources.getString(R.string.apiconcierge_dlg_ok_btn_lbl);
                // A null label means the enable dialog gets no negative button, only OK and
                // possibly Dev Ignore.
                cancelButtonLabel = null;
                break;
            default:
                throw new IllegalArgumentException("Dialog must be Update, Install, or Enable");
        }

        // Applies to the fragment, so back presses and outside touches do not close it; only a
        // button or the receiver does.
        setCancelable(false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(okButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // All three types open the store page for the package, enable included; the
                // boolean result is ignored.
                UpdateSupport.installPackage(getActivity(), packageName);
            }
        });
        if (cancelButtonLabel != null) {
            builder.setNegativeButton(cancelButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // Enable dialogs never registered the receiver, so the exception is
                        // expected there and swallowed.
                        getActivity().unregisterReceiver(mReceiver);
                    } catch (IllegalArgumentException ex) {
                        //There was a problem unregistering the receiver. This happens most often
                        //when the receiver was already unregistered.
                    }
                    // Delivered only to receivers registered through LocalBroadcastManager in this
                    // process, not to system-wide receivers.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.garrobex.concierge.BROADCAST_CANCEL"));
                }
            });
        }
        if(Concierge.getInstance().isDeveloperIgnoreAllowed(context)) {
            builder.setNeutralButton("Dev Ignore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sets the shared flag that every UpdateSupport prompt method checks, so later
                    // prompts are skipped.
                    Concierge.getInstance().mWasUpdatePromptDeveloperIgnored = true;
                }
            });
        }
        final AlertDialog alert = builder.create();

        //Register receiver to listen to package installs & updates
        //Only Updates and Install need to target specific packages.
        if(type == UPDATE || type == INSTALL) {
            mShouldReregister = true;
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");

            mReceiver.setPackageName(packageName);
            // Registered on the activity context; onDestroyView undoes this, and onResume repeats
            // it after an unregister.
            context.registerReceiver(mReceiver, filter);
        }

        return alert;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(mShouldReregister){
            //Unregister the receiver if it is already active, so it is not registered twice.
            try {
                // Catches any exception, not only IllegalArgumentException, so an unregistered
                // receiver does not stop the registration below.
                getActivity().unregisterReceiver(mReceiver);
            } catch (Exception e) {
                //Don't care
            }

            //Register receiver to listen to package installs & updates
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            // The package name set in onCreateDialog stays in mReceiver, so the re-registered
            // receiver still matches the same package.
            getActivity().registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onDestroyView() {
        //Kill listener
        try {
            // Runs for every dialog type, so for enable dialogs the unregister always fails and is
            // ignored.
            getActivity().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ex) {
            //There was a problem unregistering the receiver. This happens most often
            //when the receiver was already unregistered.
        }

        super.onDestroyView();
    }

    /**
     * {@link android.content.BroadcastReceiver} class used to determine success of Update or Install actions.
     */
    public static class UpdateReceiver extends BroadcastReceiver{
        private String mPackage;
        private DialogFragment mDialog;

        public UpdateReceiver(DialogFragment dialog){
            mDialog = dialog;
        }

        public UpdateReceiver(String packageName, DialogFragment dialog){
            mPackage = packageName;
            mDialog = dialog;
        }

        public void setPackageName(String packageName){
            mPackage = packageName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            //Get package value from this intent
            final Uri uri = intent.getData();
            if(uri != null) {
                // For a package URI the scheme specific part is the package name, e.g.
                // "package:com.example.app" gives "com.example.app".
                final String channelID = uri.getEncodedSchemeSpecificPart();

                // Broadcasts for any other package leave the dialog open; only the package given
                // in the arguments closes it.
                if (TextUtils.equals(mPackage, channelID)) {
                    // The broadcast can arrive after the activity saved its state, where a plain
                    // dismiss could throw; this variant avoids that.
                    mDialog.dismissAllowingStateLoss();
                }
            }
        }
    }
}
