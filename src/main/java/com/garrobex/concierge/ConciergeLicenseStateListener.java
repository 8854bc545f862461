package com.garrobex.concierge;

/**
 * Interface that clients can implement to be notified that a license value has changed.
 */
public interface ConciergeLicenseStateListener {

    /**
     * Callback that will be called when the license state has changed.
     *
     * @param packageName name of the package that this license value is for
     */
    public void onLicenseStateChanged(String packageName);

}
