package com.garrobex.ddt.uapi;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Utility class that provides functions to build standard diagnostics events.
 * <p>
 * Functions create and returns the diagnostics event. Details can be refer at
 * {@link Event#getEventTypeId} and {@link Event#setAttribute}.
 */

public class DiagnosticsEventBuilder {

    private static final String LOG_TAG = "apiDDT";

    private DiagnosticsEventBuilder() {
    }

    /**
     * Creates Diagnostics event for an event type in the range 0..16383.
     *
     * @param eventType standard EID type
     * @return diagnostics event, null in case of error
     */
    public static Event createEventHeader(int eventType) {
        Event event = null;

        do {
            // The 14-bit range keeps the id clear of bits 30 and 31, so OR-ing in the mask only
            // adds the diagnostics bit, e.g. 5 becomes 0x80000005. Out-of-range types return null.
            if (eventType >= 0  && eventType <= 16383) {

                event = new Event(Event.DIAGNOSTICS_EVENTTYPE_MASK | eventType);
            }
        }while(false);

        return event;
    }

    /**
     * Creates Diagnostics event. Function will accept user specific data and include it in
     * the creation of the event.
     *
     * @param eventType - standard EID type
     * @param udCmd - diagnostic command.
     * @param details - diagnostic details.
     * @return Diagnostic event or null in case of error
     */
    public static Event createEventHeaderWithPayload(int eventType, String udCmd, List<Integer> details) {

        Event event = createEventHeader(eventType);

        if(event != null) {
            // An invalid command is dropped silently and the event is still returned; null or
            // empty details are dropped the same way.
            if(isValidCommand(udCmd)) {
                event.setAttribute("cmds", udCmd);
            }

            if(details != null && !details.isEmpty()) {
                event.setAttribute("details", details);
            }
        }

        return event;
    }

    /**
     * Creates Diagnostics event that attaches a command to an existing event.
     *
     * @param eventType standard EID type
     * @param udCmd diagnostic command.
     * @param euid euid of the original event.
     * @return Diagnostic event or null in case of error
     */
    public static Event createEventAttachment(int eventType, long euid, String udCmd) {

        Event event = null;

        // Both checks come first, so an invalid command or an euid of 0 or below yields null
        // without building an event.
        if(isValidCommand(udCmd) &&  (euid > 0)) {

            event = createEventHeader(eventType);

            if (event != null) {
                // Autoboxed to Long, which is the type DiagnosticsAgent.send casts back to long.
                event.setAttribute("euid", euid);
                event.setAttribute("cmds", udCmd);
            }
        }

        return event;
    }

    private static boolean isValidCommand(String udCmd){
        boolean isValid = false;

        if (udCmd != null && !udCmd.isEmpty()) {
            try {
                // The command must parse as a JSON array with at least one element; "[]", an
                // object or other text is rejected.
                JSONArray j = new JSONArray(udCmd);
                if(j.length() == 0){
                    Logger.e(LOG_TAG,"Empty json array");
                }else{
                    isValid = true;
                }
            } catch (JSONException e) {
                Logger.e(LOG_TAG,e.getMessage());
            }
        }
        return isValid;
    }
}
