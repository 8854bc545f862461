package com.garrobex.provider;

import android.net.Uri;

public class UnifiedCertificateContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.cert.provider";

  /**
   * Builds a Unified certificate {@link Uri} based on the given ContentURI
   *
   * @param contentUri The content URI to be changed to unified certificate content uri.
   * @return The built unified certificate {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Delegates to the shared helper in UnifiedContract, which replaces only the authority and
    // keeps the path, query and fragment.
    return buildUnifiedUri(contentUri, AUTHORITY);
  }
}
