package com.garrobex.ddt.telemetry.exceptions;

/**
 * An exception thrown by builders when events being built are not valid.
 *
 */
public class EventValidationException extends Exception {
  /*
   * IDs for known error types in this exception.
   */

  /** Unknown error.  */
  public static final int ERR_UNKNOWN = -1;

  /** Invalid application name. */
  public static final int ERR_INVALID_APPNAME = -2;

  /** Invalid application version. */
  public static final int ERR_INVALID_APPVER = -3;

  /** Invalid event time. */
  public static final int ERR_INVALID_EVENTTIME = -4;

  /** Invalid arguments provided to a builder.  */
  public static final int ERR_INVALID_ARGS = -5;

  /** Invalid name provided for a funnel.  */
  public static final int ERR_INVALID_FUNNELNAME = -6;

  /** Invalid time out is used in events. */
  public static final int ERR_INVALID_TIMEOUT = -7;

  /** A reserved attribute is used as event attribute. */
  public static final int ERR_RESERVED_ATTRIBUTE = -8;

  /**
   * Any int given to a constructor is kept as is; it need not be one of the ERR_ constants.
   */
  private int mErrCode;

  public EventValidationException() {
    // Message becomes "error code is -1".
    this(ERR_UNKNOWN);
  }

  /**
   * Instantiates exception with given error code.
   * @param errCode
   */
  public EventValidationException(int errCode) {
    // The code appears in the message, e.g. "error code is -5".
    super("error code is " + errCode);
    mErrCode = errCode;
  }

  /**
   * Instantiates exception with given error code and error message.
   * @param errCode
   * @param detailMessage
   */
  public EventValidationException(int errCode, String detailMessage) {
    // With an explicit message the code is not in the text; read it through getErrorCode().
    super(detailMessage);
    mErrCode = errCode;
  }

  public int getErrorCode() {
    return mErrCode;
  }
}
