package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract for the unified MimeType registry.
 */
public final class UnifiedMimeTypeRegistryContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.account.registry";

  /**
   * Builds a Unified MimeType registry {@link Uri} based on the given ContentURI
   *
   * @param contentUri The content URI to be changed to unified registry content uri.
   * @return The built unified registry {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // This authority is not the account provider's, even though both names share the account
    // prefix. Only the authority of contentUri is swapped.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }
}
