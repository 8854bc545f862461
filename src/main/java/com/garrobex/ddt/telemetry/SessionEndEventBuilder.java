package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.List;

/**
 * Session end event with no attributes of its own. It relies only on the base reserved keys and
 * checks.
 */
public class SessionEndEventBuilder extends EventBuilder {

    private static final String LOG_TAG = "apiDDT";
    
    /**
     * Constructor for a SessionEndEventBuilder object
     * 
     * @param clientInfo Client information such as application name and version
     * 
     * @see EventBuilder
     * @see SessionStartEventBuilder
     */
    public SessionEndEventBuilder(ClientInfo clientInfo) {
        super(TelemetryConstants.EventType.SESSION_END, clientInfo);
    }
    
    /**
     * Build the event.
     * <p>
     * Once this call has returned, the caller can then send the event with a call to <code>sendEvent()</code>.
     * </p>
     *
     * @return {@code SessionEndEventBuilder} instance
     */
    @Override
    public SessionEndEventBuilder build() throws EventValidationException {
        // A funnel name, step and exited flag set on this builder are all checked by the base
        // build.
        super.build();

        Logger.d(LOG_TAG, "SessionEndEventBuilder  - Completed build");
        
        return this;
    }
    
    /**
     * This method will return a list of all reserved attributes
     * that are restricted for the SessionEndEventBuilder.
     * 
     * Any client set restricted attributes will cause an exception on build()
     * Restricted attributes should be defined in lower case
     * <p>
     *
     * @return List<String> of all reserved attributes (local and inherited)
     */    
    @Override
    public List<String> getReservedAttributes() {

         // This is the base list, which is fixed-size. An override that adds keys must copy it
         // first, as the other builders do.
         List<String> superAttribs = super.getReservedAttributes();

         Logger.v(LOG_TAG, "SessionEndEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + superAttribs.size());
         return superAttribs;
    }    
}
