package com.garrobex.productivityedge.service;

/**
 * Convenience interface for {@link EdgeServiceConnection} messages back to the calling
 * classes.
 *
 */
public interface EdgeServiceConnectionListener {

    /**
     * Called when the {@link EdgeService} has successfully
     *          started.
     * @param edgeService that successfully started.
     */
    void onContentServiceConnected(EdgeService edgeService);

    /**
     * Called when the {@link EdgeService} has successfully
     *          stopped.
     */
    void onContentServiceDisconnected();
}
