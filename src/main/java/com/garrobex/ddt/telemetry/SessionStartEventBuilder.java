package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SessionStartEventBuilder extends EventBuilder  {
    
    /**
     * Null until setTimeout() is called. build() adds the timeout attribute only when a value is
     * set.
     */
    private Long  mTimeout     = null;
    private static final String LOG_TAG    = "apiDDT"; 
    
    /**
     * Constructor for a SessionStartEventBuilder object
     * 
     * @param clientInfo Client information such as application name and version
     * 
     * @see EventBuilder
     */
    public SessionStartEventBuilder(ClientInfo clientInfo) {
        super(TelemetryConstants.EventType.SESSION_START, clientInfo);
    }
        
    /**
     * Set the timeout value for the session to have in the funnel
     * <p>
     * this timeout value indicates how long the session can go 
     * without an event before it is considered finished. This 
     * timeout does not put anything in a funnel.
     * </p>
     *
     * @param timeout The timeout value, which should be long enough for
     *                the application to timeout  
     *
     * @return {@code SessionStartEventBuilder} instance for aggregating
     * useful information about the funnels with a call to
     * {@link SessionStartEventBuilder#build() } which should be called
     * to actually build the event before submitting it via the call to
     * {@link SessionStartEventBuilder#sendEvent()} method.
     */
    public SessionStartEventBuilder setTimeout(long timeout) {
        // Not checked here; build() rejects a negative value with -7.
        mTimeout = timeout;
        return this;
    }

    /**
     * Build the event.
     * <p>
     * Once this call has returned, the caller can then send the event with a call to <code>sendEvent()</code>.
     * </p>
     * 
     * @return {@code SessionStartEventBuilder} instance
     */
    @Override
    public SessionStartEventBuilder build() throws EventValidationException {
        // The base checks run first, so the timeout written below is not seen by the reserved-key
        // check.
        super.build();
        
        // Negative values fail with -7, and zero is accepted.
        if (mTimeout != null && (mTimeout < 0l || mTimeout > Long.MAX_VALUE)) {
            Logger.e(LOG_TAG, "Event is invalid: A timeout was set, but the value is negative or over max " +
                    "allowed in event");
            throw new EventValidationException(EventValidationException.ERR_INVALID_TIMEOUT);
        }
        if (mTimeout != null) {
        	// Written straight to the event; mTimeout is known to be non-null at this point.
        	mEvent.setAttribute(TelemetryConstants.TIMEOUT, mTimeout);
        }

        Logger.d(LOG_TAG, "SessionStartEventBuilder  - Completed build");
        
        return this;
    }

    /**
     * This method will return a list of all reserved attributes
     * that are restricted for the SessionStartEventBuilder.
     * 
     * Any client set restricted attributes will cause an exception on build()
     * Restricted attributes should be defined in lower case
     * <p>
     * "timeout"
     * <p>
     * 
     * @return List<String> of all reserved attributes (local and inherited)
     */    
    @Override
    public List<String> getReservedAttributes() {

         // "timeout" plus the seven base keys gives eight entries.
         List<String> localReservedAttribs = Arrays.asList(TelemetryConstants.TIMEOUT.toLowerCase());
         List<String> superAttribs = super.getReservedAttributes();
         List<String> allReservedAttribs = new ArrayList<>(localReservedAttribs.size() + superAttribs.size());
         allReservedAttribs.addAll(localReservedAttribs);
         allReservedAttribs.addAll(superAttribs);

         Logger.v(LOG_TAG, "SessionStartEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allReservedAttribs.size());
         return allReservedAttribs;
    }    
}
