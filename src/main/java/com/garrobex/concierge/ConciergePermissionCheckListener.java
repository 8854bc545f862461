package com.garrobex.concierge;

/**
 * Callback for async permission checks
 */
public interface ConciergePermissionCheckListener {
    /**
     * Receives the outcome of an asynchronous permission check.
     */
    void onResult(ConciergePermissionCheckResult result);
}
