package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract for unified settings.
 */
public final class UnifiedSettingsContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.settings.provider";

  /**
   * Builds a Unified settings {@link Uri} based on the given ContentURI
   *
   * @param contentUri The content URI to be changed to unified settings content uri.
   * @return The built unified settings {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Only the authority changes. The path, query and fragment from contentUri pass through to the
    // unified settings provider unchanged.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }
}
