package com.garrobex.provider;

import android.content.ContentValues;
import android.net.Uri;

/**
 * The contract is to be used for applications who would like access application settings.
 * The data is keyed by a category (often the package's or application's name) and a field name.
 */
public final class SettingsContract {

  /**
   * The authority of the provider.
   */
  public static final String AUTHORITY = "com.garrobex.settings.provider";

  /**
   * The authority for the settings provider notifications for use by the
   * ContentResolver#registerContentObserver(android.net.Uri, boolean, android.database.ContentObserver) method.
   */
  public static final String NOTIFY_AUTHORITY = "com.garrobex.settings.notifier";
  /**
   * The content:// style URL for this provider.
   */
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

  /**
   * The broadcast intent sent by the provider on a settings update.
   */
  public static final String CONTENT_UPDATE_RELAY_INTENT = "com.garrobex.settings.CONTENT_UPDATE_RELAY_INTENT";
  /**
   * The hub termination intent should be registered to receive broadcast intent on the termination of the hub application
   */
  public static final String HUB_TERMINATED = "hub_app_terminated";

  /**
   * Read permission to Settings provider.
   */
  public static final String READ_SETTINGS_PERMISSION = "com.garrobex.pim.permission.READ_SETTINGS";
  /**
   * The permission to update the data in the provider.
   */
  public static final String WRITE_SETTINGS_PERMISSION = "com.garrobex.pim.permission.WRITE_SETTINGS";
  /**
   * The constant for the default category.
   */
  public static final String DEFAULT_CATEGORY = "DEFAULT";
  /**
   * The default shared preference column, the same as
   * {@link SettingsContract.SharedPreferenceColumn#PREF_STRING_VALUE}.
   */
  public static final String DEFAULT_SHARED_PREFERENCE_COLUMN = "String";
  /**
   * Use this value to insert an empty StringSet to {@link SettingsContract.SharedPreferenceColumn#PREF_STRING_SET}
   */
  public static final ContentValues CV_SHARED_PREF_STRING_SET = new ContentValues();

  static {
    // Holds one entry mapping the StringSet column to an empty string, which this contract uses to
    // mark an empty set on insert. There is only one static instance, so any change made to it is
    // seen by every later user.
    CV_SHARED_PREF_STRING_SET.put(SettingsContract.SharedPreferenceColumn.PREF_STRING_SET, "");
  }

  /**
   * The string value field that is used by the {@link android.content.SharedPreferences.Editor}
   * for the preferences settings.
   */
  public interface SharedPreferenceColumn extends BaseColumn {
    /**
     * The string value field for use in the SharedPreferences methods.
     * {@link android.content.SharedPreferences.Editor#putBoolean(String, boolean)}
     * {@link android.content.SharedPreferences#getBoolean(String, boolean)}
     */
    public static final String PREF_BOOLEAN_VALUE = "Boolean";
    /**
     * The string value field for use in the SharedPreferences methods.
     * {@link android.content.SharedPreferences.Editor#putFloat(String, float)}
     * {@link android.content.SharedPreferences#getFloat(String, float)}
     */
    public static final String PREF_FLOAT_VALUE = "Float";
    /**
     * The string value field for use in the SharedPreferences methods.
     * {@link android.content.SharedPreferences.Editor#putInt(String, int)}
     * {@link android.content.SharedPreferences#getInt(String, int)}
     */
    public static final String PREF_INTEGER_VALUE = "Integer";
    /**
     * The string value field for use in the SharedPreferences methods.
     * {@link android.content.SharedPreferences.Editor#putLong(String, long)}
     * {@link android.content.SharedPreferences#getLong(String, long)}
     */
    public static final String PREF_LONG_VALUE = "Long";
    /**
     * The string value field for use in the SharedPreferences methods.
     * {@link android.content.SharedPreferences.Editor#putString(String, String)}
     * {@link android.content.SharedPreferences#getString(String, String)}
     */
    public static final String PREF_STRING_VALUE = "String";
    /**
     * The string set field for use in the SharedPreferences methods.
     * {@link android.content.SharedPreferences.Editor#putStringSet(String, java.util.Set)}
     * {@link android.content.SharedPreferences#getStringSet(String, java.util.Set)}
     */
    public static final String PREF_STRING_SET = "StringSet";

  }

  /**
   * This is the base interface, holding the profile column.
   */
  public interface BaseColumn {
    /**
     * The column holding the profile ID the settings belong to.
     */
    public static final String PROFILE_ID = "profile";
  }

  /**
   * Generates the URI among the category and application preference name.
   * @param contentUri The SettingsContract's content URI.
   * @param category Can be an android application package name but does not have to be.
   * @param appPreferenceName The name of the application's preference.
   * @return returns the complete content URI to the requested settings.
   * @throws IllegalArgumentException
   */
  public static Uri generateContentUri(Uri contentUri, String category, String appPreferenceName) {
    // A null or empty category falls back to DEFAULT, so both give the same URI as passing DEFAULT
    // explicitly.
    if (category == null || category.isEmpty()) {
      category = DEFAULT_CATEGORY;
    }
    // Only the preference name is mandatory. An empty name is accepted; null is rejected with no
    // message.
    if (appPreferenceName == null) {
      throw new IllegalArgumentException();
    }
    return contentUri.buildUpon()
                       .appendPath(category)
                       .fragment(appPreferenceName)
                       .build();
  }

  /**
   * The calendar preferences contract defines some extra constants needed by the calendar
   * application.
   */
  public static interface Calendar extends SharedPreferenceColumn {

    /**
     * Constants for use in creating the calendar preference content URI
     */
    public static final String PREFERENCES_KEY = "preferences.calendar";

    /**
     * Content URI to use when accessing the calendar preference table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PREFERENCES_KEY);

  }
}
