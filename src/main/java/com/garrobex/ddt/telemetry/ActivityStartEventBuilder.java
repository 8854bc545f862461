package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an ACTIVITY_START event that can carry the activity name. The base constructor sets the
 * event id to "onActivityStart".
 */
public class ActivityStartEventBuilder extends EventBuilder {

    private static final String		LOG_TAG					= "apiDDT";
    private        String			mActivityName			= null;

    /**
     * Constructor for an ActivityStartEventBuilder object
     * 
     * @param clientInfo    The client's info such as application name and version
     * @param activityName  The name of the activity, if needed to set as an attribute on the event
     * 
     * @see EventBuilder
     * 
     */
    public ActivityStartEventBuilder(ClientInfo clientInfo, String activityName) {
        super(TelemetryConstants.EventType.ACTIVITY_START, clientInfo);
        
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
    public ActivityStartEventBuilder build() throws EventValidationException {
        // The base build validates client keys first, so the activityName added afterwards is not
        // counted as a client-set reserved key.
        super.build();

        // A null activity name means the attribute is simply omitted.
        if (mActivityName != null) {
            setAttribute(TelemetryConstants.ACTIVITY_NAME, mActivityName);
        }

        Logger.d(LOG_TAG, "ActivityStartEventBuilder  - Completed build");
        
        return this;
    }
    
    /**
     * This method will return a list of all reserved attributes
     * that are restricted for the ActivityStartEventBuilder.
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

         // "activityName" becomes "activityname" here because client keys are compared
         // lower-cased. Together with the seven base keys there are eight entries.
         List<String> localReservedAttribs = Arrays.asList(TelemetryConstants.ACTIVITY_NAME.toLowerCase());
         List<String> superAttribs = super.getReservedAttributes();
         List<String> allReservedAttribs = new ArrayList<>(localReservedAttribs.size() + superAttribs.size());
         allReservedAttribs.addAll(localReservedAttribs);
         allReservedAttribs.addAll(superAttribs);

         Logger.v(LOG_TAG, "ActivityStartEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allReservedAttribs.size());
         return allReservedAttribs;
    }

}
