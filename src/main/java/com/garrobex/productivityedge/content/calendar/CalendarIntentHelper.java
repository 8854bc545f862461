/*
 * Supplies the calendar's two intents: one to create an event that starts at the next quarter
 * hour, and one to open the calendar at the current time.
 */
package com.garrobex.productivityedge.content.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.CalendarContract;

import com.garrobex.productivityedge.content.IntentHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarIntentHelper extends IntentHelper {
    private Resources mResources;

    public CalendarIntentHelper(Context context, Resources resources) {
        super(context);
        mResources = resources;
    }

    /**
     * Always rounds up to the next quarter hour, so 10:07 becomes 10:15, 10:15 becomes 10:30 and
     * 10:50 becomes 11:00. Calendar.add carries 23:50 over to 00:00 on the next day. Seconds and
     * milliseconds are then zeroed.
     */
    @Override
    public Intent getActionIntent() {
        final Calendar time = Calendar.getInstance(TimeZone.getDefault(), mResources.getConfiguration().locale);
        final int minute = time.get(Calendar.MINUTE);

        if (minute < 15) {
            time.set(Calendar.MINUTE, 15);
        } else if (minute < 30) {
            time.set(Calendar.MINUTE, 30);
        } else if (minute < 45) {
            time.set(Calendar.MINUTE, 45);
        } else {
            time.set(Calendar.MINUTE, 0);
            time.add(Calendar.HOUR_OF_DAY, 1);
        }

        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context, such as the service CalendarContent passes in.
        return new Intent(Intent.ACTION_INSERT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.getTimeInMillis());
    }

    /**
     * Builds a calendar provider time URI ending in the current epoch milliseconds, which opens
     * the calendar app's view at that moment.
     */
    @Override
    public Intent getAppLaunchIntent() {
        final Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, System.currentTimeMillis());
        return new Intent(Intent.ACTION_VIEW).setData(builder.build());
    }
}
