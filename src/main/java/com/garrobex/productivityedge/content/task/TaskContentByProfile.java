/*
 * Turns one profile's loaded data list, or the combined list when the profile is null, into the
 * rows of the task panel. The rows are an app-launch row, at most one alert, then overdue,
 * due-today, due-tomorrow and later sections each under a header, and finally an empty-state
 * message or a trailing EmptyData spacer. Alongside, it builds copies of today's and tomorrow's
 * tasks under calendar-flagged headers and caches them per profile, or in a unified list for null,
 * so getCachedItems can hand them to other content. Sorting uses the TaskDataComparator set on the
 * base class.
 */
package com.garrobex.productivityedge.content.task;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.content.AlertData;
import com.garrobex.productivityedge.content.AppLaunchData;
import com.garrobex.productivityedge.content.ContentByProfile;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.EmptyData;
import com.garrobex.productivityedge.content.HeaderData;
import com.garrobex.productivityedge.content.IntentHelper;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileHelper;
import com.garrobex.productivityedge.content.calendar.CalendarContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskContentByProfile extends ContentByProfile {

    /**
     * Header instances are built once and reused in every list. The two calendar headers are built
     * with the extra true flag and appear only in the cached lists.
     */
    private final HeaderData mTasksHeader;
    private final HeaderData mOverdueHeader;
    private final HeaderData mTodayHeader;
    private final HeaderData mTomorrowHeader;
    private final HeaderData mLaterHeader;
    private final HeaderData mCalTasksTodayHeader;
    private final HeaderData mCalTasksTomorrowHeader;

    /**
     * Filled only by getItems, and replaced wholesale on each call for that profile.
     */
    private HashMap<Profile, List<Data>> mCachedList;
    private List<Data> mUnifiedCachedList;

    private TaskContent mTaskContent;
    private CalendarContent mCalendarContent;

    public TaskContentByProfile(TaskContent taskContent, ProfileHelper profileHelper,
            IntentHelper intentHelper) {

        super(profileHelper, intentHelper);

        setComparator(new TaskDataComparator());

        mTasksHeader = new HeaderData(R.string.tasks_title);
        mOverdueHeader = new HeaderData(R.string.tasks_overdue_title);
        mTodayHeader = new HeaderData(R.string.tasks_due_today_title);
        mTomorrowHeader = new HeaderData(R.string.tasks_due_tomorrow_title);
        mLaterHeader = new HeaderData(R.string.tasks_later_title);
        mCalTasksTodayHeader = new HeaderData(R.string.tasks_due_today_title, true);
        mCalTasksTomorrowHeader = new HeaderData(R.string.tasks_due_tomorrow_title, true);

        mCachedList = new HashMap<>();
        mUnifiedCachedList = new ArrayList<>();

        mTaskContent = taskContent;
    }

    public void setCalendarContent(CalendarContent calendarContent) {
        mCalendarContent = calendarContent;
    }

    public void updateCalendarTasks() {
        // Requires setCalendarContent to have been called first, since mCalendarContent starts as
        // null.
        mCalendarContent.loadAll();
    }

    private AppLaunchData getAppLaunchInfo(List<Profile> profileList) {
        AppLaunchData appLaunch = new AppLaunchData(TaskContent.ICON_PACKAGE_NAME,
                R.drawable.ic_tasks_white_24dp, profileList);

        return appLaunch;
    }

    public HeaderData getTaskHeader() {
        return mTasksHeader;
    }

    public List<Data> getCachedItems(Profile profile) {

        if(profile == null) {
            return mUnifiedCachedList;
        }

        return mCachedList.get(profile);
    }

    @Override
    protected List<Data> getItems(List<Data> data, Profile profile) {
        List<Data> items = null;
        int size = data.size();
        int overdueFound = 0;
        int dueTodayFound = 0;
        int dueTomorrowFound = 0;
        int dueLaterFound = 0;
        int alertFound = 0;

        for (int i = 0; i < size; i++) {
            if (data.get(i) instanceof TaskData) {
                if (((TaskData)data.get(i)).isTaskOverdue()) {
                    overdueFound++;
                } else if (((TaskData)data.get(i)).isTaskDueToday()) {
                    dueTodayFound++;
                } else if (((TaskData)data.get(i)).isTaskDueTomorrow()) {
                    dueTomorrowFound++;
                } else if (((TaskData)data.get(i)).isTaskNotDue()) {
                    dueLaterFound++;
                }

            } else if (data.get(i) instanceof AlertData) {
                alertFound++;
            }
        }

        items = new ArrayList<Data>();
        List<Data> cacheList = new ArrayList<Data>();

        List<Profile> availableProfileList = new ArrayList<>();
        // For the combined view, the launch row lists every profile where the task app's launch
        // intent is available. For a single profile it lists that profile only when available.
        if(profile == null) {
            for(Profile p : profileHelper.getProfiles()) {
                if(intentHelper.isAvailable(intentHelper.getAppLaunchIntent(), p)) {
                    availableProfileList.add(p);
                }
            }
        } else {
            if(intentHelper.isAvailable(intentHelper.getAppLaunchIntent(), profile)) {
                availableProfileList.add(profile);
            }
        }

        items.add(getAppLaunchInfo(availableProfileList));

        // Stops at the first alert, so at most one alert row follows the launch row.
        for (int i = 0; i < size; i++) {
            if (data.get(i) instanceof AlertData) {
                items.add(data.get(i));
                break;
            }
        }

        if (overdueFound > 0) {
            items.add(mOverdueHeader);
            for (int i = 0; i < size; i++) {
                if (data.get(i) instanceof TaskData) {
                    if (((TaskData)data.get(i)).isTaskOverdue()) {
                        items.add(data.get(i));
                    }

                }
            }
        }

        if (dueTodayFound > 0) {
            items.add(mTodayHeader);

            cacheList.add(mCalTasksTodayHeader);

            for (int i = 0; i < size; i++) {
                if (data.get(i) instanceof TaskData) {
                    if (((TaskData)data.get(i)).isTaskDueToday()) {
                        items.add(data.get(i));
                        // A new TaskData is built from each task, so the cached objects are
                        // separate from the displayed rows.
                        cacheList.add(new TaskData(((TaskData)data.get(i))));
                    }

                }
            }

        }

        if (dueTomorrowFound > 0) {
            items.add(mTomorrowHeader);

            cacheList.add(mCalTasksTomorrowHeader);

            for (int i = 0; i < size; i++) {
                if (data.get(i) instanceof TaskData) {
                    if (((TaskData)data.get(i)).isTaskDueTomorrow()) {
                        items.add(data.get(i));
                        cacheList.add(new TaskData(((TaskData)data.get(i))));
                    }

                }
            }
        }

        if (dueLaterFound > 0) {
            items.add(mLaterHeader);
            for (int i = 0; i < size; i++) {
                if (data.get(i) instanceof TaskData) {
                    if (((TaskData)data.get(i)).isTaskNotDue()) {
                        items.add(data.get(i));
                    }

                }
            }

        }

        // The cache is replaced even when it is empty, so tasks that were due but no longer are do
        // not linger.
        if(profile == null) {
            mUnifiedCachedList = cacheList;
        } else {
            mCachedList.put(profile, cacheList);
        }

        int totalItems = overdueFound + dueTodayFound + dueTomorrowFound + dueLaterFound + alertFound;

        // Worked example: with no tasks and no alerts the list is [launch row, empty message].
        // Item 1 is then EmptyData, so no spacer is added.
        if (totalItems == 0) {
            items.add(new EmptyData(EmptyData.THEME_SPACE, R.string.tasks_today_empty));
        }

        // The launch row is always at index 0, so any content makes the size exceed 1. For [launch
        // row, overdue header, task] item 1 is a header and a trailing spacer is added, and the
        // same happens for [launch row, alert].
        if (items.size() > 1 && !(items.get(1) instanceof EmptyData)) {
            items.add(new EmptyData());
        }

        return items;
    }

    @Override
    protected TaskData getDefaultItem(List<Data> data) {
        return null;
    }
}
