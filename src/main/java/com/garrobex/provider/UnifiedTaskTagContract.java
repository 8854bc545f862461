package com.garrobex.provider;

import android.net.Uri;

/**
 * Unified tag contract for tasks.
 */
public final class UnifiedTaskTagContract extends UnifiedContract {

  /**
   * Builds a common unified {@link Uri} for tag contract
   *
   * @param contentUri the content uri source
   * @return The built unified {@link Uri}
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Tags have no authority of their own. They go to the unified task provider, the same one used
    // for tasks.
    return contentUri.buildUpon().authority(UnifiedTaskContract.AUTHORITY).build();
  }

  /*
   * Sort order for listing of Tags
   */
  public interface SortOrder{
    /**
     * Sort by Tag Name
     */
    public static final String NAME = "name";
  }
}
