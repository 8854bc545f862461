package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract for unified calendar.
 */
public final class UnifiedCalendarContract extends UnifiedContract {

  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.calendar.provider";


  /**
   * Builds a Unified calendar {@link Uri} based on the given ContentURI
   *
   * @param contentUri The content URI to be changed to unified calendar content uri.
   * @return The built unified calendar {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Only the authority changes. Path, query and fragment from contentUri pass through to the
    // unified calendar provider unchanged.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }
}
