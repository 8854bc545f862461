/*
 * Base class for capture tasks: each instance registers itself in LogTaskRegistry under its schema
 * when constructed. Callers use call(args, fileName, info), which clears the previous result,
 * stores the inputs in fields and then runs call(). A subclass's run reads schema, args and
 * userDefinedFileName and publishes its output through setResult. In synchronous mode run executes
 * on the caller's thread. In async mode it runs on a new thread, and the caller gets whatever
 * result holds at that moment.
 */
package com.garrobex.ddt.logs;

import java.util.concurrent.Callable;

/**
 * Base class for all capturers
 *
 */
public abstract class Capturer<ResultType> implements Callable<ResultType>, Runnable {
  private static final String LOG_TAG = Capturer.class.getName();

  private static final boolean CLASS_LOGGING = true;
  private static final boolean LOG_VERBOSE = false & CLASS_LOGGING; // could output sensitive information
  private static final boolean LOG_DEBUG = true & CLASS_LOGGING;

  
  public String name = this.getClass().getCanonicalName();
  public String schema;

  protected String args;
  protected Object additionalInfo;
  
  protected ResultType result = null;
  public boolean async = false;
  public String userDefinedFileName = null;

  public Capturer(String schema) {
    this.schema = schema;
    register();
  }

  public void register() {
    // The unchecked cast lets one registry hold capturers of every result type.
    LogTaskRegistry.register(schema, (Capturer<Object>) this);
  }

  protected void reset() {
    result = null;
  }

  protected void setArgs(String args) {
    this.args = args;
  }

  protected void setAdditionalInfo(Object info) {
    this.additionalInfo = info;
  }

  protected void setResult(ResultType result) {
    this.result = result;
  }

  public ResultType getResult() {
    return result;
  }

  /**
   * reset comes before the new inputs are stored, so a result left from an earlier call is never
   * returned for this one.
   */
  public synchronized ResultType call(String args, String outputFileName, Object info) throws Exception {
    this.reset();
    this.userDefinedFileName = outputFileName;
    this.setArgs(args);
    this.setAdditionalInfo(info);
    return call();
  }

  @Override
  public synchronized ResultType call() throws Exception {
    ResultType output;
    // The caller does not wait for the new thread; yield only gives it a chance to run. The
    // returned value is whatever run has set by then, often null since result was just cleared.
    if (async) {
      this.result = null;
      Thread mThread = new Thread(this);
      mThread.start();
      Thread.yield();

      if (mThread.isAlive()) {
        output = result;
      } else {
        output = (result == null) ? result : result;
      }
    } else {
      // Synchronous path: run completes first, so output is the final result.
      this.run();
      output = this.result;
    }
    return output;
  }

  @Override
  public abstract void run();

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(super.toString());
    result.append("[")
        .append("name=").append(name)
        .append(", ")
        .append("schema=").append(schema)
        .append(", ")
        .append("args=").append(args)
        .append(", ")
        .append("async=").append(async)
        .append(", ")
        .append("userDefinedFileName=").append(userDefinedFileName)
        .append(", ")
        .append("additionalInfo=").append((additionalInfo == null) ? "null" : additionalInfo.getClass().getName())
        .append("]");
    return result.toString();
  }

  /**
   * Returns true if the current args start with any given prefix; for example args
   * "bugreport/a.zip" with {"bug"} gives true, and an empty array gives false. Requires args to
   * have been set.
   */
  public boolean isArgumentAllowed(String[] args) {
    boolean matches = false;
    for (String a : args) {
      if (this.args.startsWith(a)) {
        matches = true;
        break;
      }
    }
    return matches;
  }

}
