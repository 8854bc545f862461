/*
 * Drives the calendar and tasks panels end to end under Robolectric. Each test boots a Host,
 * either loaded with the sample data or with rows inserted through the ContentResolver, then opens
 * a panel through Screen. It then asserts the texts, row holders and started intents that result.
 * prepare picks a UTC offset that makes the local time 12:30 when a test starts, and zone() shifts
 * that offset to move the local date without touching the clock. The private helpers insert
 * events, wait for minute ticks and compare what is on screen in order, and stop shuts the host
 * down and restores the JVM default zone.
 */
package com.garrobex.productivityedge.content;

import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrobex.productivityedge.PermissionRequestActivity;
import com.garrobex.productivityedge.Preferences;
import com.garrobex.productivityedge.Screen;
import com.garrobex.task.provider.TaskContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stubs.Host;
import stubs.TableProvider;
import stubs.apps.TaskProvider;
import stubs.device.CalendarProvider;

/**
 * The calendar and tasks panels from the start, on a screen tall enough to show every row, in a
 * zone where it is now 12:30.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class CalendarTasksTest {
    /**
     * Milliseconds per minute; also the tolerance used when checking the time in the calendar app
     * link.
     */
    private static final long MINUTE = 60000L;
    /**
     * A relative path, so it resolves against the directory the tests run from.
     */
    private static final File SAMPLE = new File("stubs/sample-data.json");

    /**
     * Captured when the test instance is built, before prepare replaces the default, so stop can
     * put it back.
     */
    private final TimeZone mDefaultZone = TimeZone.getDefault();
    private Application mApp;
    private ContentResolver mResolver;
    private Host mHost;
    private Screen mScreen;
    /**
     * Minutes east of UTC that make the local time 12:30 at setup; zone() adds to it.
     */
    private int mOffset;

    @Before
    public void prepare() throws Exception {
        // The offset stays within -18:00..+06:00, so that 12 hours later is still a zone.
        mOffset = Math.floorMod(12 * 60 + 30 - (int) (System.currentTimeMillis() / MINUTE % 1440)
                + 18 * 60, 1440) - 18 * 60;
        // Worked example of the offset above: at UTC 14:00 the minute of day is 840, so 750 − 840
        // + 1080 = 990, floorMod keeps 990, and minus 1080 gives −90, which is UTC−01:30, where it
        // is 12:30. Making this the default zone puts LocalDate.now() in at() and the app's local
        // times in that zone.
        TimeZone.setDefault(zone(0));
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        mHost = new Host(mApp).prepare();
        mScreen = new Screen(mHost);
    }

    @After
    public void stop() {
        mHost.shutdown();
        // Restores the zone captured in mDefaultZone so that later tests do not inherit the
        // shifted offset.
        TimeZone.setDefault(mDefaultZone);
    }

    @Test
    public void calendarShowsTodayTomorrowAndTasksAndOpensEventsAndTheCalendar() throws Exception {
        // The sample data is loaded before boot, so the panels read it on their first query.
        mHost.load(SAMPLE).boot();
        mScreen.openPanel("calendar");

        // Texts must appear in this order but need not be adjacent; "Standup" appears twice, once
        // under Today and once under Tomorrow, because assertShown matches each text only after
        // the previous match.
        assertShown("Next meeting", "Design review", "Room 4", "40", "min", "Today", "Standup", "11", "hr",
                "Tomorrow", "All day", "Company holiday", "Dentist", "Main St", "Standup",
                "Tasks", "Due today", "Send report", "Due tomorrow", "Book flights");
        assertNull(Screen.find("Breakfast briefing"));
        // "File expenses" is in the Overdue section of the tasks panel (see the next test), but
        // the task block of the calendar panel lists only tasks due today and tomorrow.
        assertNull(Screen.find("File expenses"));
        DataAdapter.EventViewHolder review = row("Design review");
        // The account colour is read back from the row's colour filter as a signed int.
        assertEquals(-16744320, ((PorterDuffColorFilter) review.accountColour.getColorFilter()).getColor());
        assertEquals("Busy", review.eventStatusIcon.getContentDescription());
        // Design review does not repeat, so its recurring icon is gone, while Standup's is shown.
        assertEquals(View.GONE, review.recurringIcon.getVisibility());
        assertEquals(VISIBLE, ((DataAdapter.EventViewHolder) row("Standup")).recurringIcon.getVisibility());

        mScreen.tap(Screen.text("Design review"));
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Tapping an event views it by its events URI, here row id 2.
        assertEquals(Events.CONTENT_URI + "/2", view.getDataString());
        // The begin and end extras must match the DTSTART and DTEND stored for that same row.
        try (Cursor c = mResolver.query(Uri.parse(Events.CONTENT_URI + "/2"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals(c.getLong(c.getColumnIndex(Events.DTSTART)), view.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
            assertEquals(c.getLong(c.getColumnIndex(Events.DTEND)), view.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        }

        mScreen.openDrawer().tap(Screen.find("New event"));
        Intent insert = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Events.CONTENT_URI, insert.getData());
        // at(0, 765) is 12:45 today in the shifted zone, 15 minutes after the local 12:30 that
        // prepare set.
        assertEquals(at(0, 12 * 60 + 45), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        mScreen.openDrawer().tap(Screen.find("calendar app, personal profile"));
        Uri time = shadowOf(mApp).getNextStartedActivity().getData();
        // The regex strips the trailing millisecond segment so that the base time URI can be
        // compared on its own.
        assertEquals(CalendarContract.CONTENT_URI + "/time", time.toString().replaceAll("/\\d+$", ""));
        // The stripped segment must be within one minute of the current time.
        assertTrue(Math.abs(Long.parseLong(time.getLastPathSegment()) - System.currentTimeMillis()) < MINUTE);
    }

    @Test
    public void tasksShowBySectionAndOpenTheTaskOrANewOne() throws Exception {
        mHost.load(SAMPLE).boot();
        mScreen.openPanel("tasks");

        // The sections appear in the order Overdue, Due today, Due tomorrow, Later, and each is
        // followed by its tasks.
        assertShown("Overdue", "File expenses", "Due today", "Send report", "Q4 numbers",
                "Due tomorrow", "Book flights", "Later", "Water plants");
        // Due after tomorrow: in no section.
        assertNull(Screen.find("Renew passport"));
        assertEquals(VISIBLE, ((DataAdapter.TaskViewHolder) row("Send report")).reminderIcon.getVisibility());

        mScreen.tap(Screen.text("Send report"));
        Intent view = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The task is viewed by its id, 2, under the task provider's content URI.
        assertEquals(TaskContract.CONTENT_URI_WITH_SUFFIX + "/2", view.getDataString());

        mScreen.openDrawer().tap(Screen.find("New task"));
        Intent insert = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // A new task is requested by MIME type rather than by a data URI.
        assertEquals("vnd.android.cursor.item/vnd.blackberry.task", insert.getType());
    }

    @Test
    public void aMinuteTickRefreshesTheCountdownAndDayChangesReloadBothPanels() throws Exception {
        mHost.load(SAMPLE).boot();
        mScreen.openPanel("calendar");
        // Read after the panel opens; every time below is an offset from it.
        long now = System.currentTimeMillis();
        // Call begins 33 s from now and Check-in ends 6 s from now, so short sleeps cross each
        // boundary.
        event("Call", now + 33000, now + 10 * MINUTE, false);
        event("Check-in", now - 10 * MINUTE, now + 6000, false);
        mScreen.settle();
        // At 33 s ahead the row shows 01 min.
        assertCountdown("Call", "01", "min");

        // 3.3 s later, Call is 29.7 s away and is expected to show Now with no number; Check-in
        // still has 2.7 s left and stays.
        tickAt(now + 3300);
        assertCountdown("Call", null, "Now");
        assertNotNull(Screen.find("Check-in"));
        // At 6.3 s, Check-in ended 0.3 s earlier and must be gone after this tick.
        tickAt(now + 6300);
        assertNull(Screen.find("Check-in"));

        // The date moves on (the zone stands in for the clock), then back, then on again.
        TimeZone.setDefault(zone(12 * 60));
        mApp.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        assertDay(true);
        // This time the zone goes back through the host to the 12:30 offset, and both panels must
        // show today again.
        mHost.setTimeZone(zone(0));
        assertDay(false);
        TimeZone.setDefault(zone(12 * 60));
        // The third change arrives as TIME_CHANGED rather than DATE_CHANGED and must reload the
        // same way.
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertDay(true);
    }

    @Test
    public void headersAndCountdownsFollowTheDayAndAllDayAndMultiDayEvents() throws Exception {
        // Inserted before boot, with no sample data, for the events below, which event() files
        // under calendar id 1.
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home");
        mResolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        mHost.boot();
        mScreen.openPanel("calendar");
        long now = System.currentTimeMillis();
        // Holiday uses at(…, 0), which gives UTC midnights as all-day events use; the timed events
        // are offsets from now, and Dentist is tomorrow 15:00–16:00 local.
        events("Holiday", at(0, 0), at(1, 0), true, "Workshop", now - 10 * MINUTE, now + 50 * MINUTE, false,
                "Sync", now + 50 * MINUTE, now + 60 * MINUTE, false, "Lunch", now + 61 * MINUTE, now + 90 * MINUTE, false,
                "Review", now + 100 * MINUTE, now + 120 * MINUTE, false, "Dentist", at(1, 15 * 60), at(1, 16 * 60), false);
        assertShown("Next meeting", "Workshop", "Today", "All day", "Holiday", "Sync", "Lunch", "Review", "Tomorrow", "Dentist");
        // Workshop began 10 minutes ago, so it shows Now with no number.
        assertCountdown("Workshop", null, "Now");
        assertCountdown("Sync", "50", "min");
        // 61 minutes shows 01 hr and 100 minutes shows 02 hr; taking only the floor or only the
        // ceiling of the hours would not give both.
        assertCountdown("Lunch", "01", "hr");
        assertCountdown("Review", "02", "hr");
        // All-day events and tomorrow's events show no countdown at all.
        assertCountdown("Holiday", null, null);
        assertCountdown("Dentist", null, null);
        // Tomorrow's timed event shows its event icon in place of a countdown.
        assertEquals(VISIBLE, ((DataAdapter.EventViewHolder) row("Dentist")).eventIcon.getVisibility());

        // All-day events alone have no next meeting; one that began yesterday is today's too.
        events("Holiday", at(0, 0), at(1, 0), true, "Trip", at(-1, 0), at(2, 0), true);
        assertShown("Today", "Trip", "Holiday");
        assertNull(Screen.find("Next meeting"));
        assertNull(Screen.find("Tomorrow"));

        // A single all-day event is the next meeting.
        events("Holiday", at(0, 0), at(1, 0), true, "Dentist", at(1, 15 * 60), at(1, 16 * 60), false);
        assertShown("Next meeting", "Holiday", "Tomorrow", "Dentist");

        // A timed event that began yesterday is under way, without a countdown.
        events("Conference", at(-1, 9 * 60), at(1, 17 * 60), false);
        assertShown("Next meeting", "Conference");
        assertCountdown("Conference", null, null);
    }

    @Test
    public void aProviderThatAnswersNullShowsAnAlertUntilItAnswersAndEmptyPanelsSaySo() throws Exception {
        // NullCalendar serves both the plain authority and its user-0 form, so every personal
        // calendar query gets null.
        TableProvider.register(NullCalendar.class, CalendarContract.AUTHORITY, "0@" + CalendarContract.AUTHORITY);
        mHost.boot();
        mScreen.openPanel("calendar");
        // While the query fails, the alert is shown in place of the empty-calendar text.
        assertNotNull(Screen.find("Couldn't load your personal calendar. Trying again…"));
        assertNull(Screen.find("Nothing on your calendar"));

        // The provider answers again by the next try, 5 s on: the panel shows it is empty.
        CalendarProvider.register(CalendarContract.AUTHORITY, "0@" + CalendarContract.AUTHORITY);
        // The tasks panel is visited first; with no sample data loaded it shows its own empty
        // text.
        mScreen.settle().settle().settle().tap(Screen.find("tasks"));
        assertNotNull(Screen.find("No tasks due today"));
        mScreen.tap(Screen.find("calendar"));
        // Back on the calendar, the retried query has succeeded: the alert is gone and the empty
        // text shows.
        assertNull(Screen.find("Couldn't load your personal calendar. Trying again…"));
        assertNotNull(Screen.find("Nothing on your calendar"));
    }

    @Test
    public void aWorkCalendarAlertAboveTodaysMeetingsLeavesTheNextMeetingFirst() throws Exception {
        mHost.load(SAMPLE).boot();
        // The user is in another app while a work profile whose calendar answers no query is set up.
        mHost.addManagedProfile(10);
        // Only the user-10 authority answers null; the personal calendar keeps the sample data.
        TableProvider.register(NullCalendar.class, "10@" + CalendarContract.AUTHORITY);
        mScreen.openPanel("calendar");

        // The work alert must come before the next meeting and the day sections in screen order.
        assertShown("Couldn't load your work calendar. Trying again…", "Next meeting", "Design review",
                "Today", "Standup", "Tomorrow");
    }

    @Test
    public void withoutPermissionsEachPanelAsksAndAllowRequestsThem() throws Exception {
        // The user went through the intro, then took the permissions away in the settings.
        mApp.getSharedPreferences("edge_service_settings", 0).edit().putBoolean(Preferences.KEY_FIRST_TIME, false).commit();
        // READ_CALENDAR is denied for the calendar panel and the accounts permission for the tasks
        // panel.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_CALENDAR, "com.garrobex.pim.permission.READ_ACCOUNTS");
        mHost.load(SAMPLE).boot();
        // Each pair holds a panel name and the one permission its Allow button must request.
        String[][] panels = {{"calendar", Manifest.permission.READ_CALENDAR}, {"tasks", "com.garrobex.pim.permission.READ_ACCOUNTS"}};
        for (String[] panel : panels) {
            mScreen.openDrawer().tap(Screen.find(panel[0]));
            // The prompt names the panel, and no data from either panel is shown.
            assertNotNull(Screen.find("Allow access to your " + panel[0] + " to see it here"));
            assertNull(Screen.find("Design review"));
            assertNull(Screen.find("Send report"));

            mScreen.tap(Screen.find("Allow"));
            Intent request = shadowOf(mApp).getNextStartedActivity();
            assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
            // The request carries exactly one permission, the panel's own.
            assertArrayEquals(new String[] {panel[1]}, request.getStringArrayExtra(PermissionHelper.INTENT_EXTRA_PERMISSIONS_LIST));
        }
    }

    /** The calendar stand-in of a device whose calendar provider answers no query. */
    public static class NullCalendar extends CalendarProvider {
        /**
         * Returning null makes every query on the authorities this is registered for fail.
         */
        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }
    }

    /**
     * Checks both panels for the day: today, or (later) the day after, when "Book flights" is due
     * today and "Send report" is overdue.
     */
    private void assertDay(boolean later) throws Exception {
        // Settling first lets the date change take effect before the screen is read.
        mScreen.settle();
        assertShown("Tasks", "Due today", later ? "Book flights" : "Send report");
        // Send report is due today on the earlier day and overdue on the later one, so the
        // calendar's task block holds it only on the earlier day.
        assertEquals(later, Screen.find("Send report") == null);
        mScreen.tap(Screen.find("tasks"));
        // On the later day Send report sits under Overdue, before the Due today header; on the
        // earlier day it follows that header.
        assertShown("Overdue", "File expenses", later ? "Send report" : "Due today", later ? "Due today" : "Send report");
        // Ends back on the calendar panel, so each call starts and finishes there.
        mScreen.tap(Screen.find("calendar"));
    }

    private void tickAt(long time) throws Exception {
        // Sleeps until the wall clock reaches time; Math.max keeps the wait at zero when that
        // moment has passed, since Thread.sleep rejects negative values.
        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
        // The minute tick is sent by hand after the sleep, and settle lets the app finish acting
        // on it.
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        mScreen.settle();
    }

    /** Replaces the events with these, given as title, begin, end and all-day. */
    private void events(Object... rows) throws Exception {
        // Every event is deleted first, so each call starts from an empty events table.
        mResolver.delete(Events.CONTENT_URI, null, null);
        // rows is read in groups of four, so its length must be a multiple of four; begin and end
        // must be long values so they box to Long, because an int would fail the cast.
        for (int i = 0; i < rows.length; i += 4) {
            event((String) rows[i], (Long) rows[i + 1], (Long) rows[i + 2], (Boolean) rows[i + 3]);
        }
        mScreen.settle();
    }

    /** Adds an event to calendar 1, letting the app take in each change before the next. */
    private void event(String title, long begin, long end, boolean allDay) throws Exception {
        // Idling before and after the insert makes the app handle each change on its own.
        mHost.idle();
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, 1);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, begin);
        values.put(Events.DTEND, end);
        // ALL_DAY is stored as 1 or 0.
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        mResolver.insert(Events.CONTENT_URI, values);
        mHost.idle();
    }

    /** @return that many days from today at that minute of the day, local, or in UTC for minute 0. */
    private static long at(int days, int minute) {
        // LocalDate.now() uses the default zone, so days count from the local date in the shifted
        // zone.
        LocalDate day = LocalDate.now().plusDays(days);
        // Minute 0 gives that date's UTC midnight, the form all-day events use, so local midnight
        // cannot be requested; any other minute counts from local midnight, for example at(1, 900)
        // is 15:00 tomorrow local.
        return minute == 0 ? day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                : day.atStartOfDay(TimeZone.getDefault().toZoneId()).plusMinutes(minute).toInstant().toEpochMilli();
    }

    private TimeZone zone(int minutesLater) {
        // The offset is converted to seconds. With mOffset at most +05:59 and minutesLater 720, it
        // stays within the ±18:00 that ZoneOffset accepts; for example, mOffset −90 gives
        // zone(720) = +10:30.
        return TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((mOffset + minutesLater) * 60));
    }

    private static void assertCountdown(String title, String when, String detail) {
        DataAdapter.EventViewHolder row = row(title);
        // A hidden when or whenDetail counts as null, so a null argument means that part must not
        // be shown.
        assertEquals(when, row.when.getVisibility() == VISIBLE ? row.when.getText().toString() : null);
        assertEquals(detail, row.whenDetail.getVisibility() == VISIBLE ? row.whenDetail.getText().toString() : null);
    }

    /** Asserts that the texts are shown in this order. */
    private static void assertShown(String... texts) {
        List<String> shown = new ArrayList<>();
        for (TextView view : Screen.texts()) {
            shown.add(view.getText().toString());
        }
        int from = 0;
        for (String text : texts) {
            // Each text is searched for only after the previous match, so a repeated text must
            // appear that many times, and other texts may lie between matches.
            int at = shown.subList(from, shown.size()).indexOf(text);
            assertTrue(text + " not in order in " + shown, at >= 0);
            // A match at position at in the sublist is index from + at in shown, so from moves
            // just past it.
            from += at + 1;
        }
    }

    /** @return the holder of the list row that shows the text. */
    @SuppressWarnings("unchecked")
    private static <T extends RecyclerView.ViewHolder> T row(String text) {
        View view = Screen.text(text);
        // Climbs from the text view until its parent is the RecyclerView; that ancestor is the
        // row. Text outside any RecyclerView climbs out of the views and fails.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        // T is inferred from the caller's cast or assignment; a holder of another type fails there
        // with ClassCastException.
        return (T) ((RecyclerView) view.getParent()).getChildViewHolder(view);
    }
}
