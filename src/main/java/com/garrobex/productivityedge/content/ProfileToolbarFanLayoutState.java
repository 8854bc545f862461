package com.garrobex.productivityedge.content;

/**
 * The different states the Fan layout of the profile toolbar can be in.
 */
public enum ProfileToolbarFanLayoutState {
    /**
     * OPENING and CLOSING are transient. onOpenProgressChanged turns them into OPENED or CLOSED.
     */
    OPENING,
    CLOSING,
    OPENED,
    CLOSED
}
