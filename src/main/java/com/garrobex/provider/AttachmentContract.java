/*
 * Constants for an attachment content provider: its authority, a separate notifier authority, a
 * content URI built from the authority, and two format names.
 */
package com.garrobex.provider;

import android.net.Uri;
import android.provider.OpenableColumns;

public class AttachmentContract implements OpenableColumns
{
    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AttachmentContract.AUTHORITY);

    /**
     * This is a compile-time constant, so CONTENT_URI above gets the full value even though it is
     * declared earlier.
     */
    public static final String AUTHORITY = "com.garrobex.attachment.provider";

    public static final String NOTIFY_AUTHORITY = "com.garrobex.attachment.notifier";

    public static final String FORMAT_RAW = "RAW";

    public static final String FORMAT_THUMBNAIL = "THUMBNAIL";
}
