package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an ACTIVITY_PAUSE event that can carry the activity name. The base constructor sets the
 * event id to "onActivityPause".
 */
public class ActivityPauseEventBuilder extends EventBuilder {

    private static final String		LOG_TAG					= "apiDDT";
    private        String			mActivityName			= null;

    /**
     * Constructor for an ActivityPauseEventBuilder object
     * 
     * @param clientInfo    The client's info such as application name and version
     * @param activityName  The name of the activity, if needed to set as an attribute on the event
     * 
     * @see EventBuilder
     * 
     */
    public ActivityPauseEventBuilder(ClientInfo clientInfo, String activityName) {
        super(TelemetryConstants.EventType.ACTIVITY_PAUSE, clientInfo);
        
        mActivityName = activityName;
    }
    
    /**
     * Build the event
     * <p>
     * Once this call has returned, the caller can then send the event with a call to <code>sendEvent()</code>.
     * </p>
     * 
     * @throws EventValidationException
     */
    @Override
    public ActivityPauseEventBuilder build() throws EventValidationException {
        // The base checks run before the activity name is added below, so only an activityName set
        // by the client is rejected as reserved.
        super.build();

        // When the name is null, no activityName attribute is written.
        if (mActivityName != null) {
            setAttribute(TelemetryConstants.ACTIVITY_NAME, mActivityName);
        }
        
        Logger.d(LOG_TAG, "ActivityPauseEventBuilder  - Completed build");
        
        return this;
    }

    /**
     * This method will return a list of all reserved attributes
     * that are restricted for the ActivityPauseEventBuilder.
     * 
     * Any client set restricted attributes will cause an exception on build()
     * Restricted attributes should be defined in lower case
     * <p>
     * activityName
     * <p>
     * 
     * @return List<String> of all reserved attributes (local and inherited)
     */    
    @Override
    public List<String> getReservedAttributes() {

         // Stored lower-case, "activityname", to match the lower-cased client keys. Added to the
         // seven base keys, this gives eight reserved entries.
         List<String> localReservedAttribs = Arrays.asList(TelemetryConstants.ACTIVITY_NAME.toLowerCase());
         List<String> superAttribs = super.getReservedAttributes();
         List<String> allReservedAttribs = new ArrayList<>(localReservedAttribs.size() + superAttribs.size());
         allReservedAttribs.addAll(localReservedAttribs);
         allReservedAttribs.addAll(superAttribs);

         Logger.v(LOG_TAG, "ActivityPauseEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allReservedAttribs.size());
         return allReservedAttribs;
    }

}
