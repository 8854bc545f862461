/*
 * Reports how long a tab was in use within a session as a "tab"/"use" event. fire stamps the event
 * with the current time and takes the tab name, session start and duration from the caller.
 * prepareBundle writes them under property "duration", with the duration stored under the generic
 * value key.
 */
package com.garrobex.productivityedge.telemetry.events;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.garrobex.productivityedge.service.EdgeService;

public class SessionalTabUseEvent extends ReportableEvent {
    private static final String CATEGORY = "tab";
    private static final String ACTION = "use";
    private static final String PROPERTY_DURATION = "duration";
    public static final String KEY_TAB = "tabName";
    public static final String KEY_SESSION_START = "sessionStart";
    public final String tabName;
    public final Long sessionStartTime;
    public final Integer duration;

    public static void fire(@NonNull EdgeService service, @NonNull String tabName, @NonNull Long sessionStartTime, @NonNull Integer duration) {
        report(service, new SessionalTabUseEvent(System.currentTimeMillis(), tabName, sessionStartTime, duration));
    }

    private SessionalTabUseEvent(@NonNull Long timestamp, @NonNull String tabName, @NonNull Long sessionStartTime, @NonNull Integer duration) {
        super(CATEGORY, ACTION, timestamp);
        this.tabName = tabName;
        this.sessionStartTime = sessionStartTime;
        this.duration = duration;
    }

    @Override
    protected Bundle prepareBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_PROPERTY, PROPERTY_DURATION);
        // duration and sessionStartTime are unboxed here, so they must be non-null, as the
        // annotations require.
        bundle.putInt(KEY_VALUE, duration);
        bundle.putString(KEY_TAB, tabName);
        bundle.putLong(KEY_SESSION_START, sessionStartTime);
        return bundle;
    }
}
