package com.garrobex.concierge;

/**
 * Generic license results
 */
public enum ConciergeLicenseResult {

    /**
     * Init state
     */
    INIT(0),

    /**
     * Trial license
     */
    TRIAL(1),

    /**
     * Paid license
     */
    PAID(2),

    /**
     * Not paid
     */
    NOT_PAID(3);

    /**
     * Parcels carry the constant name, not this numeric code.
     */
    private int mResult;

    ConciergeLicenseResult(int result) {
        mResult = result;
    }
}
