package com.garrobex.provider;

import android.net.Uri;

/**
 * Base interface for Unified content.
 * Extending content providers should use this base class for their common functionality.
 */
public abstract class UnifiedContract {

  /**
   * Builds a Unified Content {@link Uri}. This method builds a basic
   * Unified Content URI by replacing the authority.
   *
   * @param contentUri          The content URI to be changed to unified content content uri
   * @param authorityString the authority string to use.
   * @return The built unified content {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri, String  authorityString) {
    return contentUri.buildUpon().authority(authorityString).build();
  }

}
