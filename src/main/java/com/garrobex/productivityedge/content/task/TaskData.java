/*
 * Holds one task row's fields and works out day-based due checks and pending writes for it. The
 * constructors turn the state bits into hasReminder and completed, and build a view intent for the
 * task's item URI, which they pass to the IntentData base. Each due check takes the calendar day
 * of dueDate as read in the task's own zone, rebuilds it as a device-zone midnight, and compares
 * that with a device-zone date. getCompleteTaskUpdate and getPushTaskUpdate return a type-1
 * TaskUpdateData only when a ContentProviderClient was supplied, and null otherwise; the write
 * happens when update() is called on that object.
 */
package com.garrobex.productivityedge.content.task;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.IntentData;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.task.provider.TaskContract;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Data object for tasks
 */
public class TaskData extends IntentData {
    /**
     * The zone used to read the calendar day of dueDate; TaskLoader passes UTC.
     */
    public final TimeZone timeZone;

    public final long account;

    public final int id;

    public final String title;

    public final String detail;

    public final boolean hasReminder;

    public final boolean completed;

    /**
     * Epoch milliseconds; 0 means no due date, so every due check returns false and isTaskNotDue
     * depends only on completed.
     */
    public final long dueDate;

    /**
     * Null when the eight-argument constructor is used, in which case both update getters return
     * null.
     */
    private ContentProviderClient mContentProviderClient;

    public TaskData(final Profile profile, final int id, final long account, final String title, final String detail,
            final long dueDate, final TimeZone timeZone, final long state) {
        // Passes a null client, so a task built this way cannot produce update objects.
        this (profile, id, account, title, detail, dueDate, timeZone, state, null);

    }

    public TaskData(final Profile profile, final int id, final long account, final String title, final String detail,
            final long dueDate, final TimeZone timeZone, final long state,
            final ContentProviderClient contentProviderClient) {
        // getIntentTemplate is static because it runs inside the super call, before any field of
        // this object is set.
        super(profile, getIntentTemplate(id));

        this.id = id;
        this.account = account;
        this.title = title;
        this.detail = detail;
        this.dueDate = dueDate;
        this.timeZone = timeZone;

        // state bit flags: 2 = has reminder, 1 = completed
        this.hasReminder = (state & 2L) != 0;
        // Example: state 3 sets both flags, state 2 marks an open task with a reminder, and any
        // higher bits are ignored.
        this.completed = (state & 1L) != 0;

        mContentProviderClient = contentProviderClient;
    }

    /**
     * Copy constructor.
     */
    public TaskData(final TaskData taskData) {
        // Builds a fresh intent template from the id rather than reusing the source's intent.
        super(taskData.profile, getIntentTemplate(taskData.id));

        this.id = taskData.id;
        this.account = taskData.account;
        this.title = taskData.title;
        this.detail = taskData.detail;
        this.dueDate = taskData.dueDate;
        this.timeZone = taskData.timeZone;
        this.hasReminder = taskData.hasReminder;
        this.completed = taskData.completed;
        // The copy shares the same client reference, so it can also build updates against that
        // provider.
        this.mContentProviderClient = taskData.mContentProviderClient;
    }

    public boolean isTaskDueToday() {
        final Calendar today = new GregorianCalendar(TimeZone.getDefault());
        return isTaskDueOnDate(today);
    }

    public boolean isTaskDueTomorrow() {
        final Calendar tomorrow = new GregorianCalendar(TimeZone.getDefault());
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        return isTaskDueOnDate(tomorrow);
    }

    public boolean isTaskPastDue() {
        final Calendar yesterday = new GregorianCalendar(TimeZone.getDefault());
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Matches only a due date that falls exactly on yesterday; earlier dates return false
        // here, while isTaskOverdue covers every day before today.
        return isTaskDueOnDate(yesterday);
    }

    public boolean isTaskDueOnDate(final Calendar calendarDate) {
        boolean result = false;

        if (dueDate != 0) {
            // Reads the day in the task's zone and rebuilds it in the device zone, so the date
            // keeps its own day. Example: 10 March 00:00 UTC viewed at UTC-5 is 9 March 19:00, but
            // this still yields 10 March.
            final Calendar savedDueDate = new GregorianCalendar(timeZone);
            savedDueDate.setTimeInMillis(dueDate);
            final Calendar localDueDate = new GregorianCalendar(TimeZone.getDefault());
            localDueDate.set(Calendar.YEAR, savedDueDate.get(Calendar.YEAR));
            localDueDate.set(Calendar.MONTH, savedDueDate.get(Calendar.MONTH));
            localDueDate.set(Calendar.DAY_OF_MONTH, savedDueDate.get(Calendar.DAY_OF_MONTH));
            localDueDate.set(Calendar.HOUR_OF_DAY, 0);
            localDueDate.set(Calendar.MINUTE, 0);
            localDueDate.set(Calendar.SECOND, 0);
            localDueDate.set(Calendar.MILLISECOND, 0);

            // check the year and day of the year both are the same.
            result = calendarDate.get(Calendar.YEAR) == localDueDate.get(Calendar.YEAR) &&
                    calendarDate.get(Calendar.DAY_OF_YEAR) == localDueDate.get(Calendar.DAY_OF_YEAR);
        }

        return result;
    }

