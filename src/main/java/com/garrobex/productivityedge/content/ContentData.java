/*
 * Base for list items that act through a content provider client, URI and values; subclasses
 * supply update() for taps and a log name, and the three ACTION constants are the codes this base
 * defines.
 */
package com.garrobex.productivityedge.content;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.net.Uri;

public abstract class ContentData implements Data {
    public static final int ACTION_INSERT = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_DELETE = 2;

    protected ContentProviderClient mContentProviderClient;
    protected Uri mUri;
    protected ContentValues mValues;
    protected int mType;

    public abstract void update();
    public abstract String getLogName();
}
