package com.garrobex.ddt.uapi;

import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.garrobex.ddt.uapi.afw.AfwHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * DDT provides APIs for developers to interact with
 * Diagnostics and Telemetry Toolkits.
 *
 * <p>
 * The APIs provided here facilitate sending Telemetry and Diagnostics Events defined in
 * {@link Event}.
 * </p>
 *
 * <p>
 * Events can only be sent after {@link #init(Context, boolean)} has been invoked to
 * initialize the APIs.
 * </p>
 */
public final class DDT {
  /**
   * Application context.
   */
  private static Context sCtx = null;
  /**
   * Replaced on every init.
   */
  private static DiagnosticsAgent sDiagAgent = null;
  // Map<user,TelemetryAgent>
  private static Map<Integer, TelemetryAgent> sTelemetryAgentMap = new HashMap<>();
  // Can only modify this value when the above map is also updated.
  private static boolean sManagedTelemetryAgent;

  private static final String UNKNOWN_BUILD = "unknown";
  /**
   * Map key for the agent created by init; agents added per user are keyed by
   * UserHandle.hashCode().
   */
  private static final int DEFAULT_USER = Integer.MAX_VALUE;
  private static final String ENG_BUILD = "eng";
  private static final String USER_DEBUG_BUILD = "userdebug";

  private static final String CONSENT_SETTING_ACCESSED =  "bbry_telemetry_consent_accessed";

  // Build type, set from Build.TYPE on init.
  private static String sBuildType = UNKNOWN_BUILD;

  private DDT() {
  }

  /**
   * This variant of init API allows an app to pass the booean into runtime to indicate whether it is managed.
   *
   * @param ctx Application context
   * @return true if at least one Service was bound to and connected with
   */
  public static synchronized boolean init(@NonNull Context ctx, boolean managedTelemetryAgent) {
    boolean success = false;

    if (ctx == null) {
      throw new NullPointerException("Context must not be null");
    }

    sBuildType = Build.TYPE;

    // shutdown() unbinds the diagnostics agent, and unbinds and removes every telemetry agent,
    // including ones added through addUserTelemetryAgent.
    if (sCtx != null) {
      Logger.i("apiDDT", "Re-initializing, cleanup first");
      shutdown();
    }

    sCtx = ctx;

    sManagedTelemetryAgent = managedTelemetryAgent;
    sDiagAgent = new DiagnosticsAgent(sCtx);
    if (managedTelemetryAgent) {
      TelemetryAgent agent = new TelemetryAgent(sCtx);
      agent.init();
      sTelemetryAgentMap.put(DEFAULT_USER, agent);
      // Non-short-circuit | runs both bind calls; true if either bound.
      success = agent.bind() | sDiagAgent.bind();
    } else {
      // No telemetry agent is created here; unmanaged callers must add one with
      // addUserTelemetryAgent.
      success = sDiagAgent.bind();
    }

    return success;
  }

  /**
   * This API exists for backward compatibility, it always returns true.
   *
   * @return true
   */
  public static synchronized boolean isReady() {
    return true;
  }

  /**
   * @param ctx Application context
   * @return true if Diagnostics and Telemetry APIs started successfully
   */
  public static synchronized boolean init(Context ctx) {
    return init(ctx, true);
  }

  protected static boolean isDebugBuild() {
    return USER_DEBUG_BUILD.equalsIgnoreCase(sBuildType) || ENG_BUILD.equalsIgnoreCase(sBuildType);
  }

  /**
   * Add a telemetry agent for unmanged use, if isManaged = true in the agent
   * an exception will be thrown.
   *
   * @param hUser UserHandle object for which telemetry agent is required
   * @param unmanagedTelemetryAgent The unmanaged telemetry agent to use
   */
  public static synchronized void addUserTelemetryAgent(UserHandle hUser, TelemetryAgent unmanagedTelemetryAgent) {
    if (unmanagedTelemetryAgent.isManaged()) {
      throw new IllegalStateException("addUserTelemetryAgent can only add unmanaged agents");
    }

    // A second agent for the same user replaces the first without unbinding it.
    sTelemetryAgentMap.put(hUser.hashCode(), unmanagedTelemetryAgent);
  }

  /**
   * Shuts down Diagnostics and Telemetry Tools.
   */
  public static synchronized void shutdown() {
    Logger.i("apiDDT", "Shutting down apiDDT");

    // Removing through the iterator empties the map without a ConcurrentModificationException.
    for (Iterator<Integer> iter = sTelemetryAgentMap.keySet().iterator(); iter.hasNext(); ) {
      Integer hUser = iter.next();
      sTelemetryAgentMap.get(hUser).unbind();
      iter.remove();
    }

    if (sDiagAgent != null) {
      sDiagAgent.unbind();
    }

    // Only the context is cleared; sDiagAgent and sManagedTelemetryAgent keep their values.
    sCtx = null;
  }

  /*
   * Sends the event for the default user.
   * @param event event to send
   * @return result of sending the event
   */
  public static synchronized DDTError send(Event event) throws RemoteException {
    // With unmanaged init there is no agent under DEFAULT_USER, so only the diagnostics path can
    // apply.
    return sendAsUser(event, DEFAULT_USER);
  }

  public static synchronized DDTError sendAsUser(Event event, UserHandle hUser) throws RemoteException {
    return sendAsUser(event, hUser.hashCode());
  }

  /*
   * Handle a null Event sent to the API
   */
  private static DDTError handleNullEvent() {
    DDTError err = DDTError.EVENT_DATA_ERROR;
    String errLogStr = "Event is null. " + err.getDescription();
    Logger.i("apiDDT", errLogStr);
    return err;
  }

  /*
   * Log various attempts to use invalid agent data
   */
  private static void logErrorMsgIfInvalidAgentData(int usrId) {
    String errLogStr;
    if ((sTelemetryAgentMap == null) || (sTelemetryAgentMap.get(usrId) == null)) {
      errLogStr = "Telemetry " + DDTError.EVENT_HANDLER_ERROR.getDescription() + " userId: " + usrId;
      Logger.e("apiDDT", errLogStr);
    }

    if (sDiagAgent == null) {
      errLogStr = "Diagnostics " + DDTError.EVENT_HANDLER_ERROR.getDescription();
      Logger.e("apiDDT", errLogStr);
    }
  }

  /*
   * Attempt to send a telemetry event
   */
  private static DDTError sendTelemetryEvent(TelemetryAgent telemetryAgent, Event event) {
    DDTError err = DDTError.NO_ERROR;
    // DDTError constants are shared singletons, so setDomain changes the domain every holder of
    // that constant sees.
    err.setDomain(DDTError.DDTErrorDomain.TELEMETRY);

    // Consent is checked only for managed agents; isTelemetryEnabled() throws for unmanaged ones.
    if (sManagedTelemetryAgent && !isTelemetryEnabled()) {
      if (sManagedTelemetryAgent) {
        err = DDTError.TELEMETRY_CONSENT_NOT_GRANTED;
        Logger.d("apiDDT", "Telemetry Event not sent - " + err.getDescription());
        err.setDomain(DDTError.DDTErrorDomain.TELEMETRY);
      }
    } else {
      err = telemetryAgent.sendEvent(event);
      if (err.isError()) {
        String errLogStr = "Failed to send Telemetry Event - " + err.getDescription();
        Logger.e("apiDDT", errLogStr);
        err.setDomain(DDTError.DDTErrorDomain.TELEMETRY);
      }
    }
    return err;
  }

  /*
   * Send a diagnostic event
   */
  private static DDTError sendDiagnosticEvent(Event event) {

    DDTError err;
    try {
      err = sDiagAgent.send(event);
    } catch (Throwable t) {
      Logger.e("apiDDT", "Failed to send dianostics event" + t.toString());
      err = DDTError.SEND_EVENT_ERROR;
    }
    if (err.isError()) {
      String errLogStr = "Failed to send dianostics event" + err.getDescription();
      Logger.e("apiDDT", errLogStr);
      err.setDomain(DDTError.DDTErrorDomain.DIAGNOSTICS);
    } else {
      String errLogStr = "Done send diag event creator id " + event.getCreatorId();
      Logger.i("apiDDT", errLogStr);
    }
    return err;
  }

  /*
   * Sends the event through the telemetry agent of the given user and/or the diagnostics agent.
   * @param event event to send
   * @param usrId key of the telemetry agent to use
   * @return result of sending the event
   */
  private static synchronized DDTError sendAsUser(Event event, int usrId) throws RemoteException {
    DDTError err;
    if (event == null) {
      err = handleNullEvent();
    } else {
      // Logging only; sending still goes ahead with whatever agents exist.
      logErrorMsgIfInvalidAgentData(usrId);
      TelemetryAgent telemetryAgent = (sTelemetryAgentMap == null ? null : sTelemetryAgentMap.get(usrId));

      boolean foundValidEvent = false;
      err = DDTError.NO_ERROR;
      // An event can be both kinds; telemetry goes first, and a telemetry error returns before
      // diagnostics is tried.
      boolean isTelemetryEvent = ((telemetryAgent != null) && event.isTelemetry());
      // If its a telemetry event and we have a telemetry agent then send it
      if (isTelemetryEvent) {
        foundValidEvent = true;
        // An unauthorized agent blocks the diagnostics send too.
        if (!telemetryAgent.isAuthorized()) {
          Logger.e("apiDDT", "Not authorized to send telemetry events");
          err = DDTError.SEND_SECURITY_EXCEPTION_ERROR;
          return err;
        }
        err = sendTelemetryEvent(telemetryAgent, event);
        if (err.isError()) {
          return err;
        }
      }

      boolean isDiagnosticsEvent = ((sDiagAgent != null) && event.isDiagnostics());
      // If its a diagnostic event then send it
      if (isDiagnosticsEvent) {
        foundValidEvent = true;
        err = sendDiagnosticEvent(event);
        if (err.isError()) {
          return err;
        }
      }

      // Reached when no agent matched the event's kind, or the event is neither kind.
      if (!foundValidEvent) {
        err = DDTError.EVENT_DATA_ERROR;
        String errLogStr = "Event was not a valid handled Event: " + err.getDescription();
        Logger.i("apiDDT", errLogStr);
      }
    }
    return err;
  }

  /**
   * Check to see if telemetry is enabled for the application.
   *
   * @return true iff telemetry enabled
   */
  public static synchronized boolean isTelemetryEnabled() {
    boolean canSend = false;

    if (!sManagedTelemetryAgent) {
      throw new IllegalStateException("API only available for managed telemetry agents");
    }

    if (sCtx == null) {
      Logger.i("apiDDT", "init DDT to query status");
    } else {
      TelemetryAgent telemetryAgent = (sTelemetryAgentMap == null ? null : sTelemetryAgentMap.get(DEFAULT_USER));
      if (telemetryAgent == null) {
        Logger.e("apiDDT", "There is no agent for the DEFAULT_USER");
      } else {
        // A failed telemetry service init leaves canSend false.
        if (!telemetryAgent.getTelemetrySvcInitFailed()) {
          // Defaults to 0 when the setting is absent.
          int settingsAccesed = Settings.Secure.getInt(sCtx.getContentResolver(), CONSENT_SETTING_ACCESSED, 0);
          // In a managed profile the app restriction is always required; consent is added only
          // once the setting reads 1.
          if (AfwHelper.isManagedProfile(sCtx)) {
            Logger.d("apiDDT", "Checking if telemetry is enabled for a managed profile");
            if (settingsAccesed == 1) {
              canSend = telemetryAgent.getConsent() && telemetryAgent.getAppRestrictionAllowed();
            } else {
              canSend = telemetryAgent.getAppRestrictionAllowed();
            }
          } else {
            Logger.d("apiDDT", "Checking if telemetry is enabled for an un-managed profile");
            canSend = telemetryAgent.getConsent();
          }
        }
      }
      Logger.d("apiDDT", "Telemetry enabled = " + canSend);
    }

    return canSend;
  }

  /**
   * Check to see if diagnostics is enabled for the application.
   *
   * @return diagnostics status reported by the diagnostics agent
   */
  public static int isDiagnosticsEnabled() {
    // Requires a prior init, since sDiagAgent is null until then.
    return sDiagAgent.isDiagnosticsEnabled();
  }
}
