package com.garrobex.productivityedge.service;

/**
 * This interface is implemented to listen for a change in the time.
 *
 */
public interface TimeListener {

    /**
     * Called when the time has changed.
     */
    void timeChanged();
}
