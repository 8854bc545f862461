package com.garrobex.ddt.telemetry;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.ddt.telemetry.TelemetryConstants.EventType;
import com.garrobex.ddt.uapi.DDT;
import com.garrobex.ddt.uapi.DDTError;
import com.garrobex.ddt.uapi.Event;
import com.garrobex.ddt.uapi.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class for creating events for Telemetry.
 */
public class TelemetryEvent {
  // Log tag
  protected static final String TAG = "apiDDT";

  // Event being sent to DDT
  protected Event mDdtEvent;
  protected EventType mEventType;

  // The time the event was sent using DDT.send
  protected long mTimeSent;

  /**
   * Creates new TelemetryEvent with given event type and client information.
   *
   * @param eventType
   *    {@link EventType} - type of the requested event.
   * @param appInfo
   *    {@link ClientInfo} info about the app requesting this type of event.
   */
  protected TelemetryEvent(EventType eventType, ClientInfo appInfo) {
    // Telemetry group flag combined with the event type id
    mDdtEvent = new Event(eventType.getEventTypeId() | Event.TELEMETRY_EVENTTYPE_MASK);
    mEventType = eventType;
    mTimeSent = 0;
  }

  /**
   * @param key
   *    Attribute name
   * @param value
   *    Attribute value
   */
  public void setAttribute(String key, Object value) {
    mDdtEvent.setAttribute(key, value);
  }

  /**
   * Gets an attribute value by attribute key.
   * @param attrKey
   * @return attribute value
   */
  public Object getAttribute(String attrKey) {
    return mDdtEvent.getAttribute(attrKey);
  }

  /**
   * @return Event type
   */
  public EventType getEventType() {
    return mEventType;
  }

  /**
   * Timestamps the Event, then sends the Event using Diagnostic and Telemetry Tools.
   * @return DDTError - indicates if there were any errors sending this Event
   * @throws RemoteException
   */
  protected DDTError send() throws RemoteException {
    return sendAsUser(null);
  }

  /**
   * Timestamps the Event, then sends the Event using Diagnostic and Telemetry Tools,
   * for the given user if one is provided.
   * @return DDTError - indicates if there were any errors sending this Event
   * @throws RemoteException
   */
  protected DDTError sendAsUser(UserHandle user) throws RemoteException {
    try {
      // The "time" attribute is stamped before dispatch, so it travels with the event and is
      // overwritten on every resend, even one that later fails.
      timestampEvent();

      DDTError result = null;

      if (user == null) {
        result = DDT.send(mDdtEvent);
      } else {
        result = DDT.sendAsUser(mDdtEvent, user);
      }

      // mTimeSent is set only after the send call returns, so it marks completion; after a
      // RemoteException it keeps its previous value (0 if never sent).
      mTimeSent = System.currentTimeMillis();

      return result;
    } catch (RemoteException e) {
      Logger.e(TAG, "Could not send Telemetry Event", e);
      // Rethrown after logging so callers still see the failure.
      throw e;
    }
  }

  @Override
  public String toString() {
    JSONObject obj = new JSONObject();
    String result = "";

    // Values that JSON cannot encode are logged and skipped; the remaining keys are still
    // rendered.
    Map<String, Object> attrs = mDdtEvent.getSerializableAttrs();
    for (String key : attrs.keySet()) {
      try {
        obj.put(key, attrs.get(key));
      } catch (JSONException e) {
        Logger.i(TAG, "Could not JSON encode key=" + key + ", value=" + attrs.get(key));
      }
    }

    try {
      // Indented by 4 spaces; if encoding fails the result stays an empty string.
      result = obj.toString(4);
    } catch (JSONException e) {
      Logger.e(TAG, "Could not encode Event", e);
    }

    return result;
  }

  /**
   * This creates an instance of Telemetry event using a JSON string.
   *
   * @param jsonString String already obtained by serialization of TelemetryEvent
   * @return {@link TelemetryEvent} event as an object
   */
  public static TelemetryEvent fromString(String jsonString) {
    // Placeholder returned if any of "appname", "appversion" or "eventid" is missing; a later
    // failure returns the partly filled event instead.
    TelemetryEvent event = new TelemetryEvent(EventType.INVALID, new ClientInfo("invalid", "invalid"));

    try {
      JSONObject obj = new JSONObject(jsonString);
      String appName = obj.getString("appname");
      String appVersion = obj.getString("appversion");
      String eventId = obj.getString("eventid");

      ClientInfo clientInfo = new ClientInfo(appName, appVersion);
      event = new TelemetryEvent(EventType.fromEventTypeString(eventId), clientInfo);

      // Push all the attributes into this event
      while (obj.keys().hasNext()) {
        // Each pass takes a fresh iterator and removes the key, so the loop ends once obj is
        // empty; the three keys read above are copied as attributes too.
        String key = obj.keys().next();
        event.setAttribute(key, obj.remove(key));
      }
    } catch (JSONException e) {
      Logger.i(TAG, "Could not decode TelemetryEvent");
    }
    return event;
  }

  private void timestampEvent() {
    // Wall-clock epoch milliseconds, stored as a String.
    mDdtEvent.setAttribute("time", String.valueOf(System.currentTimeMillis()));
  }

  /**
   * Gets attribute as simple type objects that can be serialized easily.
   *
   * @return Map containing key as {@link String} and value as {@link Object} which are serializable data types
   */
  public Map<String, Object> getSerializableAttrs() {
    return mDdtEvent.getSerializableAttrs();
  }
}
