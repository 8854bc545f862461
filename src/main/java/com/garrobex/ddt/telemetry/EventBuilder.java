package com.garrobex.ddt.telemetry;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.DDTError;
import com.garrobex.ddt.uapi.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class utilized when building the specific event types
 * <p>
 * Client's interact with derived classes such as the SessionStartEventBuilder
 * or CustomEventBuilder to construct the event's desired attributes via the
 * setAttribute() API prior to the build() and sendEvent() APIs.
 * </p>
 * @see CustomEventBuilder
 */
public class EventBuilder {

	private static final String TAG = "apiDDT";

	private String mAppName = null;
	private String mAppVer = null;
	private String mEventId = null;
	private String mFunnel = null;
	private Integer mFunnelStep = null;
    private Boolean mFunnelExited = null;
	/**
	 * Set only when build() passes every check. sendEventAsUser() refuses to send until then.
	 */
	private boolean mBuilt = false;
	
	/*
	 * This Event object holds and manages the attributes of the event and is used to send it
	 */
    protected TelemetryEvent mEvent;
	
	/**
	 * Constructor for an event builder object
	 *
	 * @param eventType The type of event this builder is creating
	 * @param clientInfo Client information such as application name and version
	 */
	protected EventBuilder(TelemetryConstants.EventType eventType, ClientInfo clientInfo) {
		// The name and version are held here and written to the event only during build(). A null
		// or empty value fails validation there.
		mAppName = clientInfo.getApplicationName();
		mAppVer = clientInfo.getApplicationVersion();
		// eventid holds the type name, for example "onCustomEvent", not the numeric id.
		mEventId = eventType.getEventTypeName();//entry point, so add eventID
		mEvent = new TelemetryEvent(eventType, clientInfo);
	}

	/**
	 * This method allows the caller to set the name of the funnel.
	 * <p>
	 * An event can optionally go in a funnel.  If it does, it should be  
	 * set as defined in the event attributes of the API specification 
	 * to ensure that queries and reports across the funnel will 
	 * be consistent.  
	 * <li>The funnelName must be set, or the funnel value will not be 
	 * set on the event and it will not be part of a funnel.</li>
	 * <li>The funnel name must not be empty or and exception 
	 * will be thrown on build()</li>
	 * </p>
	 * @param funnelName The name the event should be part of
	 *
	 * @return {@code EventBuilder} instance
	 */
	public EventBuilder setFunnel(String funnelName) {
		// Not checked here; build() rejects an empty name with -6. A null name means the event is
		// in no funnel.
		mFunnel = funnelName;
		return this;
	}

	/**
	 * This method allows the caller to set the step number of
	 * an event in a funnel
	 * <p>
	 * When creating events in a funnel, the funnel step of the event 
	 * can be specified to be able to answer questions like the 
	 * failure rate between events, etc.
	 * The funnel step must be set with the funnel name or 
	 * an exception is thrown on build().
	 * </p>
	 * @param funnelStep The step number of the event in the funnel  
	 *
	 * @return {@code EventBuilder} instance
	 */
	public EventBuilder setFunnelStep(int funnelStep) {
		// Boxed so that null can mean "not set". build() rejects a step without a funnel name with
		// -6.
		mFunnelStep = funnelStep;
		return this;
	}
	
    /**
     * This method allows the caller to set the exited status of
     * an event inside a funnel
     * <p>
     * When creating events in a funnel, the funnel exited status can be
     * specified to give context for an event. It is valid for clients to
     * create a SessionStart and SessionEnd event within a funnel 
     * and then have SessionEnd have funnelExited with a boolean value.
     * The funnel name and funnel step must be set for the funnel exited
     * or an execption is thrown on build.
     * </p>
     * @param funnelCompletedSuccessfully The exited status of an event in the funnel 
     * @return {@code EventBuilder} instance
     */
	public EventBuilder setFunnelExited(boolean funnelCompletedSuccessfully) {
	    // Requires both a funnel name and a step, otherwise build() fails with -6.
	    mFunnelExited = funnelCompletedSuccessfully;
	    return this;
	}
	
	/**
	 * Add an attribute with the specified key and value to the
	 * event either a session starter or custom event
	 * <p>
	 * The attributes belonging to the event can be added as simple key
	 * value pairs, where the key is the desired attribute name, and
	 * the value is also specified.
	 * <p>
	 * <p>
	 * We do not allow clients to set reserved fields, and doing so
	 * will trigger a fail and exception on build().
	 * <p>
	 *
	 * @param key    The key or name of the attribute
	 * @param value  The value of the attribute
	 *
	 *
	 * @see EventBuilder
	 *
	 * @return {@code EventBuilder} instance for aggregating
	 * useful information about the event with a call to {@link EventBuilder#build() }
	 * should be called to actually build the event before submitting it via the call
	 * to {@link EventBuilder#sendEvent()} method.
	 */
	public EventBuilder setAttribute(String key, Object value) {
		// A null value leaves any earlier value for this key in place. Reserved keys are accepted
		// here and only rejected by build().
		if (null != value)
			//don't add the entry if value is null, to avoid lazy clients putting in empty attribs etc...
			mEvent.setAttribute(key, value);
		return this;
	}
	
