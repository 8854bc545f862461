/*
 * Base type for telemetry events. Each subclass fixes a category and action, supplies its own
 * payload in prepareBundle, and is sent through report, which hands it to the service's event
 * reporter. toBundle wraps prepareBundle and adds the timestamp so that subclasses need not.
 */
package com.garrobex.productivityedge.telemetry.events;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.EventReporter;

public abstract class ReportableEvent {
    private static final String LOG_TAG = ReportableEvent.class.getSimpleName();

    /**
     * Shared payload keys; subclasses use KEY_PROPERTY and KEY_VALUE, and toBundle uses
     * KEY_TIMESTAMP.
     */
    public static final String KEY_LABEL = "label";
    public static final String KEY_PROPERTY = "property";
    public static final String KEY_VALUE = "value";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_TIMESTAMP = "timestamp";

    public final String category;
    public final String action;
    public final Long timestamp;

    protected ReportableEvent(@NonNull String category, @NonNull String action, Long timestamp) {
        this.category = category;
        this.action = action;
        this.timestamp = timestamp;
    }

    /**
     * Final, so every event's payload passes through the same step: a null from prepareBundle is
     * logged and returned as null, and otherwise the timestamp is added when it is set.
     */
    public final Bundle toBundle() {
        Bundle returnValue = prepareBundle();
        if (returnValue == null) {
            Log.e(LOG_TAG, "Subclass could not prepare payload");
        } else {
            // subclasses do not add the timestamp; it is added here
            returnValue.remove(null);
            if (timestamp != null) {
                returnValue.putLong(KEY_TIMESTAMP, timestamp);
            }
        }
        return returnValue;
    }

    /**
     * If the service has no event reporter, the event is dropped without any log.
     */
    public static void report(EdgeService service, ReportableEvent event) {
        EventReporter eventReporter = service.getEventReporter();
        if (eventReporter != null) {
            eventReporter.report(event);
        }
    }

    protected abstract Bundle prepareBundle();
}
