package com.garrobex.common.analytics;

import android.app.Activity;

/**
 * Defines the preferred methods of providing analytics information.
 */
public interface Tracker {

    /**
     * Notify that the entire activity is starting up.
     */
    void activityStart(Activity activity);

    /**
     * Notify that the entire activity is stopping
     */
    void activityStop(Activity activity);

    /**
     * Sends a hit for a view with the given screen name.
     *
     * @param screenName the screen name to send for tracking.
     */
    void sendView(String screenName);

    /**
     * Sends a hit for an event with the given category, action, the labeled string
     * and value.
     *
     * @param category Category of the event.
     * @param action Action of the event.
     * @param labelString Label string of the event.
     * @param labelId Label integer of the event.
     */
    void sendEvent(String category, String action, String labelString, long labelId);

    /**
     * Sends that a menu item was selected.
     *
     * @param category Category.
     * @param value Menu item integer.
     * @param transitionCode Transition.
     * @param screenCode Screen.
     */
    void sendMenuItemEvent(String category, int value, String transitionCode, long screenCode);

    /**
     * Set a dimension that will be associated with every following hit sent from this tracker.
     *
     * @param index Index of the custom dimension to set.
     * @param dimension Dimension to set.
     */
    void setCustomDimension(int index, String dimension);

    /**
     * Set a metric that will be associated with every following hit sent from this tracker.
     *
     * @param index Index of the custom metric to set.
     * @param value Value of the custom metric to set.
     */
    void setCustomMetric(int index, Long value);

    /**
     * Dispatches any pending tracking hits immediately.
     */
    void debugDispatchNow();
}
