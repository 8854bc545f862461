package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract for unified message.
 */
public final class UnifiedMessageContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.message.provider";

  /**
   * Builds a unified {@link Uri} message contract
   *
   * @param contentUri The content uri.
   * @return The built unified {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Only the authority changes. The path, query and fragment of contentUri reach the unified
    // message provider unchanged.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }
}
