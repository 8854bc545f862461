/*
 * Builds a non-cancellable alert for the permission flow and forwards every user action to the
 * hosting activity. newInstance stores the dialog type in an arguments bundle. The setters add the
 * message, button labels and optional extras to the same bundle. onCreateDialog reads them all
 * back to build the alert, so the settings live with the fragment's arguments rather than in
 * fields. Button presses, the learn-more button and cancellation are relayed through the host's
 * listener, which onAttach captures and onDetach clears.
 */
package com.garrobex.runtimepermissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.concierge.R;

/**
 * Class to specify the runtime permission rationale to the user
 */
public class PermissionDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Used by callers as the fragment tag, for instance to find and remove an existing copy before
     * showing a new one.
     */
    public static final String TAG = "permission_dialog";

    /**
     * The type of Permission Dialog being displayed.
     */
    @Keep
    public enum Type {
        Rationale,
        SkullAndCrossbones,
        ProtectionOverride,
    }

    /**
     * Set only between onAttach and onDetach. Every use checks for null, so events that arrive
     * after detach are dropped.
     */
    private PermissionDialogListener mListener;

    public static PermissionDialog newInstance(Type type) {
        PermissionDialog dialog = new PermissionDialog();

        Bundle args = new Bundle();
        args.putSerializable("type", type);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Every setter writes into the bundle created by newInstance. They therefore need an instance
     * built there and must be called before the dialog is created.
     */
    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setPositiveButtonStringId(int id) {
        getArguments().putInt("positiveButtonStringId", id);
    }

    public void setNegativeButtonStringId(int id) {
        getArguments().putInt("negativeButtonStringId", id);
    }

    @SuppressWarnings("SameParameterValue")
    public void setShowLearnMore(boolean showLearnMore) {
        getArguments().putBoolean("showLearnMore", showLearnMore);
    }

    public void setInlineRationale(String message) {
        getArguments().putString("inlineRationale", message);
    }

    public Type getDialogType() {
        return (Type) getArguments().getSerializable("type");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing message becomes an empty string, which fails the check below. The text is
        // treated as HTML.
        Spanned message = Html.fromHtml(getArguments().getString("message", ""));
        int positiveButtonStringId = getArguments().getInt("positiveButtonStringId");
        int negativeButtonStringId = getArguments().getInt("negativeButtonStringId");

        if (TextUtils.isEmpty(message)) {
            throw new IllegalStateException("message cannot be empty for permission dialog");
        } else if (positiveButtonStringId == 0 && negativeButtonStringId == 0) {
            throw new IllegalStateException("button resource IDs cannot both be 0 for permission dialog: "
                + "mPositiveButtonStringId == " + String.valueOf(positiveButtonStringId)
                + ", mNegativeButtonStringId == " + String.valueOf(negativeButtonStringId));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setMessage(message);

        if (positiveButtonStringId != 0) {
            builder.setPositiveButton(positiveButtonStringId, this);
        }
        if (negativeButtonStringId != 0) {
            builder.setNegativeButton(negativeButtonStringId, this);
        }

        AlertDialog permissionDialog = builder.create();

        String inlineRationale = getArguments().getString("inlineRationale");
        // The learn-more layout takes precedence over the inline rationale: when both are set, the
        // inline text is not shown.
        if (getArguments().getBoolean("showLearnMore")) {
            LayoutInflater layoutInflater = LayoutInflater.from(permissionDialog.getContext());
            View layout = layoutInflater.inflate(R.layout.apiconcierge_permission_dialog_learn_more, null);
            Button learnMoreButton = (Button) layout.findViewById(R.id.permission_dialog_learn_more_button);
            learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onPermissionDialogLearnMore();
                    }
                }
            });
            permissionDialog.setView(layout);
        } else if (!TextUtils.isEmpty(inlineRationale)) {
            LayoutInflater layoutInflater = LayoutInflater.from(permissionDialog.getContext());
            View layout = layoutInflater.inflate(R.layout.apiconcierge_permission_dialog_inline_rationale, null);
            TextView rationaleTextView = (TextView) layout.findViewById(R.id.permission_dialog_inline_rationale_text);
            rationaleTextView.setText(inlineRationale);
            permissionDialog.setView(layout);
        }

        // Disallow cancel on trackball or screen touch
        setCancelable(false);

        return permissionDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // With cancelling by touch or back key disabled, this is reached when code calls cancel()
        // on the dialog, as BbciSkullAndCrossbonesActivity does after each click.
        if (mListener != null) {
            mListener.onPermissionDialogCancel(dialog);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement the listener. A host that does not fails here, at attach
            // time, with a message that names the interface.
            mListener = (PermissionDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("hosting activity must implement PermissionDialogListener interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Positive and negative buttons both arrive here. The listener receives the which code and
     * this fragment, so it can call getDialogType to tell dialogs apart.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            mListener.onPermissionDialogClick(dialog, which, this);
        }
    }

    /**
     * Implemented by the activity that hosts the dialog, which receives the learn-more press,
     * button clicks and cancellation through it.
     */
    public interface PermissionDialogListener {
        void onPermissionDialogLearnMore();

        void onPermissionDialogClick(DialogInterface dialog, int which, PermissionDialog permissionDialog);
        void onPermissionDialogCancel(DialogInterface dialog);
    }
}
