/*
 * Tests CalendarLoader's background query on its own, against the calendar provider from
 * stubs.device and the service and client that LoaderBed provides. setUp shifts the default zone
 * so that the local time is late morning. It then builds a CalendarContent, with a TaskContent,
 * and the loader over the personal profile's client, stored under the default provider key. Each
 * test inserts calendars and events through the resolver, runs background() and checks which
 * EventData rows come back, in what order, and with which colours, times and day numbers. tearDown
 * restores the zone.
 */
package com.garrobex.productivityedge.content.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.LoaderBed;
import com.garrobex.productivityedge.content.task.TaskContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubs.device.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarLoaderTest {
    private static final long HOUR = 3600000L;

    private final TimeZone mDefaultZone = TimeZone.getDefault();
    private ContentResolver mResolver;
    private CalendarLoader mLoader;
    private LocalDate mToday;
    private ZoneId mZone;

    @Before
    public void setUp() {
        // A zone where it is now between 11:30 and 12:30, half an hour off UTC.
        mZone = ZoneOffset.ofTotalSeconds(((12 - ZonedDateTime.now(ZoneOffset.UTC).getHour()) * 60 - 30) * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(mZone));
        // Today's date in that zone, the base for every at() call.
        mToday = LocalDate.now(mZone);
        // Registered under the plain authority and its user-0 form before LoaderBed acquires its
        // client.
        CalendarProvider.register(CalendarContract.AUTHORITY, "0@" + CalendarContract.AUTHORITY);

        // The Instances URI's client is stored under the default key.
        LoaderBed bed = new LoaderBed().client(BaseContent.DEFAULT_CONTENT_PROVIDER,
                CalendarContract.Instances.CONTENT_URI);
        mResolver = bed.resolver;
        CalendarContent content = new CalendarContent(bed.service, mResolver, bed.inflater,
                bed.service.getResources(), bed.root,
                new TaskContent(bed.service, mResolver, bed.inflater, bed.service.getResources(), bed.root));
        mLoader = new CalendarLoader(content, bed.service, bed.profile, bed.clients, null, false);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void loadsTodayAndTomorrowFromVisibleCalendarsInStartOrderWithoutEndedEvents() {
        long work = calendar(0xffff0000, 1);
        long hidden = calendar(0xff00ff00, 0);
        long now = System.currentTimeMillis();
        // Standup ran 01:00–02:00 today, well before the current 11:30–12:30, and is expected to
        // be dropped as ended; Far is two days out, past tomorrow; Hidden is in a calendar with
        // VISIBLE 0.
        event(work, "Standup", at(0, 1), at(0, 2), 0xff0000ff);
        event(work, "Far", at(2, 10), at(2, 11), null);
        event(hidden, "Hidden", at(0, 15), at(0, 16), null);
        event(work, "Lunch", at(0, 14), at(0, 15), null);
        // Review started an hour ago and ends in an hour, so by start time it comes before Lunch.
        event(work, "Review", now - HOUR, now + HOUR, 0xff0000ff);

        List<EventData> events = load();

        assertEquals(2, events.size());
        assertEquals("Review", events.get(0).title);
        // Review keeps its own event colour, while Lunch has none and is expected to take its
        // calendar's colour.
        assertEquals(0xff0000ff, events.get(0).colour);
        assertEquals("Lunch", events.get(1).title);
        assertEquals(0xffff0000, events.get(1).colour);
    }

    @Test
    public void expandsRecurringEventsAndAllDayEventsInUtc() {
        long work = calendar(0xffff0000, 1);
        // Gym repeats every second day, six times, from nine days back: days −9, −7, −5, −3, −1
        // and +1, so only tomorrow 07:00–08:00 falls in range. DTEND is null because DURATION
        // gives the length.
        ContentValues gym = values(work, "Gym", at(-9, 7), null, null);
        gym.put(CalendarContract.Events.DURATION, "PT1H");
        gym.put(CalendarContract.Events.RRULE, "FREQ=DAILY;INTERVAL=2;COUNT=6");
        mResolver.insert(CalendarContract.Events.CONTENT_URI, gym);
        ContentValues course = values(work, "Course", at(-7, 20), at(-7, 21), null);
        // Course repeats weekly from a week ago, UNTIL yesterday as yyyymmdd, so today's
        // occurrence falls after the end.
        course.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY;UNTIL=" + mToday.minusDays(1).toString().replace("-", ""));
        mResolver.insert(CalendarContract.Events.CONTENT_URI, course);
        // All-day events are stored from UTC midnight, here from tomorrow's UTC midnight to the
        // next.
        long utcMidnight = mToday.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        ContentValues holiday = values(work, "Holiday", utcMidnight, utcMidnight + 24 * HOUR, null);
        holiday.put(CalendarContract.Events.ALL_DAY, 1);
        mResolver.insert(CalendarContract.Events.CONTENT_URI, holiday);

        List<EventData> events = load();

        assertEquals(2, events.size());
        // The order of the two rows is not checked, so they are told apart by title.
        EventData first = events.get(0).title.equals("Gym") ? events.get(0) : events.get(1);
        EventData allDay = events.get(0) == first ? events.get(1) : events.get(0);
        assertEquals(at(1, 7), first.startTime);
        assertEquals(at(1, 8), first.endTime);
        assertTrue(first.isRecurring);
        assertFalse(first.allDay);
        assertEquals("Holiday", allDay.title);
        assertTrue(allDay.allDay);
        // Today's Julian day from a Calendar in the default zone, plus one; the one-day holiday
        // must start and end on that day.
        int tomorrow = Utilities.getJulianDayBasedOnTimeZone(Calendar.getInstance()) + 1;
        assertEquals(tomorrow, allDay.startJulianDay);
        assertEquals(tomorrow, allDay.endJulianDay);
    }

    private List<EventData> load() {
        List<EventData> events = new ArrayList<>();
        // background() is called directly on the test thread, and each returned row is cast to
        // EventData.
        for (Data data : mLoader.background()) {
            events.add((EventData) data);
        }
        return events;
    }

    private long at(int day, int hour) {
        return LocalDateTime.of(mToday.plusDays(day), LocalTime.of(hour, 0)).atZone(mZone)
                .toInstant().toEpochMilli();
    }

    private long calendar(int colour, int visible) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, colour);
        values.put(CalendarContract.Calendars.VISIBLE, visible);
        Uri uri = mResolver.insert(CalendarContract.Calendars.CONTENT_URI, values);
        // The new calendar's id is the last segment of the returned URI.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private void event(long calendar, String title, long start, long end, Integer colour) {
        mResolver.insert(CalendarContract.Events.CONTENT_URI, values(calendar, title, start, end, colour));
    }

    /**
     * end and colour may be null: a null DTEND suits an event with a DURATION, and a null
     * EVENT_COLOR leaves the calendar colour to be used.
     */
    private static ContentValues values(long calendar, String title, long start, Long end, Integer colour) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendar);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.EVENT_COLOR, colour);
        return values;
    }
}