    /**
     * Overrides default behavior of IntentData
     */
    @Override
    public int getDataType() {
        return TYPE_TASK;
    }

    /**
     * Compares two midnights, so a task due today is not overdue, and a completed task never is.
     */
    public boolean isTaskOverdue() {
        boolean result = false;
        if (dueDate != 0) {
            final Calendar savedDueDate = new GregorianCalendar(timeZone);
            savedDueDate.setTimeInMillis(dueDate);
            final Calendar localDueDate = new GregorianCalendar(TimeZone.getDefault());
            localDueDate.set(Calendar.YEAR, savedDueDate.get(Calendar.YEAR));
            localDueDate.set(Calendar.MONTH, savedDueDate.get(Calendar.MONTH));
            localDueDate.set(Calendar.DAY_OF_MONTH, savedDueDate.get(Calendar.DAY_OF_MONTH));
            localDueDate.set(Calendar.HOUR_OF_DAY, 0);
            localDueDate.set(Calendar.MINUTE, 0);
            localDueDate.set(Calendar.SECOND, 0);
            localDueDate.set(Calendar.MILLISECOND, 0);

            final Calendar localDate = new GregorianCalendar(TimeZone.getDefault());

            localDate.setTime(new Date());
            localDate.set(Calendar.HOUR_OF_DAY, 0);
            localDate.set(Calendar.MINUTE, 0);
            localDate.set(Calendar.SECOND, 0);
            localDate.set(Calendar.MILLISECOND, 0);

            result = localDueDate.getTimeInMillis() < localDate.getTimeInMillis() && !completed;
        }
        return result;
    }

    /**
     *
     * @return if there is no due date and it is not completed, then it is
     *         considered to be "not due".
     */
    public boolean isTaskNotDue() {
        return dueDate == 0 && !completed;
    }

    public TaskUpdateData getCompleteTaskUpdate() {
        TaskUpdateData data = null;
        final ContentValues values = new ContentValues();

        if (mContentProviderClient != null) {

            // Toggles the task. A completed task gets complete "0" and an empty completed_date. An
            // open task gets "1" and today's date as yyyy-mm-dd from java.sql.Date.toString.
            values.put("complete", "" + (completed ? 0 : 1));
            if (!completed) {
                values.put("completed_date", (new java.sql.Date(new Date().getTime())).toString());
            }
            else {
                values.put("completed_date", "");
            }

            // Appends the id to the suffixed content URI, then Utilities.getProfileUri adapts it
            // to this task's profile.
            final Uri uri = Utilities.getProfileUri(Uri.parse(TaskContract.CONTENT_URI_WITH_SUFFIX + "/" + id), profile);
            data = new TaskUpdateData(mContentProviderClient, uri, 1,
                    values);
        }
        return data;
    }

    public TaskUpdateData getPushTaskUpdate() {
        TaskUpdateData data = null;
        final ContentValues values = new ContentValues();

        if (mContentProviderClient != null) {

            final Calendar tomorrow = new GregorianCalendar(TimeZone.getDefault());
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            // Sets due_date to tomorrow's device-zone date as yyyy-mm-dd, whatever the current due
            // date is; toString drops the time of day.
            values.put("due_date", (new java.sql.Date(tomorrow.getTime().getTime()))
                    .toString());

            final Uri uri = Utilities.getProfileUri(Uri.parse(TaskContract.CONTENT_URI_WITH_SUFFIX + "/" + id), profile);
            data = new TaskUpdateData(mContentProviderClient, uri, 1,
                    values);
        }
        return data;
    }

    private static Intent getIntentTemplate(int id) {
        // Builds the same base-plus-id path as the update URIs, here through appendPath, and tags
        // it with the task item MIME type.
        final Uri uri = TaskContract.CONTENT_URI_WITH_SUFFIX.buildUpon().appendPath(String.valueOf(id)).build();
        return new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "vnd.android.cursor.item/vnd.blackberry.task");
    }
}
