package com.garrobex.productivityedge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Dialog fragment that provides a MIIT request to the user.
 */
public class MIITPermissionDialogFragment extends DialogFragment {

    /**
     * Value passed under MIIT_PERMISSION_REQUEST. Every request type currently produces the same
     * generic text.
     */
    public static final int MIIT_GENERIC = 0x01;
    public static final String MIIT_PERMISSION_REQUEST = "miit_permission_req";
    /**
     * This interface allows the activity that uses this dialog to handle user actions.
     */

    public interface MIITPermissionDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    // Used to send actions the user took to the activity that instantiated the dialog
    MIITPermissionDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The fragment instance is kept across configuration changes. mListener is attached again
        // every time the dialog is built.
        setRetainInstance(true);
    }

    /**
     * Makes sure the calling activity implements the dialog listener interface.
     *
     * @param activity the activity that has used MIITPermissionDialogFragment
     */
    private void attachListener(Activity activity) {
        // Fails at dialog creation with a clearer message when the host activity does not
        // implement the listener.
        try {
            mListener = (MIITPermissionDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() +
                    " must implement MIITPermissionDialogListener");
        }
    }

    /**
     * Any type, known or not, gets the generic text with the app name formatted into it.
     */
    private String getDialogContent(int type) {
        String dialogContent;
        switch (type) {
            case MIIT_GENERIC:
                dialogContent = String.format(getString(R.string.request_miit_permission_generic_title_cdata),
                        getString(R.string.app_name));
                break;
            default:
                dialogContent = String.format(getString(R.string.request_miit_permission_generic_title_cdata),
                        getString(R.string.app_name));
                break;
        }
        return dialogContent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog rv = null;

        Context context = getActivity();


        // The view is inflated without a parent, because the AlertDialog supplies its own
        // container.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.activity_miit_permission_request, null);

        attachListener(getActivity());

        if (null != dialogView) {
            Bundle arguments = getArguments();
            // A missing type falls back to MIIT_GENERIC, but the arguments Bundle itself must be
            // set, as showMIITDialog does.
            int type = arguments.getInt(MIIT_PERMISSION_REQUEST, MIIT_GENERIC);

            TextView dialogTextView = (TextView) dialogView.findViewById(R.id.miit_permission_generic_title);
            // On API 24 and later the overload that takes flags is used, and the legacy mode keeps
            // the same parsing as the older call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dialogTextView.setText(Html.fromHtml(getDialogContent(type),
                        Html.FROM_HTML_MODE_LEGACY));
            } else {
                dialogTextView.setText(Html.fromHtml(getDialogContent(type)));
            }

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            builder.setView(dialogView)
                    // Add action buttons
                    .setPositiveButton(R.string.request_miit_permission_allow,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Send the positive button event back to the host activity
                                    mListener.onDialogPositiveClick(
                                            MIITPermissionDialogFragment.this);
                                }
                            })
                    .setNegativeButton(R.string.request_miit_permission_exit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Send the negative button event back to the host activity
                                    mListener.onDialogNegativeClick(
                                            MIITPermissionDialogFragment.this);
                                }
                            });

            // Create the AlertDialog object and return it
            Dialog dialog = builder.create();

            // Set window type to one that will position on top of things
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // Touching outside does not dismiss the dialog. The back key can still cancel it, and
            // that calls neither listener method.
            dialog.setCanceledOnTouchOutside(false);
            rv = dialog;
        }
        // This is null only if inflation returned no view.
        return rv;
    }
}
