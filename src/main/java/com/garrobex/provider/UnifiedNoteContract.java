package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract for unified note.
 */
public final class UnifiedNoteContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.note.provider";

  /**
   * Builds a unified {@link Uri} note contract
   *
   * @param contentUri The content uri.
   * @return The built unified {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Only the authority changes. The path, query and fragment pass through to the unified note
    // provider.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }
}
