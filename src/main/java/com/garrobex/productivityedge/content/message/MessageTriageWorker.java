/*
 * Checks in the background, after a fixed delay, whether a message with a given entity URI still
 * exists in the message provider for one user profile, and if it does, tells the service to hide
 * its content. doInBackground sleeps, runs the query and records the result in mDeleted, and
 * onPostExecute then reads that flag on the main thread.
 */
package com.garrobex.productivityedge.content.message;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.provider.MessageContract;

public class MessageTriageWorker extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "MessageTriageWorker";

    private static final String MESSAGES_URI = "entity_uri";

    private static final String[] MESSAGES_PROJECTION = {
            MESSAGES_URI, // 0
    };

    private static final String MESSAGES_CLAUSE_WHERE =
            MESSAGES_URI + "=?";


    /**
     * Delay in milliseconds before the query runs.
     */
    final int TIME_OUT = 1500;

    /**
     * Starts true, so any path that finds no row leaves the message treated as deleted.
     */
    boolean mDeleted = true;
    EdgeService mService = null;

    private final ContentResolver mContentResolver;
    private Profile mQueryProfile;
    private final String mUri;


    public MessageTriageWorker(Profile queryProfile,ContentResolver contentResolver, EdgeService service, String Uri) {
        super();
        mQueryProfile = queryProfile;
        mContentResolver = contentResolver;
        mUri = Uri;
        mService = service;
    }


    @Override
    protected  Void doInBackground(Void... params) {
        Cursor cursor;

        // An interrupt only cuts the wait short; the query still runs afterwards.
        try { Thread.sleep(TIME_OUT); }
        catch (InterruptedException e) { e.printStackTrace(); }

        cursor = Utilities.safeQuery(mContentResolver,
                Utilities.getProfileUri(MessageContract.Message.CONTENT_URI, mQueryProfile),
                MESSAGES_PROJECTION,
                MESSAGES_CLAUSE_WHERE,
                new String[]{ String.valueOf(mUri)}, null);

        if (cursor != null) {
            // No row, or a null cursor below, counts as deleted; more than one row is logged but
            // still counts as present.
            if (!cursor.moveToFirst()) {
                mDeleted = true;
            }
            else {
                if (cursor.getCount() > 1) {
                    Log.w(TAG, "Found more than one instance of message...");
                }
                mDeleted = false;
            }
            cursor.close();
        }
        else mDeleted = true;
        return  null;
    }


    @Override
    protected  void onPostExecute(Void param) {
        if (!mDeleted) mService.hideContent (true);
    }

}
