package stubs.apps;

import android.net.Uri;

import com.garrobex.task.provider.TaskContract;
import com.garrobex.task.provider.TaskListItemContract;

import stubs.TableProvider;

/**
 * Stand-in for the tasks app's provider, content://com.garrobex.task.provider: "task" rows
 * (account_id, subject, body, due_date and completed_date as yyyy-mm-dd, complete 0/1, reminder
 * 0/1), read through the "list_item" view, where due_date is the due day's UTC midnight in epoch
 * ms (0 when none) and state holds the bits 1 = completed, 2 = has a reminder. A change of a task
 * is also announced on the list items' URI.
 */
public class TaskProvider extends TableProvider {

    /**
     * Installs a provider under the given authorities ("10@com.garrobex.task.provider" for profile
     * 10's), or under com.garrobex.task.provider.
     */
    public static TaskProvider register(String... authorities) {
        return register(TaskProvider.class,
                authorities.length == 0 ? new String[] {TaskContract.AUTHORITY} : authorities);
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE task (_id INTEGER PRIMARY KEY, account_id INTEGER, subject TEXT, body TEXT,"
                        + " due_date TEXT, complete INTEGER NOT NULL DEFAULT 0, completed_date TEXT,"
                        + " reminder INTEGER NOT NULL DEFAULT 0)",
                "CREATE VIEW list_item AS SELECT _id, account_id, subject, body,"
                        + " COALESCE(strftime('%s', due_date) * 1000, 0) AS due_date,"
                        + " (complete != 0) | ((reminder != 0) << 1) AS state, completed_date FROM task"};
    }

    @Override
    protected void notifyChange(Uri uri) {
        super.notifyChange(uri);
        super.notifyChange(TaskListItemContract.CONTENT_URI);
    }
}
