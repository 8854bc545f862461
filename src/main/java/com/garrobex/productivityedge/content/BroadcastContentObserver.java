/*
 * Answers a content change by enabling progress once, then re-querying every profile the
 * ProfileHelper currently lists instead of one fixed profile.
 */
package com.garrobex.productivityedge.content;

import android.net.Uri;

public class BroadcastContentObserver extends BaseContentObserver {
    private final ProfileHelper mProfileHelper;

    public BroadcastContentObserver(final BaseContent content, final ProfileHelper profileHelper) {
        // The inherited profile field is left null, since each change fans out over all current
        // profiles.
        super(content, null);
        mProfileHelper = profileHelper;
    }

    @Override
    public void onChange(final boolean selfChange) {
        mContent.enableProgress(true);
        for (final Profile profile : mProfileHelper.getProfiles()) {
            mContent.query(profile, true);
        }
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        mContent.enableProgress(true);
        for (final Profile profile : mProfileHelper.getProfiles()) {
            mContent.query(profile, true);
        }
    }
}
