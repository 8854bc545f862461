/*
 * Pairs a permission-check callback with a flag telling whether a failure dialog should be shown;
 * both are set at construction and only read afterwards.
 */
package com.garrobex.concierge;

/**
 * Holds a ConciergePermissionCheckListener together with whether a failure dialog should be shown.
 */
class ConciergePermissionCheckListenerHolder {
    private ConciergePermissionCheckListener mListener;
    private boolean mShowFailureDialog;

    public ConciergePermissionCheckListenerHolder(
            ConciergePermissionCheckListener listener,
            boolean showFailureDialog) {
        mListener = listener;
        mShowFailureDialog = showFailureDialog;
    }

    public ConciergePermissionCheckListener getListener() {
        return mListener;
    }

    public boolean getShowFailureDialog() {
        return mShowFailureDialog;
    }
}
