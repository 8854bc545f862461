package com.garrobex.ddt.uapi;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Event class represents a diagnostics or telemetry event.
 * The Event class provides methods for setting/deleting event attributes and
 * classifying the event.
 * <p>
 * Event type id's are determined as follows:
 * <dl>
 * <dt>bit 31</dt><dd>0 - not a diagnostic event, 1 - diagnostic event</dd>
 * <dt>bit 30</dt><dd>0 - not a telemetry event, 1 - telemetry event</dd>
 * </dl>
 */
public final class Event {
	/**
	 * Bit 31, which makes the int negative; any type id with this bit set is below zero.
	 */
	public final static int DIAGNOSTICS_EVENTTYPE_MASK = 0x80000000;


	public final static int TELEMETRY_EVENTTYPE_MASK = 0x40000000;

	private int mEventTypeId = 0;

	private Map<String, Object> mAttrs = null;

	/**
	 * The event constructor.
	 *
	 * @param eventTypeId the event type id, including the type bits.
	 */
	public Event(int eventTypeId)
	{
		mEventTypeId = eventTypeId;
	}

	/**
	 * Leaves the type id at 0, so the event is neither diagnostics nor telemetry and
	 * getEventTypeId returns 0.
	 */
	public Event(Context notUsefull) {}

	/**
	 * Method to check if the type of event is a diagnostic event
	 * @return true if the event is a diagnostic event
	 */
        public boolean isDiagnostics(){
		return ((mEventTypeId & DIAGNOSTICS_EVENTTYPE_MASK) ==
				DIAGNOSTICS_EVENTTYPE_MASK);
	}

	/**
	 * Method to check if the type of event is a telemetry event
	 * @return true if the event is a telemetry event
	 */
	public boolean isTelemetry(){
		return ((mEventTypeId & TELEMETRY_EVENTTYPE_MASK) ==
				TELEMETRY_EVENTTYPE_MASK);
	}

	/**
	 * The event ID is an identifier of the event as integer value, with the
	 * diagnostics and telemetry type bits cleared.
	 *
	 * @return event ID as an integer value
	 */
	public int getEventTypeId()
	{
		int ret = 0;
		
		boolean diagEvt = isDiagnostics();
		boolean telEvt  = isTelemetry();
		
		if(diagEvt && telEvt){
		    // XOR with a bit known to be set clears it, so each branch equals mEventTypeId &
		    // 0x3FFFFFFF, e.g. 0xC0000007 gives 7.
		    ret = mEventTypeId ^ DIAGNOSTICS_EVENTTYPE_MASK ^ TELEMETRY_EVENTTYPE_MASK;
		}
		else if(diagEvt){
		    ret = mEventTypeId ^ DIAGNOSTICS_EVENTTYPE_MASK;
		} 
		else if(telEvt){
		    ret = mEventTypeId ^ TELEMETRY_EVENTTYPE_MASK;
		}else{
		    ret = mEventTypeId;
		}
		return ret;
	}

	/**
	 * Get the creator ID of the event.
	 *
	 * @return  the creator's service principal, null if not defined
	 */
	public String getCreatorId()
	{
		return null;
	}

	/**
	 * Get the event attribute value, if the attribute already exists, and return null
	 * if it does not exist.
	 *
	 * @param attrName the name of the attribute.
	 * @return the value of the attribute, or null if there is no matching attribute.
	 */
	public Object getAttribute(String attrName)
	{
		Object ret = null;
		// setAttribute never stores null, so a null result always means the attribute is absent.
		if(mAttrs != null && attrName != null){
			ret = mAttrs.get(attrName);
		}
		return ret;
	}

	/**
	 * Update the attribute value with the specified name. If the attribute
	 * does not exist, create a new one. Otherwise, overwrite the existing
	 * value.
	 *
	 * @param name the name of the attribute.
	 * @param value the value of the attribute. If null, nothing is changed.
	 */
	public void setAttribute(String name, Object value)
	{
        // A null value is ignored rather than deleting the attribute; deleteAttribute does that.
        // The map is created lazily and keeps insertion order, and overwriting keeps the original
        // position.
        if(name != null && value != null) {
            if(mAttrs == null){
                mAttrs = new LinkedHashMap<String, Object>();
            }
            mAttrs.put(name, value);
        }
    }

	/**
	 * Remove the attribute from this event with the specified name.
	 *
	 * @param attrName the name of the attribute to delete.
	 */
	public void deleteAttribute(String attrName)
	{
		if(attrName != null && mAttrs != null){
			mAttrs.remove(attrName);
		}
	}

    /**
     * Internal function to returns serializable attributes
     * @return map of the attributes
     */

    public Map<String, Object> getSerializableAttrs() {
		if (mAttrs == null) {
			return new LinkedHashMap<String, Object>();
		}
		// Returns the live map, so changes by the caller alter the event; the empty map returned
		// above is not attached.
		return mAttrs;
	}
}
