package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract for unified search.
 */
public final class UnifiedSearchContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.search.provider";

  /**
   * The authority for unified search provider notifications.
   */
  public static final String NOTIFY_AUTHORITY = "com.garrobex.unified.search.notifier";

  /**
   * Builds a unified {@link Uri} search contract
   *
   * @param contentUri The content uri.
   * @return The built unified {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Only the authority of contentUri is replaced. The remote search launch URI below uses a
    // separate hub authority and is never produced or changed by this method.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }

  /**
     Base Uri for launching remote search from other applications
   */
  public static final Uri REMOTE_SEARCH_LAUNCH_URI = Uri.parse("content://com.garrobex.hub/remotesearch/");

  /**
     Query Parameter for the source folder id from which the search will be initiated.
   */
  public static final String QUERY_PARAMETER_REMOTESEARCH_SOURCE_FOLDER_ID = "source_folder_id";

  /**
    Query Parameter for the remote search folder id.
   */
  public static final String QUERY_PARAMETER_REMOTESEARCH_FOLDER_ID = "remote_search_folder_id";

  /**
    Query Parameter for the remote search account ids.
   */
  public static final String QUERY_PARAMETER_REMOTESEARCH_ACCOUNT_IDS = "remote_search_account_ids";
}
