/*
 * Holds one calendar event instance for the list, with its times, Julian days, colour and
 * availability values. The constructor builds the intent that the IntentData parent keeps: an
 * ACTION_VIEW on the event's Events content URI, with begin and end time extras so that this exact
 * occurrence is opened. Every field is final except viewHolder, which is left for the adapter to
 * attach.
 */
package com.garrobex.productivityedge.content.calendar;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.productivityedge.content.DataAdapter;
import com.garrobex.productivityedge.content.IntentData;
import com.garrobex.productivityedge.content.Profile;

public class EventData extends IntentData {
    public final int id;
    public final String title;
    public final String location;
    public final long startTime;
    public final long endTime;
    public final boolean allDay;
    public final boolean isRecurring;
    public final int colour;
    /**
     * Stores whatever the constructor gets as its last argument. CalendarLoader passes -1 there
     * when a row has no extended properties.
     */
    public final int hasExtendedProperties;
    public final int availabilityStatus;
    public final int startJulianDay;
    public final int endJulianDay;
    /**
     * Not set by this class, so it stays null until assigned from outside.
     */
    public DataAdapter.EventViewHolder viewHolder;

    public EventData(Profile profile, int id, String title, String location, long startTime,
                     long endTime, boolean allDay, boolean isRecurring, int colour, int startJulianDay,
                     int endJulianDay, int availabilityStatus, int hasExtendedProperties) {
        super(profile, getIntentTemplate(id, startTime, endTime));
        this.id = id;
        this.title = title;
        this.location = location;
        this.allDay = allDay;
        this.isRecurring = isRecurring;
        this.colour = colour;
        this.startTime = startTime;
        this.startJulianDay = startJulianDay;
        this.endTime = endTime;
        this.endJulianDay = endJulianDay;
        this.availabilityStatus = availabilityStatus;
        this.hasExtendedProperties = hasExtendedProperties;
    }

    /**
     * Static because it runs inside the super call, before any field is set. For example, id 42
     * gives Events.CONTENT_URI with /42 appended as the intent data.
     */
    private static Intent getIntentTemplate(int id, long startTime, long endTime) {
        Uri calendarItem = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI,
                String.valueOf(id));
        return new Intent(Intent.ACTION_VIEW).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
                .setData(calendarItem);
    }

    @Override
    public int getDataType() {
        return TYPE_EVENT;
    }

}
