package com.garrobex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the account provider: the accounts, their attributes and the attributes shared by
 * all accounts.
 */
public final class AccountContract {
  /**
   * The authority of the provider
   */
  public static final String AUTHORITY = "com.garrobex.account.provider";

  private AccountContract() {
  }

  /**
   * An account, one row of the account table.
   */
  public static final class Account implements BaseColumns {
    private Account() {
    }

    public static final String NAME = "name";
    public static final String TYPE = "type";

    /**
     * Colour of the account; may be NULL
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String COLOR = "color";
    public static final String APPLICATION_ICON = "application_icon";
    public static final String PACKAGE_NAME = "package_name";

    /**
     * Bitwise sum of the capabilities the account supports
     * <P>
     * Type: INTEGER (long)
     * </P>
     */
    public static final String CAPABILITIES = "capabilities";

    /**
     * Serial number of the profile holding the account; only the unified provider returns it
     * <P>
     * Type: INTEGER (long)
     * </P>
     */
    public static final String PROFILE_ID = "profile_id";

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/account");

    public static final String[] DEFAULT_PROJECTION = new String[] { _ID, NAME, TYPE, COLOR, APPLICATION_ICON, PACKAGE_NAME,
        CAPABILITIES };

    /**
     * The id and the colour, in this order.
     */
    public static final String[] COLOR_PROJECTION = new String[] { _ID, COLOR };
  }

  /**
   * An attribute of an account, keyed by account and name.
   */
  public static final class AccountAttribute implements BaseColumns {
    private AccountAttribute() {
    }

    public static final String ACCOUNT_KEY = "account_key";

    /**
     * The kind of attribute, grouping the attributes of one feature (e.g. AccountError)
     */
    public static final String PIM_TYPE = "pim_type";
    public static final String NAME = "name";

    /**
     * <P>
     * Type: BLOB
     * </P>
     */
    public static final String VALUE = "value";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/account_attribute");

    public static final String[] DEFAULT_PROJECTION = new String[] { _ID, ACCOUNT_KEY, PIM_TYPE, NAME, VALUE };
  }

  /**
   * An attribute shared by all accounts, keyed by name.
   */
  public static final class GlobalAccountAttribute implements BaseColumns {
    private GlobalAccountAttribute() {
    }

    public static final String NAME = "name";
    public static final String VALUE = "value";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/global_account_attribute");

    public static final String[] DEFAULT_PROJECTION = new String[] { _ID, NAME, VALUE };
  }
}
