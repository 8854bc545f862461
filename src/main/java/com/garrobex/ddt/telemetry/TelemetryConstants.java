package com.garrobex.ddt.telemetry;

import com.garrobex.ddt.uapi.Event;

/**
 * Holds the event types and attribute key names; the class cannot be instantiated.
 */
public final class TelemetryConstants {

	// Event Type ID
	public enum EventType {

		/**
		 * Valid event types defined by the telemetry APIs and their
		 * mapping to actual EventType values used in the public Event API
		 */
		CUSTOM(1, "onCustomEvent"),
		/**
		 * Each name must match a case in fromEventTypeString(), or that string maps back to
		 * INVALID.
		 */
		APPLICATION_START(2, "onApplicationStart"),
		APPLICATION_END(3, "onApplicationEnd"),
		APPLICATION_FOREGROUND(4, "onApplicationForeground"),
		APPLICATION_BACKGROUND(5, "onApplicationBackground"),
		APPLICATION_ERROR(6, "onApplicationError"),
		APPLICATION_INSTALLED(7, "onApplicationInstalled"),
		APPLICATION_UNINSTALLED(8, "onApplicationUninstalled"),
		APPLICATION_CHANGED(9, "onApplicationChanged"),
		STRUCTURED(10, "onStructuredEvent"),
		ACTIVITY_START(11, "onActivityStart"),
		ACTIVITY_END(12, "onActivityEnd"),
		ACTIVITY_PAUSE(13, "onActivityPause"),
		SESSION_START(14, "sessionStartEvent"),
		SESSION_END(15, "sessionEndEvent"),
		/**
		 * OR-ing bit 30 into Integer.MAX_VALUE changes nothing, so this id stays 0x7FFFFFFF.
		 */
		INVALID(Integer.MAX_VALUE, "invalid");

		private String mEventTypeName;
		private Event mDDTEvent;

		/**
		 * Private constructor that maps the telemetry event type to
		 * the event type defined in the public DDT APIs
		 *
		 * @param eventTypeId
		 * @param eventTypeName
		 */
		private EventType(int eventTypeId, String eventTypeName) {
			// For example, CUSTOM with id 1 becomes 0x40000001, and STRUCTURED with id 10 becomes
			// 0x4000000A.
			mEventTypeName = eventTypeName;
			// telemetry events are flagged with bit 30
			mDDTEvent = new Event(Event.TELEMETRY_EVENTTYPE_MASK | eventTypeId);
		}

		/**
		 * returns the local Event type ID
		 *
		 * @return {@code int} type ID
		 */
		public int getEventTypeId() {
			return mDDTEvent.getEventTypeId();
		}

		/**
		 * returns the local Event type Name
		 *
		 * @return {@code String} type Name
		 */
		public String getEventTypeName() {
			return mEventTypeName;
		}

		/**
		 * maps DDT Event Type (i.e. onCustomEvent) to local type
		 *
		 * @param eventType A string to match against the enum
		 * @return the EventType enum
		 */
		public static EventType fromEventTypeString(String eventType) {
			// Switching on a null string throws NullPointerException. Unknown names return
			// INVALID.
			switch (eventType) {
				case "onCustomEvent":
					return CUSTOM;
				case "onApplicationStart":
					return APPLICATION_START;
				case "onApplicationEnd" :
					return APPLICATION_END;
				case "onApplicationForeground":
					return APPLICATION_FOREGROUND;
				case "onApplicationBackground":
					return APPLICATION_BACKGROUND;
				case "onApplicationError":
					return APPLICATION_ERROR;
				case "onApplicationInstalled":
					return APPLICATION_INSTALLED;
				case "onApplicationUninstalled":
					return APPLICATION_UNINSTALLED;
				case "onApplicationChanged":
					return APPLICATION_CHANGED;
				case "onStructuredEvent":
					return STRUCTURED;
				case "onActivityStart":
					return ACTIVITY_START;
				case "onActivityEnd":
					return ACTIVITY_END;
				case "onActivityPause":
					return ACTIVITY_PAUSE;
				case "sessionStartEvent":
					return SESSION_START;
				case "sessionEndEvent":
					return SESSION_END;
				default: return INVALID;
			}
		}
	};

	private TelemetryConstants() {
		// Throwing also blocks creation through reflection, not only from outside the class.
		throw new AssertionError("Cannot instantiate TelemetryConstants");
	}

	static public final String EVENT_DATA			    = "event_data";
	/**
	 * Reserved key names are compared lower-cased against client keys in EventBuilder's
	 * reserved-key check.
	 */
	static public final String EVENT_ID					  	= "eventid";

	// Event Constants
	static public final String EVENT_TIME 					= "time";
	static public final String EVENT_DESCRIPTION 	= "eventDesc";
	static public final String APPNAME 						= "appname";
	static public final String APPVER 						  = "appversion";
	static public final String ACTIVITY_NAME 	    = "activityName";
	static public final String FUNNEL 							= "funnel";
	static public final String FUNNEL_STEP 		    = "funnelstep";
	static public final String FUNNEL_EXITED 		  = "funnelExited";
	static public final String TIMEOUT 					  = "timeout";
}
