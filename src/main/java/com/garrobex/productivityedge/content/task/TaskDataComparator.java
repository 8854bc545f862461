package com.garrobex.productivityedge.content.task;

import java.util.Comparator;

/**
 * Compares two tasks based on their due dates; greater is at the end of the list
 * Tasks with no due date are regarded as the last items in the list (like null in
 * the real world).
 */
public class TaskDataComparator implements Comparator<TaskData> {
    @Override
    public int compare(final TaskData lhs, final TaskData rhs) {
        long lhsDueDate;
        long rhsDueDate;

        // A due date of 0 becomes Long.MAX_VALUE, so undated tasks sort after all dated ones and
        // compare equal to each other.
        if (lhs.dueDate == 0) {
            lhsDueDate = Long.MAX_VALUE;
        }
        else {
            lhsDueDate = lhs.dueDate;
        }

        if (rhs.dueDate == 0) {
            rhsDueDate = Long.MAX_VALUE;
        }
        else {
            rhsDueDate = rhs.dueDate;
        }

        return lhsDueDate < rhsDueDate ? -1 : lhsDueDate > rhsDueDate ? 1 : 0;
    }
}