	/**
	* Add multiple attributes to the event in one call
	* <p>
	* The attributes belonging to the event can be added as simple key
	* value pairs, where the key is the desired attribute name, and
	* the value is also specified.
	* <p>
	* <p>
	* We do not allow clients to set reserved fields, and doing so
	* will trigger a fail on the build().
	* <p>
	*
	* @param userProperties The map of attributes to add to the event
	*        
	*
	* @see EventBuilder
	*
	* @return {@code EventBuilder} instance 
	*/
	public EventBuilder setAttributes(final Map<String, Object> userProperties) {
		// A null or empty map changes nothing, and entries with null values are skipped one by
		// one.
		if (null != userProperties && !userProperties.isEmpty()) {			
			for (String key : userProperties.keySet()) {
				Object value = userProperties.get(key);
                if (null != value)
                    //don't add the entry if value is null, to avoid lazy clients putting in empty attribs etc...
				    mEvent.setAttribute(key, value);
			}
		}
	    return this;
	}

	/*
	 * Sends the event
	 * returns true on success
	 */
    public final boolean sendEvent() throws RemoteException {
        // Returns false both when the event was never built and when the send reports an error.
        return !this.sendEventAsUser(null).isError();
    }

    public DDTError sendEventAsUser(UserHandle targetUser) throws RemoteException {
        // Returns INVALID without sending until build() has succeeded. A null user goes through
        // send() rather than sendAsUser().
        return (mBuilt == false) ? DDTError.INVALID : (targetUser == null) ? mEvent.send() : mEvent.sendAsUser(targetUser);
    }

	/**
	 * Return the serialized event object in human-readable format.
	 * <p>
	 * This might include a trailing newline.
	 *
	 * @return {@code String} serialized object
	 */
	@Override
	public String toString() {
		return mEvent.toString();
	}

	/**
	 * Return a previously set user property
	 *
	 * @param userProperty
	 *
	 * @return {@code Object} value of the attribute
	 */
	public Object getAttribute(String userProperty) {
		return mEvent.getAttribute(userProperty);
	}
	
    /*
     * private helper to validate ad set attribs
     * ensures that attribs do not match reserved attrib key words and so on
     */
    private void validateClientSetAttributes() throws EventValidationException {
        // Collected through the override, so each subclass adds its own reserved keys to the base
        // seven.
        List<String> reservedAttributeNames = this.getReservedAttributes();

        //take a pass through the set attributes and compare them against the reserved ones
        Map<String, Object> eventClientAttribs = mEvent.getSerializableAttrs();
        if (null != eventClientAttribs) {
            for (Map.Entry<String, Object> entry : eventClientAttribs.entrySet()) {

                String key = entry.getKey();

                //cast to Object, and then (per Object.toString JavaDoc) use String.valueOf to get the string which handles null.
                String value = String.valueOf(eventClientAttribs.get(key));
                // Keys are lower-cased before lookup, so "AppName" is rejected with -8 just like
                // "appname".
                if (reservedAttributeNames.contains(key.toLowerCase())) {
                    Logger.e(TAG, "Event is invalid: A reserved attribute was set on the event. This is not allowed.");
                    throw new EventValidationException(EventValidationException.ERR_RESERVED_ATTRIBUTE);
                }
                // Only text that starts with "{" and ends with "}" is parsed, as a JSON object:
                // "{a}" fails with -5, while "{}" passes. String.valueOf turned a null value into
                // "null", so the value is never null here.
                if (isJSONString(value) && value != null) {
                    // if the value is JSON, make sure it is valid JSON
                    try {
                        new JSONObject(value);
                    } catch (JSONException e) {
                        Logger.e(TAG, "value " + value + " is not valid JSON");
                        throw new EventValidationException(EventValidationException.ERR_INVALID_ARGS);
                    }
                }
            }
        }
    }
    
    /**
     * True only for a non-null string wrapped in braces. Bracketed text such as "[1]" is not
     * parsed.
     */
    private boolean isJSONString (String input) {
        if(input != null && input.startsWith("{") && input.endsWith("}")) {
            return true;
        }
        return false;
    }
    
