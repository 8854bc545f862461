/*
 * Reports that the handle was turned off automatically, as an "auto"/"disable" event carrying a
 * reason string and, optionally, how long the device had been inactive.
 */
package com.garrobex.productivityedge.telemetry.events;

import android.os.Bundle;

import com.garrobex.productivityedge.service.EdgeService;

public class AutoDisableEvent extends ReportableEvent {
    private static final String CATEGORY = "auto";
    private static final String ACTION = "disable";

    private static final String KEY_REASON = "reason";
    private static final String KEY_INACTIVITY_TIME = "inactivity_time";

    public static final String REASON_LOW_MEMORY_DEVICE_UNINITIALIZED = "low_memory_device_uninitialized";
    public static final String REASON_LOW_MEMORY_DEVICE_INACTIVITY = "low_memory_device_inactivity";

    public final String reason;
    public final long inactivityTimeMillis;

    /**
     * Reports with an inactivity time of zero, which prepareBundle treats as absent, so only the
     * reason is sent.
     */
    public static void fire(EdgeService service, String reason) {
        service.getPreferences();
        report(service, new AutoDisableEvent(System.currentTimeMillis(), reason, 0L));
    }

    /**
     * Callers pass the inactivity in milliseconds; any value above zero is added to the payload.
     */
    public static void fire(EdgeService service, String reason, long inactivityTimeMillis) {
        report(service, new AutoDisableEvent(System.currentTimeMillis(), reason, inactivityTimeMillis));
    }

    private AutoDisableEvent(Long timestamp, String reason, long inactivityTimeMillis) {
        super(CATEGORY, ACTION, timestamp);
        this.reason = reason;
        this.inactivityTimeMillis = inactivityTimeMillis;
    }

    @Override
    protected Bundle prepareBundle() {
        Bundle bundle = new Bundle();
        // A positive time such as 3600000 yields both reason and inactivity_time, while zero or a
        // negative value yields the reason alone; both branches write the reason.
        if (inactivityTimeMillis > 0) {
            bundle.putString(KEY_REASON, reason);
            bundle.putLong(KEY_INACTIVITY_TIME, inactivityTimeMillis);
        } else {
            bundle.putString(KEY_REASON, reason);
        }
        return bundle;
    }
}
