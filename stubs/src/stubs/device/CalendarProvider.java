/*
 * Keeps calendars and events in the tables TableProvider serves and, on each instances query,
 * deletes every stored instance and expands the events again over just that range before reading
 * the joined view, so the instances table holds only the most recent query's range.
 */
package stubs.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.TableProvider;

/**
 * Stand-in for the device's calendar provider, content://com.android.calendar: "calendars" and
 * "events" rows (CalendarContract column names), and the instances of the events answered for
 * instances/when/&lt;begin ms&gt;/&lt;end ms&gt; and instances/whenbyday/&lt;first&gt;/&lt;last Julian day&gt;, joined with
 * their event and calendar (displayColor is the event's colour, else its calendar's). Each query
 * expands the events over its range as Android does: begin/end/startDay/endDay/startMinute/
 * endMinute in the device's zone, all-day events in UTC, an end at midnight counted as minute 1440
 * of the day before. Recurrence: an event with an rrule (and dtend or an RFC 2445 duration) repeats
 * by FREQ=DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL, COUNT and UNTIL in its own zone; BYDAY and the
 * other parts, exdates, rdates and exceptions are not supported. A change of any row is also
 * announced on Instances.CONTENT_URI.
 */
public class CalendarProvider extends TableProvider {
    private static final Pattern DURATION =
            Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");
    private static final long[] DURATION_UNITS = {7 * 86400000L, 86400000L, 3600000L, 60000L, 1000L};

