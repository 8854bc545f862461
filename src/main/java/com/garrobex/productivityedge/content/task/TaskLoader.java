/*
 * Loads every task list item for one profile in the background and turns each row into a TaskData
 * that holds the default provider client and reads its due date in UTC. onPostExecute first hands
 * the list to DataLoader. Then, if the content is still enabled and the load was not cancelled, it
 * asks the profile's task content to refresh its calendar tasks. If the query returns a null
 * cursor, the loader flags a reload and returns an empty list.
 */
package com.garrobex.productivityedge.content.task;

import android.content.ContentProviderClient;
import android.database.Cursor;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataLoader;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.SettableAdapter;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.task.provider.TaskListItemContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Used to load tasks from Content Providers
 */
public class TaskLoader extends DataLoader {

    /**
     * Passed to every TaskData, so its day checks read the stored due date's UTC calendar day.
     */
    private static final TimeZone TASK_DUE_DATE_TIMEZONE = TimeZone.getTimeZone("UTC");

    private static final String TASK_ID = "_id";
    private static final String TASK_ACCOUNT_ID = "account_id";
    private static final String TASK_TITLE = "subject";
    private static final String TASK_BODY = "body";
    private static final String TASK_STATE = "state";
    private static final String TASK_DUE_DATE = "due_date";

    /**
     * The order of columns here does not matter, because indices are looked up by name below.
     */
    private static final String[] PROJECTION = {
            TASK_ID,
            TASK_ACCOUNT_ID,
            TASK_TITLE,
            TASK_BODY,
            TASK_STATE,
            TASK_DUE_DATE
    };

    /**
     * Keyed by provider name; this class reads only the DEFAULT_CONTENT_PROVIDER entry.
     */
    private final HashMap<String, ContentProviderClient> mContentProviderClientMap;
    private final TaskContent mTaskContent;

    public TaskLoader(
            final TaskContent content,
            final EdgeService service,
            final Profile queryProfile,
            final HashMap<String, ContentProviderClient> contentProviderClientMap,
            final SettableAdapter adapter,
            final boolean reloadOnFinish) {
        super(content, service, content.profileHelper, queryProfile, adapter, reloadOnFinish,
                R.string.type_tasks);

        mContentProviderClientMap = contentProviderClientMap;
        mTaskContent = content;
    }

    @Override
    protected List<Data> background(final Void... params) {
        final List<Data> returnValue = new ArrayList<Data>();

        final Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
        final Calendar utcCalendar = new GregorianCalendar(TASK_DUE_DATE_TIMEZONE);
        utcCalendar.set(Calendar.YEAR, localCalendar.get(Calendar.YEAR));
        utcCalendar.set(Calendar.MONTH, localCalendar.get(Calendar.MONTH));
        utcCalendar.set(Calendar.DAY_OF_MONTH, localCalendar.get(Calendar.DAY_OF_MONTH));
        utcCalendar.set(Calendar.HOUR_OF_DAY, 0);
        utcCalendar.set(Calendar.MINUTE, 0);
        utcCalendar.set(Calendar.SECOND, 0);
        utcCalendar.set(Calendar.MILLISECOND, 0);

        final Calendar utc2DayslaterCalendar = new GregorianCalendar(TASK_DUE_DATE_TIMEZONE);
        utc2DayslaterCalendar.set(Calendar.YEAR, localCalendar.get(Calendar.YEAR));
        utc2DayslaterCalendar.set(Calendar.MONTH, localCalendar.get(Calendar.MONTH));
        utc2DayslaterCalendar.set(Calendar.DAY_OF_MONTH, localCalendar
                .get(Calendar.DAY_OF_MONTH));
        utc2DayslaterCalendar.add(Calendar.DAY_OF_YEAR, 2);
        utc2DayslaterCalendar.set(Calendar.HOUR_OF_DAY, 0);
        utc2DayslaterCalendar.set(Calendar.MINUTE, 0);
        utc2DayslaterCalendar.set(Calendar.SECOND, 0);
        utc2DayslaterCalendar.set(Calendar.MILLISECOND, 0);

        // No selection or sort order is given, so every row under the profile-adapted list-item
        // URI comes back; a null result is handled below.
        final Cursor cursor = Utilities.safeQuery(mContentProviderClientMap.get(TaskContent.DEFAULT_CONTENT_PROVIDER),
                Utilities.getProfileUri(TaskListItemContract.CONTENT_URI, mQueryProfile), PROJECTION, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int idIndex = cursor.getColumnIndex(TASK_ID);
                final int accountIndex = cursor.getColumnIndex(TASK_ACCOUNT_ID);
                final int titleIndex = cursor.getColumnIndex(TASK_TITLE);
                final int detailIndex = cursor.getColumnIndex(TASK_BODY);
                final int stateIndex = cursor.getColumnIndex(TASK_STATE);
                final int dueDateIndex = cursor.getColumnIndex(TASK_DUE_DATE);

                // Starts on the first row and runs getCount passes, moving forward at the end of
                // each one.
                for (int i = 0; i < cursor.getCount(); i++) {
                    final int id = cursor.getInt(idIndex);
                    final long account = cursor.getLong(accountIndex);
                    final String title = cursor.getString(titleIndex);
                    final String detail = cursor.getString(detailIndex);
                    final long state = cursor.getLong(stateIndex);
                    // A value of 0 here means the task has no due date.
                    final long dueDate = cursor.getLong(dueDateIndex);

                    // Every task gets the same default client, which lets it build completion and
                    // push updates.
                    returnValue.add(new TaskData(mQueryProfile, id, account, title,
                            detail, dueDate, TASK_DUE_DATE_TIMEZONE, state, mContentProviderClientMap
                            .get(TaskContent.DEFAULT_CONTENT_PROVIDER)));
                    cursor.moveToNext();
                }
            }

            // Closed whether or not any rows were read.
            cursor.close();
        } else {
            // Sets the base loader's reload flag, and the empty list is returned.
            mReload = true;
        }

        return returnValue;
    }

    @Override
    protected void onPostExecute(final List<Data> taskList) {
        // The base class handles the result before the calendar refresh runs.
        super.onPostExecute(taskList);

        if (mContent.isEnabled() && !isCancelled()) {
            mTaskContent.getTaskContentByProfile().updateCalendarTasks();
        }
    }


}
