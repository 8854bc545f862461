package com.garrobex.provider;

import android.provider.BaseColumns;

/**
 * Columns shared by the list item views of the providers; each provider's list item contract adds
 * its own columns to these.
 */
public class ListItemContract {

  protected ListItemContract() {
  }

  /**
   * The columns of a list item row.
   */
  public interface ListItemColumns extends BaseColumns {
    public static final String ACCOUNT_ID = "account_id";
    public static final String MIME_TYPE = "mime_type";
    public static final String STATE = "state";
    public static final String TIMESTAMP = "timestamp";
  }
}
