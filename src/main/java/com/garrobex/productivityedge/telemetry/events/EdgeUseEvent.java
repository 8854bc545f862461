/*
 * Reports the start and stop of a use session, tying each event to the service's session handler.
 * A start is sent only when no session is active, and a stop only when one is. fireStart must
 * therefore run before fireStop for a stop to be reported, and the stop event carries the session
 * length as its value.
 */
package com.garrobex.productivityedge.telemetry.events;

import android.os.Bundle;

import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.SessionHandler;

public class EdgeUseEvent extends ReportableEvent {
    private static final String CATEGORY = "activity";
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";

    public final Integer value;

    public static void fireStart(EdgeService service) {
        SessionHandler sessionHandler = service.getSessionHandler();
        if (sessionHandler != null) {
            if (!sessionHandler.isSessionActive()) {
                sessionHandler.startNewSession();
                // The start event is stamped with the session handler's start time rather than a
                // fresh clock reading, and it carries no value.
                report(service, new EdgeUseEvent(sessionHandler.getSessionStartTime(), ACTION_START, null));
            }
        }
    }

    public static void fireStop(EdgeService service) {
        SessionHandler sessionHandler = service.getSessionHandler();
        if (sessionHandler != null) {
            if (sessionHandler.isSessionActive()) {
                Long time = System.currentTimeMillis();
                // Elapsed milliseconds since the session began; for example, a start at 10000 and
                // a stop at 70000 give 60000.
                Long currentSessionDuration = time - sessionHandler.getSessionStartTime();
                report(service, new EdgeUseEvent(time, ACTION_STOP, currentSessionDuration.intValue()));
                // The session is closed only after the stop is reported, so getSessionStartTime
                // above still returns this session's start.
                sessionHandler.stopSession();
            }
        }
    }

    private EdgeUseEvent(Long timestamp, String action, Integer value) {
        super(CATEGORY, action, timestamp);
        this.value = value;
    }

    @Override
    protected Bundle prepareBundle() {
        Bundle bundle = new Bundle();
        // Start events have a null value, so their payload holds only the timestamp that toBundle
        // adds.
        if (value != null) {
            bundle.putInt(KEY_VALUE, value);
        }
        return bundle;
    }
}
