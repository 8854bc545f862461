/*
 * Loads tasks from a stub task provider through TaskLoader.background and checks each task's due
 * day, completion and reminder. It then runs the complete and push updates that TaskData hands
 * out, and loads again to see them written back. setUp registers the provider and builds the
 * loader on a LoaderBed, so no host or screen is involved. task() inserts the rows, and load()
 * keys the results by title, so titles must be unique.
 */
package com.garrobex.productivityedge.content.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.LoaderBed;
import com.garrobex.task.provider.TaskContract;
import com.garrobex.task.provider.TaskListItemContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import stubs.apps.TaskProvider;

@RunWith(RobolectricTestRunner.class)
public class TaskLoaderTest {
    private ContentResolver mResolver;
    private TaskLoader mLoader;

    @Before
    public void setUp() {
        // The provider is registered under its plain authority and under its "0@"-prefixed form,
        // so queries by either name reach it.
        TaskProvider.register(TaskContract.AUTHORITY, "0@" + TaskContract.AUTHORITY);
        LoaderBed bed = new LoaderBed().client(BaseContent.DEFAULT_CONTENT_PROVIDER, TaskListItemContract.CONTENT_URI);
        mResolver = bed.resolver;
        TaskContent content = new TaskContent(bed.service, mResolver, bed.inflater, bed.service.getResources(), bed.root);
        // TaskContent and TaskLoader share the bed's service, resolver and clients, so the loader
        // reads the rows that task() inserts.
        mLoader = new TaskLoader(content, bed.service, bed.profile, bed.clients, null, false);
    }

    @Test
    public void loadsEveryTaskWithItsDueDayAndStateAndCompletesAndPushesThroughTheProvider() {
        LocalDate today = LocalDate.now();
        task("Call", today, 0, 1);
        task("Pay", today.plusDays(1), 0, 0);
        task("File", today.minusDays(3), 0, 0);
        task("Read", null, 0, 0);
        // "Done" is past due by date, yet counts as not overdue while it is complete.
        task("Done", today.minusDays(3), 1, 0);

        Map<String, TaskData> tasks = load();

        assertEquals(5, tasks.size());
        assertTrue(tasks.get("Call").isTaskDueToday());
        assertTrue(tasks.get("Call").hasReminder);
        assertTrue(tasks.get("Pay").isTaskDueTomorrow());
        assertTrue(tasks.get("File").isTaskOverdue());
        assertTrue(tasks.get("Read").isTaskNotDue());
        assertTrue(tasks.get("Done").completed);
        assertFalse(tasks.get("Done").isTaskOverdue());

        // Completing "Done", which is already complete, makes it incomplete, so it shows overdue
        // again; completing "Call" keeps its reminder; pushing "File", three days late, moves it
        // to tomorrow.
        tasks.get("Call").getCompleteTaskUpdate().update();
        tasks.get("File").getPushTaskUpdate().update();
        tasks.get("Done").getCompleteTaskUpdate().update();
        tasks = load();

        assertTrue(tasks.get("Call").completed);
        assertTrue(tasks.get("Call").hasReminder);
        assertTrue(tasks.get("File").isTaskDueTomorrow());
        assertTrue(tasks.get("Done").isTaskOverdue());
    }

    private void task(String subject, LocalDate due, int complete, int reminder) {
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        // The due day is stored in ISO form, for example 2024-05-01 from LocalDate.toString, and a
        // null day is stored as null, which loads as not due.
        values.put("due_date", due == null ? null : due.toString());
        values.put("complete", complete);
        values.put("reminder", reminder);
        mResolver.insert(TaskContract.CONTENT_URI_WITH_SUFFIX, values);
    }

    private Map<String, TaskData> load() {
        Map<String, TaskData> tasks = new HashMap<>();
        for (Data data : mLoader.background()) {
            // The map is keyed by title, so of two tasks with one title only the last one loaded
            // is kept.
            tasks.put(((TaskData) data).title, (TaskData) data);
        }
        return tasks;
    }
}
