/*
 * Turns one profile's sorted calendar items into the displayed list. The list holds an app-launch
 * entry, the first alert, today's events under next-meeting and today headers, later items under a
 * tomorrow header, and cached task items, with empty-state entries where needed. It relies on the
 * EventDataComparator order putting today's events and alerts before anything later, and splits
 * the list by index at that point.
 */
package com.garrobex.productivityedge.content.calendar;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.AlertData;
import com.garrobex.productivityedge.content.AppLaunchData;
import com.garrobex.productivityedge.content.ContentByProfile;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.EmptyData;
import com.garrobex.productivityedge.content.HeaderData;
import com.garrobex.productivityedge.content.IntentHelper;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileHelper;
import com.garrobex.productivityedge.content.task.TaskContentByProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Adds the optional data headers to a list previously filtered by profile.
 */
public class CalendarContentByProfile extends ContentByProfile {
    private final CalendarContent mCalendarContent;
    private final TaskContentByProfile mTaskContentByProfile;

    private final HeaderData mNextMeetingHeader;
    private final HeaderData mTodayHeader;
    private final HeaderData mTomorrowHeader;

    public CalendarContentByProfile(CalendarContent calendarContent, ProfileHelper profileHelper,
                                    IntentHelper intentHelper, TaskContentByProfile taskContentByProfile) {
        super(profileHelper, intentHelper);
        setComparator(new EventDataComparator());

        mNextMeetingHeader = new HeaderData(R.string.calendar_next_meeting_title);
        mTodayHeader = new HeaderData(R.string.calendar_today_title);
        mTomorrowHeader = new HeaderData(R.string.calendar_tomorrow_title);
        mCalendarContent = calendarContent;
        mTaskContentByProfile = taskContentByProfile;
    }