    /**
     * Installs a provider under the given authorities ("10@com.android.calendar" for profile 10's),
     * or under com.android.calendar.
     */
    public static CalendarProvider register(String... authorities) {
        return register(CalendarProvider.class,
                authorities.length == 0 ? new String[] {CalendarContract.AUTHORITY} : authorities);
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " calendar_displayName TEXT, calendar_color INTEGER, visible INTEGER NOT NULL DEFAULT 1)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER NOT NULL, title TEXT,"
                        + " eventLocation TEXT, description TEXT, dtstart INTEGER NOT NULL, dtend INTEGER,"
                        + " duration TEXT, allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, eventTimezone TEXT,"
                        + " eventEndTimezone TEXT, eventColor INTEGER, availability INTEGER NOT NULL DEFAULT 0,"
                        + " eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0,"
                        + " hasAlarm INTEGER NOT NULL DEFAULT 0, hasExtendedProperties INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER, end INTEGER,"
                        + " startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)",
                "CREATE VIEW view_instances AS SELECT instances._id AS _id, event_id, begin, end, startDay,"
                        + " endDay, startMinute, endMinute, calendar_id, title, eventLocation, description,"
                        + " dtstart, dtend, duration, allDay, rrule, eventTimezone, eventEndTimezone, eventColor,"
                        + " availability, eventStatus, selfAttendeeStatus, hasAlarm, hasExtendedProperties,"
                        + " account_name, account_type, calendar_displayName, calendar_color, visible,"
                        + " COALESCE(eventColor, calendar_color) AS displayColor"
                        + " FROM instances JOIN events ON events._id = event_id"
                        + " JOIN calendars ON calendars._id = calendar_id"};
    }

    @Override
    protected String view(Uri uri) {
        return "instances".equals(table(uri)) ? "view_instances" : table(uri);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (!"instances".equals(table(uri))) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        List<String> path = uri.getPathSegments();
        boolean byDay = "whenbyday".equals(path.get(1));
        long first = Long.parseLong(path.get(2));
        long last = Long.parseLong(path.get(3));
        ZoneId local = ZoneId.systemDefault();
        expand(byDay ? dayStart(first, local) : first, byDay ? dayStart(last + 1, local) : last, local);
        Cursor c = super.query(uri, projection,
                where(byDay ? "startDay <= ? AND endDay >= ?" : "begin <= ? AND end >= ?", selection),
                args(new String[] {String.valueOf(last), String.valueOf(first)}, selectionArgs), sortOrder);
        // Read now, before another query expands a new range.
        c.getCount();
        return c;
    }

    @Override
    protected void notifyChange(Uri uri) {
        super.notifyChange(uri);
        super.notifyChange(CalendarContract.Instances.CONTENT_URI);
    }

    /**
     * Replaces the stored instances with those of every event that overlap [from, to].
     */
    private void expand(long from, long to, ZoneId local) {
        db().delete("instances", null, null);
        try (Cursor c = db().query("events", new String[] {"_id", "dtstart", "dtend", "duration", "allDay",
                "rrule", "eventTimezone"}, "dtstart <= ?", new String[] {String.valueOf(to)}, null, null, null)) {
            while (c.moveToNext()) {
                boolean allDay = c.getInt(4) != 0;
                ZoneId zone = allDay ? ZoneOffset.UTC : c.isNull(6) ? local : ZoneId.of(c.getString(6));
                ZonedDateTime start = Instant.ofEpochMilli(c.getLong(1)).atZone(zone);
                long length = c.isNull(2) ? duration(c.getString(3)) : c.getLong(2) - c.getLong(1);
                Map<String, String> rule = new HashMap<>();
                for (String part : c.isNull(5) ? new String[0] : c.getString(5).split(";")) {
                    String[] pair = part.split("=", 2);
                    rule.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                ChronoUnit unit = unit(rule.get("FREQ"));
                long interval = Long.parseLong(rule.getOrDefault("INTERVAL", "1"));
                long count = unit == null ? 1 : Long.parseLong(rule.getOrDefault("COUNT", "" + Long.MAX_VALUE));
                long until = until(rule.get("UNTIL"), zone);
                for (long k = 0, n = 0; n < count; k++) {
                    ZonedDateTime next = unit == null ? start : start.plus(k * interval, unit);
                    if (next.getDayOfMonth() != start.getDayOfMonth()
                            && (unit == ChronoUnit.MONTHS || unit == ChronoUnit.YEARS)) {
                        continue;
                    }
                    long begin = next.toInstant().toEpochMilli();
                    if (begin > to || begin > until) {
                        break;
                    }
                    n++;
                    if (begin + length >= from) {
                        insertInstance(c.getLong(0), begin, begin + length, allDay ? ZoneOffset.UTC : local);
                    }
                }
            }
        }
    }

    private void insertInstance(long eventId, long begin, long end, ZoneId zone) {
        ZonedDateTime b = Instant.ofEpochMilli(begin).atZone(zone);
        ZonedDateTime e = Instant.ofEpochMilli(end).atZone(zone);
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("begin", begin);
        values.put("end", end);
        int startDay = julianDay(b);
        int endDay = julianDay(e);
        int endMinute = e.getHour() * 60 + e.getMinute();
        if (endMinute == 0 && endDay > startDay) {
            endMinute = 24 * 60;
            endDay--;
        }
        values.put("startDay", startDay);
        values.put("endDay", endDay);
        values.put("startMinute", b.getHour() * 60 + b.getMinute());
        values.put("endMinute", endMinute);
        db().insert("instances", null, values);
    }

    private static ChronoUnit unit(String freq) {
        if (freq == null) {
            return null;
        }
        switch (freq) {
            case "DAILY":
                return ChronoUnit.DAYS;
            case "WEEKLY":
                return ChronoUnit.WEEKS;
            case "MONTHLY":
                return ChronoUnit.MONTHS;
            case "YEARLY":
                return ChronoUnit.YEARS;
            default:
                // Any other FREQ throws here, whereas Android's recurrence rules also accept
                // SECONDLY, MINUTELY and HOURLY.
                throw new IllegalArgumentException("unsupported FREQ " + freq);
        }
    }

    /**
     * @return the last instant that UNTIL admits: a date's whole day, a time in UTC ("Z") or in
     *         the event's zone.
     */
    private static long until(String until, ZoneId zone) {
        if (until == null) {
            return Long.MAX_VALUE;
        }
        if (until.length() == 8) {
            return dayStart(LocalDate.parse(until, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1), zone) - 1;
        }
        return LocalDateTime.parse(until.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                .atZone(until.endsWith("Z") ? ZoneOffset.UTC : zone).toInstant().toEpochMilli();
    }

    private static long duration(String duration) {
        long ms = 0;
        Matcher m = DURATION.matcher(duration == null ? "" : duration);
        if (m.matches()) {
            for (int i = 0; i < DURATION_UNITS.length; i++) {
                ms += m.group(i + 1) == null ? 0 : Long.parseLong(m.group(i + 1)) * DURATION_UNITS[i];
            }
        }
        return ms;
    }

    private static int julianDay(ZonedDateTime time) {
        return (int) (time.toLocalDate().toEpochDay() + Time.EPOCH_JULIAN_DAY);
    }

    private static long dayStart(long julianDay, ZoneId zone) {
        return dayStart(LocalDate.ofEpochDay(julianDay - Time.EPOCH_JULIAN_DAY), zone);
    }

    private static long dayStart(LocalDate day, ZoneId zone) {
        return day.atStartOfDay(zone).toInstant().toEpochMilli();
    }
}
