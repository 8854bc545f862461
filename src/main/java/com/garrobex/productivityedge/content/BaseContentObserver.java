/*
 * Watches content for one profile and answers each change by switching on the content's progress
 * indicator and re-querying that profile with a refresh afterwards.
 */
package com.garrobex.productivityedge.content;

import android.database.ContentObserver;
import android.net.Uri;

public class BaseContentObserver extends ContentObserver {
    protected final BaseContent mContent;
    public final Profile profile;

    public BaseContentObserver(final BaseContent content, final Profile profile) {
        // With a null Handler, onChange runs on the thread that delivers the notification instead
        // of being posted to a Handler.
        super(null);
        mContent = content;
        this.profile = profile;
    }

    @Override
    public void onChange(final boolean selfChange) {
        mContent.enableProgress(true);
        mContent.query(profile, true);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        mContent.enableProgress(true);
        mContent.query(profile, true);
    }
}
