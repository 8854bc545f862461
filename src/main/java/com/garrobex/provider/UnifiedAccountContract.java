package com.garrobex.provider;

import android.net.Uri;

/**
 * Unified account contains the list of accounts.
 */
public final class UnifiedAccountContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.account.provider";

  /**
   * The authority for the unified account provider notifications for use by the
   * {@link android.content.ContentResolver#registerContentObserver(android.net.Uri, boolean, android.database.ContentObserver)}
   * method.
   */
    public static final String NOTIFY_AUTHORITY = "com.garrobex.unified.account.notifier";

  /**
   * Builds a Unified account {@link Uri} based on the given ContentURI
   *
   * @param contentUri The content URI to be changed to unified account content uri.
   * @return The built unified account {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Only the authority is replaced. The scheme, path, query and fragment of contentUri carry
    // over, so the same path is asked of the unified account provider instead.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }

}
