package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract for unified analytics.
 */
public final class UnifiedAnalyticsContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.analytics.provider";

  /**
   * Builds a unified analytics {@link Uri}
   *
   * @param contentUri The content uri.
   * @return The built unified {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Swaps in the analytics authority and leaves the rest of contentUri unchanged, including any
    // query parameters.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }
}
