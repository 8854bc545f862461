package com.garrobex.widget.uihints;

/**
 * Told when a {@link Callout}'s view is dismissed.
 */
public interface OnCalloutDismissListener {
    void onCalloutDismiss();
}
