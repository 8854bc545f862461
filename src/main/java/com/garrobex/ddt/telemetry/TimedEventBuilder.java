package com.garrobex.ddt.telemetry;

import android.os.SystemClock;

import com.garrobex.ddt.telemetry.TelemetryConstants.EventType;
import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class extends {@link EventBuilder} and holds various builder methods
 * that focus on facilitating the creation of Timed Telemetry Events.
 *
 */
public abstract class TimedEventBuilder extends EventBuilder {

  private static final String LOG_TAG = "apiDDT";

  /**
   * Name of event attribute corresponding to when the event started.
   */
  public static final String EVENT_START_ATTR = "eventStart";
  /**
   * Name of event attribute corresponding to when the event ended.
   */
  public static final String EVENT_END_ATTR = "eventEnd";

  /**
   * Name of event attribute corresponding to the duration of the event.
   */
  public static final String EVENT_DURATION_ATTR = "eventDuration";

  /**
   * -1 means startTiming() was never called; only the first startTiming() sets this.
   */
  protected long mStartTime = -1;

  protected long mEndTime = -1;

  /**
   * Stays -1 until the second startTiming(); afterwards holds the start of the latest segment.
   */
  protected long mIntermediateStartTime = -1;

  /**
   * Sum in milliseconds of all closed segments.
   */
  protected long mElapsedTime = 0;

  /**
   * Starts true so the first startTiming() is accepted and a stopTiming() before any start is
   * ignored.
   */
  protected boolean mStopped = true;

  /**
   * Instantiates this object.
   * @param eventType type of event
   * @param appInfo representation of client
   */
  protected TimedEventBuilder(EventType eventType, ClientInfo appInfo) {
    super(eventType, appInfo);
  }

  /**
   * Starts timing of this event. Call this before running the code whose time
   * you are trying to measure.
   * <p>Elapsed times in milliseconds are recorded in the event as eventDuration
   * attribute. It uses {@link SystemClock#elapsedRealtime()} under the hood.</p>
   * <p>
   * NOTE: The time between successive calls of startTiming()+stopTiming() would be cumulative.<br>
   * For e.g. If mStartTime=1s when first startTiming() called, and mEndTime=2s when first stopTiming() is called,
   * then if startTiming() is called again at 3s and stopTiming() again at 4s, the eventDuration would be 1000+(4000-3000)=2000ms.
   * </p>
   * @return TimedEventBuilder
   */
  public final TimedEventBuilder startTiming() {
    // Block clients from starting timing if they had already called startTiming(),
    // but had not called stopTiming() after the start.
    if (mStopped) {
      // Later starts go to mIntermediateStartTime, so eventStart always reports the first start.
      if (mStartTime == -1) {
        mStartTime = SystemClock.elapsedRealtime();
      } else {
        mIntermediateStartTime = SystemClock.elapsedRealtime();
      }

      mStopped = false;
    }
    return this;
  }

  /**
   * Stops timing once the code being analyzed is finished running.
   * <p>
   * Elapsed times in milliseconds are recorded in the event as eventDuration
   * attribute. It uses {@link SystemClock#elapsedRealtime()} under the hood.</p>
   *
   * @return TimedEventBuilder
   */
  public final TimedEventBuilder stopTiming() {
    // Block clients from stopping elapsed timing if they had not
    // called startTiming() before.
    // It also blocks multiple calls to stopTiming() for the same
    // startTiming() call.
    if (!mStopped) {
      mEndTime = SystemClock.elapsedRealtime();
      updateElapsedTime();
      mStopped = true;
    }

    return this;
  }

  // Bundle up the start/end/elapsed time before creating the Event
  @Override
  public TimedEventBuilder build() throws EventValidationException {
    // Runs the base build first; the timing attributes are then set on mEvent.
    super.build();

    if (mStartTime != -1) {
      // A segment still running is closed at build time and added to the sum, without marking the
      // timer stopped.
      if (!mStopped) {
        mEndTime = SystemClock.elapsedRealtime();
        updateElapsedTime();
      }

      // Skipped entirely when timing never started, so untimed events carry none of these
      // attributes.
      mEvent.setAttribute(EVENT_START_ATTR, mStartTime);
      mEvent.setAttribute(EVENT_END_ATTR, mEndTime);
      // Duration can be less than eventEnd - eventStart: start 1000, stop 2000, start 3000, stop
      // 4000 gives start 1000, end 4000, duration 2000.
      mEvent.setAttribute(EVENT_DURATION_ATTR, mElapsedTime);
    }

    Logger.d(LOG_TAG, "TimedEventBuilder " + " - Completed build");

    return this;
  }

  // Updates the elapsed time for a single run/tracking of actual 'intended' time.
  // If the stopTiming/startTiming are called multiple times for the same Timed event builder
  // (in a sandwiching manner), then, the total elapsed time is calculated by summation
  // of each of the elapsed time in each of the segments of 'actual' useful work.
  // One such example is:
  //   pebuilder.startTiming()
  //     do something expensive
  //   pebuilder.stopTiming()
  //     do something unrelated
  //   pebuilder.startTiming()
  //     do some more useful expensive work
  //   pebuilder.stopTiming()
  //
  //   pebuilder.build()
  // In this case the elapsed time is calculated as:
  //    elapsedTime_so_far += endTime-intermediateStartTime
  //        where:
  //             endTime & intermediateStartTime are
  //             the times of the second stopTiming() and second startTiming() calls respectively.
  private void updateElapsedTime() {
    // After a restart only the latest segment is added; the first segment was already summed at
    // the first stop.
    if (mIntermediateStartTime != -1) {
      mElapsedTime += (mEndTime - mIntermediateStartTime);
    } else if (mStartTime != -1) {
      mElapsedTime += (mEndTime - mStartTime);
    }
  }

  @Override
  public List<String> getReservedAttributes() {
    List<String> localReservedAttribs = Arrays.asList(new String[]{
        EVENT_START_ATTR.toLowerCase(),
        EVENT_END_ATTR.toLowerCase(),
        EVENT_DURATION_ATTR.toLowerCase()
    });

    List<String> superAttribs = super.getReservedAttributes();
    // Arrays.asList is fixed-size, so both lists are copied into a new ArrayList before merging;
    // names are listed in lower case.
    List<String> allReservedAttribs = new ArrayList<>(localReservedAttribs.size() + superAttribs.size());
    allReservedAttribs.addAll(localReservedAttribs);
    allReservedAttribs.addAll(superAttribs);

    Logger.v(LOG_TAG, "TimedEventBuilder.getReservedAttributes() " + " - # Total Reserved Attributes=" + allReservedAttribs.size());

    return allReservedAttribs;
  }
}
