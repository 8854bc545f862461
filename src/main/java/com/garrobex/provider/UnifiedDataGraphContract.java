package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract for unified data graph.
 */
public final class UnifiedDataGraphContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.datagraph.provider";

  /**
   * The authority for unified data graph provider notifications for use by the
   * {@link android.content.ContentResolver#registerContentObserver(android.net.Uri, boolean, android.database.ContentObserver)}
   * method.
   */
  public static final String NOTIFY_AUTHORITY = "com.garrobex.unified.datagraph.notifier";

  /**
   * Builds a unified {@link Uri}
   *
   * @param contentUri The content uri.
   * @return The built unified {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Replaces only the authority, so the path and any query parameters of contentUri reach the
    // data graph provider.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }

  /**
   * Adds query mode to the URI as URI param.
   *
   * @param contentUri  {@link Uri} The uri where param is added.
   * @param queryAction The action (mode) how we want provider to work.
   * @return {@link Uri} uri with added param queryMode.
   */
  public static Uri appendQueryMode(Uri contentUri, int queryAction) {
    // The action is sent as decimal text, so 2 gives ?queryMode=2. On a URI that already has
    // queryMode, this adds a second value rather than replacing the first.
    return contentUri.buildUpon().appendQueryParameter("queryMode", Integer.toString(queryAction)).build();
  }
}
