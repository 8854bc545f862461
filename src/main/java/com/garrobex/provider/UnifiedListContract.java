package com.garrobex.provider;

import android.net.Uri;

/**
 * This is a unified list table contract that can be used by content resolvers to access
 * metadata associated with a table.
 */

public class UnifiedListContract extends ListItemContract {

  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.provider";

  /**
   * The authority for the provider notifications for use by the
   * {@link android.content.ContentResolver#registerContentObserver(android.net.Uri, boolean, android.database.ContentObserver)}
   * method.
   */
  public static final String NOTIFY_AUTHORITY = "com.garrobex.unified.notifier";

  /**
   * The content:// style URI for the list items
   */
  public static final Uri LISTITEM_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/list_item");

}
