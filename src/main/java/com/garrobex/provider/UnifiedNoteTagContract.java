package com.garrobex.provider;

import android.net.Uri;

/**
 * Unified tag contract for notes.
 */
public final class UnifiedNoteTagContract extends UnifiedContract {

  /**
   * Builds a common unified {@link Uri} for tag contract
   *
   * @param contentUri the content uri source
   * @return The built unified {@link Uri}
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Tags have no authority of their own and are routed to the unified note provider.
    return contentUri.buildUpon().authority(UnifiedNoteContract.AUTHORITY).build();
  }
}
