package com.garrobex.profile;

/**
 * Told when cross-profile communication changes; registered with
 * {@link ProfileManager#registerProfileCommunicationObserver}.
 */
public interface ProfileCommunicationObserver {
    /**
     * Called on the main thread.
     *
     * @param changeType 1 when communication became enabled, 2 when disabled
     * @param clientArgs the object given at registration
     */
    void onCommunicationChange(int changeType, Object clientArgs);
}
