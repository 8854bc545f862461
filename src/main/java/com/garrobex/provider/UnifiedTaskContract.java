package com.garrobex.provider;

import android.net.Uri;

/**
 * Contract for unified tasks.
 */
public final class UnifiedTaskContract extends UnifiedContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.unified.task.provider";

  /*
   * Sort order for listing of Tasks
   */
  public interface SortOrder{
    /**
     * Sort by Task Title
     */
    public static final String TITLE = "title";
    /**
     * Sort by Task Priority
     */
    public static final String PRIORITY = "priority";
    /**
     * Sort by Task Due Date
     */
    public static final String DUE_DATE = "due_date";
    /**
     * Sort by Task creation date
     */
    public static final String CREATION_DATE = "creation_date";
    }

  /**
   * Builds a unified {@link Uri} task contract
   *
   * @param contentUri The content uri.
   * @return The built unified {@link Uri}.
   */
  public static Uri buildUnifiedUri(Uri contentUri) {
    // Only the authority is replaced. Task tag URIs and the task list item URI are built on this
    // same authority, so all three reach one provider.
    return contentUri.buildUpon().authority(AUTHORITY).build();
  }
}
