package com.garrobex.ddt.uapi;

import java.util.EnumSet;

/**
 * Errors that can arise when trying to send events with DDT Helpers.
 */
public enum DDTError {
  /**
   * Event was queued.
   */
  EVENT_QUEUED(2, "Event Queued"),

  /**
   * No Error.
   */
  NO_ERROR(0, "No error"),

  /**
   * Error occurred attempting to send an event to the Service.
   */
  SEND_EVENT_ERROR(-1, "An error occurred attempting to send an event to the Service"),

  /**
   * Error occurred at the time of binding to the Service.
   */
  BIND_TO_SERVICE_ERROR(-2, "Failed to bind to the Service"),

  /**
   * Error occurred when a RemoteException was thrown while sending Events
   * through DDT Helpers.
   */
  SEND_REMOTE_EXCEPTION_ERROR(-3, "Remote Exception occurred during sending event"),

  /**
   * Error occurred when DDT Helpers receive invalid Event data
   */
  EVENT_DATA_ERROR(-4, "Invalid Event data"),

  /**
   * Error occurred because the event handler was not instantiated
   */
  EVENT_HANDLER_ERROR(-5, "Event Handler not instantiated"),

  /**
   * Error to indicate SecurityException occurred during sending event
   */
  SEND_SECURITY_EXCEPTION_ERROR(-6, "Security Exception occurred during sending event"),

  /**
   * Error to indicate that telemetry has not been enabled.
   */
  TELEMETRY_CONSENT_NOT_GRANTED(-7, "Telemetry consent has not been granted"),

  /**
   * Error code that is not known.
   */
  INVALID(-8, "Invalid error");

  /*
   * Used to store the above error/success constants
   */
  private int mCode;
  /**
   * Starts with every domain, so of() is true for any domain until setDomain narrows it.
   */
  private EnumSet mDomain;
  private String mDescription;

  DDTError(int code, String desc) {
    mCode = code;
    mDomain = EnumSet.allOf(DDTErrorDomain.class);
    mDescription = desc;
  }

  /**
   * @return int representing an error code
   */
  public int getErrCode() {
    return mCode;
  }

  /**
   * Determines if this is an error or success code.
   *
   * @return true iff this is an error
   */
  public boolean isError() {
    // Only negative codes are errors; EVENT_QUEUED (2) and NO_ERROR (0) count as success.
    return mCode < 0;
  }

  /**
   * @return String description of this error or code
   */
  public String getDescription() {
    return mDescription;
  }

  /**
   * Returns true if the DDTError matches the given domain
   *
   * @param domain {@link DDTErrorDomain}
   * @return true if the DDTError matches the given domain else false
   */
  public boolean of(DDTErrorDomain domain) {
    return mDomain.contains(domain);
  }

  void setDescription(String desc) {
    // A null description is ignored, keeping the previous one.
    if (desc != null) {
      mDescription = desc;
    }
  }

  void setDomain(DDTErrorDomain domain) {
    // Replaces the set with a single domain; since the constant is shared, the last call wins for
    // all holders.
    mDomain = EnumSet.noneOf(DDTErrorDomain.class);
    mDomain.add(domain);
  }

  public static String getDescriptionForErrId(int errId) {
    String description;

    // Codes mirror the constructor arguments; any other id, including -8, falls to INVALID.
    switch (errId) {
      case 0:
        description = NO_ERROR.getDescription();
        break;

      case 2:
        description = EVENT_QUEUED.getDescription();
        break;

      case -1:
        description = SEND_EVENT_ERROR.getDescription();
        break;

      case -2:
        description = BIND_TO_SERVICE_ERROR.getDescription();
        break;

      case -3:
        description = SEND_REMOTE_EXCEPTION_ERROR.getDescription();
        break;

      case -4:
        description = EVENT_DATA_ERROR.getDescription();
        break;

      case -5:
        description = EVENT_HANDLER_ERROR.getDescription();
        break;

      case -6:
        description = SEND_SECURITY_EXCEPTION_ERROR.getDescription();
        break;

      case -7:
        description = TELEMETRY_CONSENT_NOT_GRANTED.getDescription();
        break;

      default:
        description = INVALID.getDescription();
        break;
    }

    return description;
  }

  public enum DDTErrorDomain {
    DIAGNOSTICS,
    TELEMETRY
  }
}