    @Override
    protected List<Data> getItems(List<Data> previous, Profile profile) {
        int julianDay = Utilities.getJulianDayBasedOnTimeZone(Calendar.getInstance(TimeZone.getDefault()));

        int todayEventsCount = 0;
        int todayAllDayEventsCount = 0;
        int alertCount = 0;
        EventData eventData;

        // Counts events that start today or earlier, plus alerts, and stops at the first event
        // after today. todayEventsCount + alertCount then marks where later items begin, e.g.
        // [alert, today, today, tomorrow] gives 2 + 1 = 3.
        for (int i = 0; i < previous.size(); i++) {
            if (previous.get(i) instanceof EventData) {
                eventData = (EventData) previous.get(i);
                if (julianDay < eventData.startJulianDay) {
                    break;
                }

                todayEventsCount++;

                if (eventData.allDay) {
                    todayAllDayEventsCount++;
                }
            } else if (previous.get(i) instanceof AlertData) {
                alertCount++;
            }
        }

        List<Data> returnValue = new ArrayList<>();
        List<Profile> availableProfileList = new ArrayList<>();

        // A null profile means every profile where the launch intent is available; otherwise only
        // the given profile is checked.
        if (profile == null) {
            List<Profile> profiles = profileHelper.getProfiles();

            for (Profile profilehandle : profiles) {
                if (intentHelper.isAvailable(intentHelper.getAppLaunchIntent(), profilehandle)) {
                    availableProfileList.add(profilehandle);
                }
            }
        } else {
            if (intentHelper.isAvailable(intentHelper.getAppLaunchIntent(), profile)) {
                availableProfileList.add(profile);
            }
        }

        returnValue.add(getAppLaunchInfo(availableProfileList));

        // Handle Alerts
        for (int i = 0; i < previous.size(); i++) {
            if (previous.get(i) instanceof AlertData) {
                returnValue.add(previous.get(i));
                break;
            }
        }

        if (todayEventsCount > 0) {

            // When there are no all-day events, or only a single all-day event, the first event
            // gets the next-meeting header and the second the today header, e.g. three timed
            // events give next meeting, A, today, B, C.
            if (todayAllDayEventsCount == 0 || (todayEventsCount == 1 && todayAllDayEventsCount == 1)) {
                int todayEventsPartitionPoint = todayEventsCount + alertCount;
                int todayEventsAdded = 0;

                for (int i = 0; i < todayEventsPartitionPoint; i++) {
                    if (previous.get(i) instanceof EventData) {
                        if (todayEventsAdded == 0) {
                            returnValue.add(mNextMeetingHeader);
                        } else if (todayEventsAdded == 1) {
                            returnValue.add(mTodayHeader);
                        }
                        returnValue.add(previous.get(i));
                        todayEventsAdded++;
                    }
                }
            } else {
                // Otherwise the first timed event is shown as next meeting and the rest, all-day
                // events included, are listed under today, e.g. [all-day A, timed B, timed C]
                // gives next meeting, B, today, A, C. If every event is all-day, todayKeyEvent
                // stays -1 and no next-meeting header is added.
                int todayKeyEvent = -1;

                for (int i = 0; i < todayEventsCount + alertCount; i++) {
                    if (previous.get(i) instanceof EventData) {
                        eventData = (EventData) previous.get(i);
                        if (!eventData.allDay) {
                            todayKeyEvent = i;
                            returnValue.add(mNextMeetingHeader);
                            returnValue.add(previous.get(i));
                            break;
                        }
                    }
                }

                if (todayEventsCount > 1) {
                    returnValue.add(mTodayHeader);

                    for (int i = 0; i < todayEventsCount + alertCount; i++) {
                        if (previous.get(i) instanceof EventData && i != todayKeyEvent) {
                            returnValue.add(previous.get(i));
                        }
                    }
                }
            }
        }

        // Everything past the split index goes under tomorrow, including any alerts after it; e.g.
        // size 5 with a split at 3 adds items 3 and 4.
        if (todayEventsCount + alertCount != previous.size()) {
            returnValue.add(mTomorrowHeader);

            for (int i = todayEventsCount + alertCount; i < previous.size(); i++) {
                returnValue.add(previous.get(i));
            }
        }

        // Handle any tasks that need to be shown.
        List<Data> taskList = mTaskContentByProfile.getCachedItems(profile);

        if (taskList != null && taskList.size() > 0) {
            returnValue.add(mTaskContentByProfile.getTaskHeader());
            for (int i = 0; i < taskList.size(); i++) {
                returnValue.add(taskList.get(i));
            }
        }

        // Handle the Empty data type.
        if (previous.size() == 0 && alertCount == 0 && taskList != null && taskList.size() == 0) {
            returnValue.add(new EmptyData(EmptyData.THEME_FLY, R.string.calendar_free));
        }

        // Check to see if we need an empty item defined.
        if (returnValue.size() > 1 && !(returnValue.get(1) instanceof EmptyData)) {
            returnValue.add(new EmptyData());
        }

        return returnValue;
    }

    /**
     * An empty label, today's date icon and the profiles able to launch the app.
     */
    private AppLaunchData getAppLaunchInfo(List<Profile> profileList) {
        return new AppLaunchData("", CalendarContent.getCurrentDayIconResourceId(), profileList);
    }

    /**
     * Expects every item to be an EventData. Leading all-day events that do not start tomorrow are
     * skipped, and the first item that is timed or starts tomorrow ends the scan. It is returned
     * only if it does not start tomorrow, e.g. [all-day today, timed 10:00 today] gives the 10:00
     * event, and [all-day today, timed tomorrow] gives null.
     */
    @Override
    protected Data getDefaultItem(List<Data> items) {
        Data returnEvent = null;
        EventData eventData;
        int julianDay = Utilities.getJulianDayBasedOnTimeZone(Calendar.getInstance(TimeZone.getDefault()));

        for (Data data : items) {
            eventData = (EventData) data;
            if (!eventData.allDay || eventData.startJulianDay == julianDay + 1) {
                if (eventData.startJulianDay != julianDay + 1) {
                    returnEvent = eventData;
                }
                break;
            }
        }

        return returnEvent;
    }
}
