package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an ACTIVITY_END event that can carry the activity name. The base constructor sets the
 * event id to "onActivityEnd".
 */
public class ActivityEndEventBuilder extends EventBuilder {

    private static final String 		LOG_TAG 					= "apiDDT";
    private        String 				mActivityName 			    = null;
    
    /**
     * Constructor for an ActivityEndEventBuilder object
     * 
     * @param clientInfo    The client's info such as application name and version
     * @param activityName  The name of the activity, if needed to set as an attribute on the event
     * 
     * @see EventBuilder
     * 
     */
    public ActivityEndEventBuilder(ClientInfo clientInfo, String activityName) {
        super(TelemetryConstants.EventType.ACTIVITY_END, clientInfo);
        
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
    public ActivityEndEventBuilder build() throws EventValidationException {
        // Base validation runs first, so the activity name written below does not trip the
        // reserved-key check. That check rejects a client-set activityName.
        super.build();

        // A null name leaves the attribute off the event entirely.
        if (mActivityName != null) {
            setAttribute(TelemetryConstants.ACTIVITY_NAME, mActivityName);
        }

        Logger.d(LOG_TAG, "ActivityEndEventBuilder  - Completed build");
        
        return this;
    }
   
    /**
     * This method will return a list of all reserved attributes
     * that are restricted for the ActivityEndEventBuilder.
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

         // Client keys are lower-cased before lookup, so this entry is "activityname" and also
         // blocks "ActivityName". With the seven base keys the list has eight entries.
         List<String> localReservedAttribs = Arrays.asList(TelemetryConstants.ACTIVITY_NAME.toLowerCase());
         List<String> superAttribs = super.getReservedAttributes();
         List<String> allReservedAttribs = new ArrayList<>(localReservedAttribs.size() + superAttribs.size());
         allReservedAttribs.addAll(localReservedAttribs);
         allReservedAttribs.addAll(superAttribs);

         Logger.v(LOG_TAG, "ActivityEndEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allReservedAttribs.size());
         return allReservedAttribs;
    }
  
}
