/*
 * Orders events for display by mixing all-day events with timed ones, using the current local
 * Julian day. Two all-day events compare by start day, and two timed events compare by start time.
 * For a mixed pair, an all-day event that starts today or earlier goes ahead of the timed event;
 * otherwise the pair is ordered by start day.
 */
package com.garrobex.productivityedge.content.calendar;

import com.garrobex.productivityedge.Utilities;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

class EventDataComparator implements Comparator<EventData> {

    public EventDataComparator() {
    }

    @Override
    public int compare(EventData lhs, EventData rhs) {
        // Any branch that leaves this value unchanged puts lhs first.
        int returnValue = -1;
        Calendar currentTime = Calendar.getInstance(TimeZone.getDefault());
        int currentJulianDayRelativeToTimeZone = Utilities.getJulianDayBasedOnTimeZone(currentTime);
        if (lhs.allDay && rhs.allDay) {
            returnValue = lhs.startJulianDay - rhs.startJulianDay;
        } else if (lhs.allDay) {
            // Example: an all-day event on day 102 against a timed one on day 101 gives 1. With
            // both on day 101, or with the all-day event starting today, the result stays -1.
            if (lhs.startJulianDay > currentJulianDayRelativeToTimeZone
                    && lhs.startJulianDay != rhs.startJulianDay) {
                returnValue = lhs.startJulianDay - rhs.startJulianDay;
            }
        } else if (rhs.allDay) {
            // Mirror of the branch above. A result of 1 puts the all-day rhs first when it starts
            // today or earlier, or on the same day as lhs.
            returnValue = rhs.startJulianDay <= currentJulianDayRelativeToTimeZone ? 1 :
                    lhs.startJulianDay == rhs.startJulianDay ? 1 :
                            lhs.startJulianDay - rhs.startJulianDay;
        } else if (lhs.startTime == rhs.startTime) {
            returnValue = 0;
        } else if (lhs.startTime >= rhs.startTime) {
            returnValue = 1;
        }

        return returnValue;
    }

}
