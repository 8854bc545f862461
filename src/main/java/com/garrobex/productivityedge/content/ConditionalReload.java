package com.garrobex.productivityedge.content;

import android.os.AsyncTask;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks on a background thread whether the app-launch profiles changed, then on the main thread
 * either fully reloads the content or only refreshes it.
 */
public class ConditionalReload extends AsyncTask<Void, Void, Boolean> {
    ContentToListItemAdapter mDataAdapter;

    boolean mRefresh;
    boolean mScrollToTop;

    IntentHelper intentHelper;
    ProfileHelper profileHelper;
    Profile profile;

    Set<Profile> invalidExistingAppLaunchItems;
    Set<Profile> validExistingAppLaunchItems;
    Set<Profile> newAppLaunchItems;

    BaseContent mContent;

    public ConditionalReload(final BaseContent content, final ContentToListItemAdapter dataAdapter, final IntentHelper intentHelper, final ProfileHelper profileHelper, final Profile profile, final boolean refresh, final boolean scrollToTop) {
        invalidExistingAppLaunchItems = new HashSet<>();
        validExistingAppLaunchItems = new HashSet<>();
        newAppLaunchItems = new HashSet<>();
        this.intentHelper = intentHelper;
        this.profileHelper = profileHelper;
        this.profile = profile;
        mDataAdapter = dataAdapter;
        mContent = content;
        mScrollToTop = scrollToTop;
        mRefresh = refresh;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        mDataAdapter.checkProfiles(intentHelper, validExistingAppLaunchItems, invalidExistingAppLaunchItems, newAppLaunchItems);
        // The package list changed if there are new or invalid items, or the adapter asks for a reset.
        return !validExistingAppLaunchItems.containsAll(newAppLaunchItems) ||
                !invalidExistingAppLaunchItems.isEmpty() ||
                mDataAdapter.shouldResetProfiles();
    }

    @Override
    protected void onPostExecute(final Boolean isPackageListChanged) {
        super.onPostExecute(isPackageListChanged);
        boolean shouldRefreshAfterReset = false;
        boolean needsNewPermissions = mContent.shouldRequestPermissions();
        // Checked first: a permission change forces a reload regardless of the package check
        // result.
        if (mContent.mPermissionsNeeded != needsNewPermissions) {
            // Permission state has changed, so the content needs to be reloaded.
            mContent.mPermissionsNeeded = needsNewPermissions;
            shouldRefreshAfterReset = true;
        } else if (!mContent.mPermissionsNeeded) {
            // Only if the app does not need permissions do we need to test for changes.
            if (mDataAdapter != null && isPackageListChanged) {
                // Reload with the updated set of packages
                shouldRefreshAfterReset = true;
            }
        }
        if (shouldRefreshAfterReset) {
            // A full load with refresh takes the place of the plain refresh below.
            mContent.load(true);
        } else {
            // Otherwise refresh through startRefresh, which drops it if an unfinished refresher
            // exists and neither needs a scroll to top.
            mContent.startRefresh(new ContentRefresher(mContent, mContent.service, profileHelper, mDataAdapter, mScrollToTop, false));
        }
    }
}
