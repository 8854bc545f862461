package com.garrobex.productivityedge.content;

import android.os.AsyncTask;
import android.util.Log;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for asynchronously loading data.
 */
public abstract class DataLoader extends AsyncTask<Void, Void, List<Data>> {
    /**
     * Wait before re-running a failed load, in ms.
     */
    private static final long DELAY_ERROR_EXTENDED_RELOAD = 5000; // ms (5 seconds)
    protected static final int MAX_CURSOR_READ_STEP_RETRIES = 10;
    protected static final long MAX_CURSOR_READ_STEP_RETRY_MILLIS = 10; // ms

    protected final int mAppNameResourceId;
    protected final BaseContent mContent;
    protected final Profile mQueryProfile;
    protected final ProfileHelper mProfileHelper;
    protected final SettableAdapter mAdapter;
    /**
     * Never set to true in this class; when true at post-execute, the load counts as failed and an
     * alert replaces the results.
     */
    protected boolean mReload;
    final boolean mRefreshAfterLoad;
    protected EdgeService mService = null;

    public DataLoader(BaseContent content, EdgeService service, ProfileHelper profileHelper,
            Profile profile, SettableAdapter adapter, boolean refreshAfterLoad,
            int appNameResourceId) {
        mContent = content;
        mService = service;
        mProfileHelper = profileHelper;
        mQueryProfile = profile;
        mAdapter = adapter;
        mAppNameResourceId = appNameResourceId;
        mRefreshAfterLoad = refreshAfterLoad;
        mReload = false;
    }

    @Override
    protected List<Data> doInBackground(Void... params) {
        List<Data> datas = new ArrayList<Data>();
        // Disabled or cancelled content yields an empty list, never null, so onPostExecute always
        // has a list for the adapter.
        if (mContent.isEnabled() && !isCancelled()) {
            datas = background(params);
        }

        return datas;
    }

    @Override
    protected void onPostExecute(List<Data> datas) {
        super.onPostExecute(datas);
        boolean startRefresh = false;

        // A failed load's results are never published; the alert set below takes their place.
        if (!mReload) {
            mAdapter.setItemsNoRefresh(datas, mQueryProfile);
        }

        // When disabled or cancelled, neither retry nor refresh runs, but a successful result was
        // still handed to the adapter above.
        if (mContent.isEnabled() && !isCancelled()) {
            if (mReload) {
                // load error, show "error" message and schedule another reload in a little bit
                Runnable retryLoader = new Runnable() {
                    @Override
                    public void run() {
                        Log.w("DataLoader", "retry load after error ...");
                        mContent.load(mRefreshAfterLoad);
                    }
                };

                List<Data> lines = new ArrayList<Data>(1);
                AlertData alertData;
                // -1 means no app name resource was given.
                if (mAppNameResourceId == -1) {
                    // no app name available, use a generic error message
                    alertData = new AlertData(R.string.generic_error_alert_text);
                } else {
                    if (mProfileHelper.isManagedProfile(mQueryProfile)) {
                        alertData = new AlertData(R.string.loading_error_alert_text,
                                mAppNameResourceId, R.string.generic_error_alert_work_text);
                    } else {
                        alertData = new AlertData(R.string.loading_error_alert_text,
                                mAppNameResourceId, R.string.generic_error_alert_personal_text);
                    }
                }
                lines.add(alertData);
                mAdapter.setItemsNoRefresh(lines, mQueryProfile);
                // Each failed load schedules one full reload after 5000 ms, so failures keep
                // retrying for as long as loads fail.
                Utilities.runDelayed(retryLoader, DELAY_ERROR_EXTENDED_RELOAD);
                startRefresh = true; // needed to see the change in Adapter
            }

            // loading is complete, perform the refresh if necessary
            if ((mRefreshAfterLoad && !mReload) || startRefresh) {
                mContent.startRefresh(new ContentRefresher(mContent, mService, mContent.profileHelper, mAdapter, false));
            }
        }
    }

    /**
     * Data loader override for functionality in background (separate thread) to retrieve
     * updated data.
     *
     * @param params Ignored.
     * @return The new list of updated data.  Note: {@code null} must never be returned.
     */
    protected abstract List<Data> background(Void... params);
}
