/*
 * Carries the string resource id of an alert message plus two optional parameter resource ids, and
 * reports itself as an alert item through getDataType.
 */
package com.garrobex.productivityedge.content;

public class AlertData implements Data {
    public final int mAlertTextResourceId;
    /**
     * -1 marks a parameter as unset; the one-argument constructor leaves both parameters at -1.
     */
    public int mAlertTextResourceParamId = -1;
    public int mAlertTextResourceParam2Id = -1;

    public AlertData(int alertTextResourceId) {
        mAlertTextResourceId = alertTextResourceId;
    }

    public AlertData(int alertTextResourceId, int alertTextResourceParamId, int alertTextResourceParam2Id) {
        mAlertTextResourceId = alertTextResourceId;
        mAlertTextResourceParamId = alertTextResourceParamId;
        mAlertTextResourceParam2Id = alertTextResourceParam2Id;
    }

    @Override
    public int getDataType() {
        return TYPE_ALERT;
    }
}
