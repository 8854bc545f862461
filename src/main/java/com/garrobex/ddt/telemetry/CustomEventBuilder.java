package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Custom event whose optional name is stored under eventDesc. The event id is "onCustomEvent".
 */
public class CustomEventBuilder extends TimedEventBuilder {

    private static final String LOG_TAG = "apiDDT";
    private String mEventDescription = null;

    /**
     * Constructor for a customEventBuilder object.
     * 
     * @param clientInfo Client information such as application name and version
     * @param eventName  The name of the event, if needed to set as an attribute on the event
     * 
     * @see TimedEventBuilder
     */
    public CustomEventBuilder(ClientInfo clientInfo, String eventName) {
        super(TelemetryConstants.EventType.CUSTOM, clientInfo);
        
        mEventDescription = eventName;
    }
    
    /**
     * Build the event.
     * <p>
     * Once this call has returned, the caller can then send the event with a call to <code>sendEvent()</code>.
     * </p>
     */    
    @Override
    public CustomEventBuilder build() throws EventValidationException {
    	// The base build validates before eventDesc is written below, so only a client-set
    	// eventDesc is rejected as reserved.
    	super.build();
        
        // A null name leaves eventDesc off the event.
        if (mEventDescription != null){
	        setAttribute(TelemetryConstants.EVENT_DESCRIPTION, mEventDescription);
        }

    	Logger.d(LOG_TAG, "CustomEventBuilder  - Completed build");
    
    	return this;
    }    
    
    /**
     * This method will return a list of all reserved attributes
     * that are restricted for the customEventBuilder.
     * 
     * Any client set restricted attributes will cause an exception on build()
     * Restricted attributes should be defined in lower case
     * <p>
     * "eventDesc"
     * <p>
     * 
     * @return List<String> of all reserved attributes (local and inherited)
     */    
    @Override
    public List<String> getReservedAttributes() {

         // Client keys are lower-cased before lookup, so this entry is "eventdesc" and matches
         // "EventDesc" and "eventDesc" alike.
         List<String> localReservedAttribs = Arrays.asList(TelemetryConstants.EVENT_DESCRIPTION.toLowerCase());
         List<String> superAttribs = super.getReservedAttributes();
         List<String> allReservedAttribs = new ArrayList<>(localReservedAttribs.size() + superAttribs.size());
         allReservedAttribs.addAll(localReservedAttribs);
         allReservedAttribs.addAll(superAttribs);

         Logger.v(LOG_TAG, "CustomEventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + allReservedAttribs.size());
         return allReservedAttribs;
    }
    
}
