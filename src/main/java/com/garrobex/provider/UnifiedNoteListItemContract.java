package com.garrobex.provider;

import android.net.Uri;

/**
 * This is a unified note list table contract that can be used by content resolvers to access
 * metadata associated with a table.
 */

public final class UnifiedNoteListItemContract  {

  private UnifiedNoteListItemContract() {
    // This class cannot be instantiated
  }

  /**
   * The content:// style URI for this table
   */
  public static final Uri CONTENT_URI = Uri.parse("content://" + UnifiedNoteContract.AUTHORITY + "/list_item");

  /**
   * The content:// style filter URI for this table
   */
  public static final Uri CONTENT_URI_FILTER = Uri.withAppendedPath(CONTENT_URI, "filter");

}