    /**
     * This method returns a complete list of all reserved attributes
     * that are restricted for the EventBuilder and any of it's children.
     * 
     * Any client set restricted attributes will cause an exception on build()
     *
     * @return List<String> of all reserved attributes (local and inherited)
    */    
    public List<String> getReservedAttributes() {

         // These seven keys are reserved for every event type and are stored lower-case to match the
         // lower-cased client keys. The list is fixed-size, so subclasses copy it before adding to
         // it.
         List<String> reservedAttributes = Arrays.asList(    TelemetryConstants.APPNAME.toLowerCase(), 
                                    						TelemetryConstants.APPVER.toLowerCase(), 
                                    						TelemetryConstants.EVENT_ID.toLowerCase(), 
                                    						TelemetryConstants.EVENT_TIME.toLowerCase(),
                                    						TelemetryConstants.FUNNEL.toLowerCase(),
                                    						TelemetryConstants.FUNNEL_STEP.toLowerCase(),
                                    						TelemetryConstants.FUNNEL_EXITED.toLowerCase());

         Logger.v(TAG, "EventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" + reservedAttributes.size());
         return reservedAttributes;
    }
	
	/**
	 * Order matters here. Client keys are checked before the builder writes appname, appversion,
	 * eventid and the funnel keys, which are all on the reserved list. Subclasses call this first
	 * and add their own attributes afterwards.
	 */
	public EventBuilder build() throws EventValidationException {

        validateClientSetAttributes();
        setLocalReservedAttributesOnEvent();
		
		//sanity check the application name on the event
		String appName = (String)mEvent.getAttribute(TelemetryConstants.APPNAME);
		// setAttribute() skips null values, so a null name from ClientInfo arrives here as a
		// missing attribute and fails with -2.
		if (appName == null || appName.isEmpty()) {
			Logger.e(TAG, "Event is invalid: Null or empty application name in event");
			throw new EventValidationException(EventValidationException.ERR_INVALID_APPNAME);
		}
		
        //sanity check the application version on the event
		String appVersion = (String)mEvent.getAttribute(TelemetryConstants.APPVER);
        if (appVersion == null || appVersion.isEmpty()) {
    		Logger.e(TAG, "Event is invalid: Null or empty application version in event");
            throw new EventValidationException(EventValidationException.ERR_INVALID_APPVER);
        }
        
		// Read back from the event; a funnel step stored from an int comes back as Integer.
		Boolean funnelExited = (Boolean)mEvent.getAttribute(TelemetryConstants.FUNNEL_EXITED);
		Integer funnelStep = (Integer)mEvent.getAttribute(TelemetryConstants.FUNNEL_STEP);
        String funnel      = (String)mEvent.getAttribute(TelemetryConstants.FUNNEL);
        // Funnel rules, all failing with -6: the name may not be empty, a step needs a name, and
        // exited needs both a name and a step.
        if (funnel != null && funnel.isEmpty() ) {
            Logger.e(TAG, "Event is invalid: The funnel name is empty in event");
            throw new EventValidationException(EventValidationException.ERR_INVALID_FUNNELNAME);
        }

        if (funnelStep != null && funnel == null) {
            Logger.e(TAG, "Event is invalid: The funnel step was set, but funnel name is not set or is empty in event");
            throw new EventValidationException(EventValidationException.ERR_INVALID_FUNNELNAME);
        }
        if (funnelExited != null && (funnel == null || funnelStep == null)) {
            Logger.e(TAG, "Event is invalid: Funnel exited is set but funnel name or step is not");
            throw new EventValidationException(EventValidationException.ERR_INVALID_FUNNELNAME);
        }      
        // Reached only when every check has passed.
        mBuilt = true;
        return this;
	}
	
	
	/*
	 * This private method gathers up and sets all the reserved attributes that this event has 
	 * on the event.
	 */
	private void setLocalReservedAttributesOnEvent() {

		 // Always written. Null values are dropped by setAttribute() and then caught by the checks
		 // in build().
		 setAttribute(TelemetryConstants.APPNAME, mAppName);
		 setAttribute(TelemetryConstants.APPVER, mAppVer);
		 setAttribute(TelemetryConstants.EVENT_ID, mEventId);
		 
		 //set these as required.
		 if (null != mFunnel)
	        	setAttribute(TelemetryConstants.FUNNEL, mFunnel);
		 if (null != mFunnelStep)
	        	setAttribute(TelemetryConstants.FUNNEL_STEP, mFunnelStep);
		 if (null != mFunnelExited)
         	setAttribute(TelemetryConstants.FUNNEL_EXITED, mFunnelExited);

		 Logger.d(TAG, "EventBuilder - Completed setReservedAttributesOnEvent");

    }
}
