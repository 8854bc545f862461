package com.garrobex.widget.fab.toolbar;

/**
 * Listener to the FloatingToolbar's expanded state changes.
 */
public interface OnExpandedChangedListener {
    /**
     * Called only when the state actually changes, right after the expand or collapse animation
     * has started.
     */
    void onExpandedChanged(boolean isExpandedState);
}
