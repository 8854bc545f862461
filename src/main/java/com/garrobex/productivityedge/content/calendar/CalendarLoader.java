/*
 * Loads the visible calendar event instances for the current local day and the next day for one
 * profile, and turns them into EventData items in a background step. background() builds an
 * Instances-by-day URI spanning those two Julian days. It queries that URI through the default
 * client from the shared provider map, using the profile-specific form of the URI, and walks the
 * rows in ascending start order. Instances whose end time has already passed are dropped. When the
 * query gives no cursor, the inherited mReload flag is set and an empty list is returned.
 */
package com.garrobex.productivityedge.content.calendar;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataLoader;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.SettableAdapter;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class CalendarLoader extends DataLoader {
    /**
     * Columns requested from the Instances table. The loop below finds each one by name with
     * getColumnIndex, so their order here does not affect it.
     */
    private static final String[] PROJECTION = {
            CalendarContract.Instances._ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.RRULE,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.AVAILABILITY,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.EVENT_TIMEZONE,
            CalendarContract.Instances.EVENT_END_TIMEZONE,
            CalendarContract.Instances.VISIBLE,
            CalendarContract.Instances.HAS_EXTENDED_PROPERTIES,
            CalendarContract.Instances.AVAILABILITY
    };

    /**
     * Sorts by instance start time, ascending, so the returned list is in start order before any
     * later sorting.
     */
    private static final String ORDER = CalendarContract.Instances.BEGIN + " ASC";

    /**
     * Restricts the rows to instances whose calendar is marked visible.
     */
    private static final String SELECTION =
            CalendarContract.Instances.VISIBLE + "=1";

    private final CalendarContent mCalendarContent;
    /**
     * Holds provider clients by key. This class only looks up the entry under
     * CalendarContent.DEFAULT_CONTENT_PROVIDER.
     */
    private final HashMap<String, ContentProviderClient> mContentProviderClientMap;

    public CalendarLoader(CalendarContent calendarContent, EdgeService service,
           Profile queryProfile, HashMap<String, ContentProviderClient> contentProviderClientMap, SettableAdapter adapter,
           boolean refreshAfterLoad) {
        super(calendarContent, service, calendarContent.profileHelper, queryProfile, adapter, refreshAfterLoad, R.string.type_calendar);
        mContentProviderClientMap = contentProviderClientMap;
        mCalendarContent = calendarContent;
    }

    @Override
    protected List<Data> background(Void... params) {
        List<Data> returnValue = new ArrayList<Data>();

        int firstDay, lastDay;
        // A single reading of the clock in the default time zone supplies both the Julian day
        // range and the millisecond cutoff used to drop finished instances.
        Calendar currentTime = Calendar.getInstance(TimeZone.getDefault());
        long currentMilliseconds = currentTime.getTimeInMillis();

        firstDay = Utilities.getJulianDayBasedOnTimeZone(currentTime);
        // The range covers the current day and the one after it. For example, if today is Julian
        // day 2460000, the URI ends in /2460000/2460001.
        lastDay = firstDay + 1;

        Uri uri = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon()
                .appendPath(String.valueOf(firstDay)).appendPath(String.valueOf(lastDay)).build();

        // A null result is handled in the else branch below by requesting a reload instead of
        // reading rows.
        final Cursor cursor = Utilities.safeQuery(mContentProviderClientMap.get(
                CalendarContent.DEFAULT_CONTENT_PROVIDER),
                Utilities.getProfileUri(uri, mQueryProfile), PROJECTION,
                SELECTION, null, ORDER);
        if (cursor != null) {
            // An empty cursor skips the loop but is still closed below.
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID);
                int titleIndex = cursor.getColumnIndex(CalendarContract.Instances.TITLE);
                int locationIndex = cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION);
                int startIndex = cursor.getColumnIndex(CalendarContract.Instances.BEGIN);
                int endIndex = cursor.getColumnIndex(CalendarContract.Instances.END);
                int allDayIndex = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY);
                int recurrenceRuleIndex = cursor
                        .getColumnIndex(CalendarContract.Instances.RRULE);
                int displayColourIndex = cursor
                        .getColumnIndex(CalendarContract.Instances.DISPLAY_COLOR);
                int startDayIndex = cursor.getColumnIndex(CalendarContract.Instances.START_DAY);
                int endDayIndex = cursor.getColumnIndex(CalendarContract.Instances.END_DAY);
                int availabilityIndex = cursor.getColumnIndex(CalendarContract.Instances.AVAILABILITY);
                int hasExtendedPropertiesIndex = cursor.getColumnIndex(CalendarContract.Instances.HAS_EXTENDED_PROPERTIES);
                int extendedPropertiesAvailabilityIndex = cursor.getColumnIndex(CalendarContract.Instances.AVAILABILITY);

                // Counts rows and calls moveToNext at the end of each pass. The first pass reads
                // the row that moveToFirst positioned.
                for (int i = 0; i < cursor.getCount(); i++) {
                    int id = cursor.getInt(idIndex);
                    String title = cursor.getString(titleIndex);
                    String location = cursor.getString(locationIndex);
                    long start = cursor.getLong(startIndex);
                    long end = cursor.getLong(endIndex);
                    // An instance counts as recurring whenever its RRULE column is non-null.
                    boolean isRecurring = (cursor.getString(recurrenceRuleIndex) != null);
                    boolean allDay = (cursor.getInt(allDayIndex) == 1);
                    int colour = cursor.getInt(displayColourIndex);
                    int startJulianDay = cursor.getInt(startDayIndex);
                    int endJulianDay = cursor.getInt(endDayIndex);
                    int availabilityStatus = cursor.getInt(availabilityIndex);
                    boolean hasExtendedProperties = (cursor.getInt(hasExtendedPropertiesIndex) == 1);
                    // The column is read only when the flag is 1; otherwise -1 is passed on.
                    int extendedPropertiesAvailability = hasExtendedProperties ? cursor.getInt(extendedPropertiesAvailabilityIndex) : -1;

                    EventData event = new EventData(mQueryProfile, id, title, location, start, end,
                            allDay, isRecurring, colour, startJulianDay, endJulianDay, availabilityStatus, extendedPropertiesAvailability);
                    // Keeps instances that are still running or still to come. If loading runs at
                    // 10:00, an event that ended at 09:00 is dropped, while one running from 09:30
                    // to 11:00 is kept.
                    if (event.endTime > currentMilliseconds) {
                        returnValue.add(event);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } else {
            // No rows were read, so the list stays empty and the inherited reload flag is raised.
            mReload = true;
        }
        return returnValue;
    }

}
