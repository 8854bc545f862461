package com.garrobex.provider.utilities;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.garrobex.common.utils.LogUtils;
import com.garrobex.datagraph.provider.DataGraphContract;
import com.garrobex.pimclient.R;
import com.garrobex.provider.CallLogContract;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods to interface with the Call Logs provider.
 */
public final class CallLogUtils {
    /**
     * A contact as stored in a call log entry's system_extras. The constructor turns a null photo
     * URL into "", but line type, number and name are kept as given. equals and hashCode
     * dereference all of them, so those three must be non-null before comparing or hashing.
     */
    public static final class CallLogContact {
        public static final String EXTRAS_KEY_ID = "id";
        public static final String EXTRAS_KEY_NAME = "name";
        public static final String EXTRAS_KEY_LINE = "line";
        public static final String EXTRAS_KEY_NUMBER = "number";
        public static final String EXTRAS_KEY_PHOTO_THUMB = "photo";

        public long mId;
        public String mLineType;
        public String mNumber;
        public String mName;
        public String mPhotoThumbUrl;

        public CallLogContact(long id, final String lineType, final String name,
                              final String number, final String photoThumbUrl) {
            mId = id;
            mLineType = lineType;
            mNumber = number;
            mName = name;

            // A null photo URL is stored as an empty string.
            if (photoThumbUrl == null) {
                mPhotoThumbUrl = "";
            } else {
                mPhotoThumbUrl = photoThumbUrl;
            }
        }

        @Override
        public boolean equals(final Object o) {
            if(o == null || !(o instanceof CallLogContact)) {
                return false;
            }

            CallLogContact other = (CallLogContact) o;

            return mId == other.mId &&
                    mLineType.equals(other.mLineType) &&
                    mNumber.equals(other.mNumber) &&
                    mName.equals(other.mName) &&
                    mPhotoThumbUrl.equals(other.mPhotoThumbUrl);
        }

        @Override
        public int hashCode() {
            // The id is cast to int, so ids that differ only in their upper 32 bits give the same
            // factor. The product overflows and wraps, which is harmless for a hash.
            return (int)mId * mLineType.hashCode() * mNumber.hashCode() * mName.hashCode() * mPhotoThumbUrl.hashCode();
        }
    }

    private static final String TAG = "CallLogUtils";
    private static final String CALL_LOG_PREFERENCE_FILE =
            "bb_provider_calllogs_shared_pref";

    /**
     * The Unicode left-to-right mark is prefixed to displayed numbers so they keep their digit
     * order inside right-to-left text.
     */
    private static final char LTR_ONLY = '\u200E';

    private static final long SECONDS_PER_MINUTE = 60;

    /**
     * Hidden private constructor to prevent explicit construction.
     */
    private CallLogUtils() {

    }

    public static Cursor getEntityCursor(Context context, String accountIdString, String mimeType,
                                         String duid) {
        // Matches on account, mime type and duid together, ordered by duid. The caller owns and
        // must close the returned cursor.
        return context.getContentResolver().query(DataGraphContract.ENTITY_CONTENT_URI,
                CallLogContract.ENTITY_GROUP_PROJECTION,
                "account_id=? AND mime_type=? AND duid=?",
                new String[]{accountIdString, mimeType, duid},
                "duid");
    }

    /**
     * Get the entity from links cursor that corresponds to the given parameters
     *
     * @param context        used to access the content resolver
     * @param linkType       the type of links
     * @param toEntityUri
     * @return the cursor containing from entity link infos
     */
    public static Cursor getFromLinkCursor(Context context, String toEntityUri, int linkType) {
        // With no context this returns null instead of a cursor. Callers must handle both null and
        // empty cursors.
        if(context != null) {
            return context.getContentResolver().query(DataGraphContract.LINK_CONTENT_URI,
                    CallLogContract.FROM_LINK_PROJECTION,
                    "to_entity_uri=? AND link_type=?",
                    new String[]{toEntityUri, Integer.toString(linkType)},
                    "from_entity_uri");
        }
        return null;
    }

    /**
     * Get the uri of entity from links cursor that corresponds to the given link type
     *
     * @param context        used to access the content resolver
     * @param linkType       the type of links
     * @param toEntityUri
     * @return the uri of entity if it exists or empty string
     */
    public static String getFromEntityUri(Context context, String toEntityUri, int linkType) {
        // The cursor is closed on return. The result is "" when there is no context or no matching
        // link. When several links match, only the first in from_entity_uri order is used.
        try(Cursor linkCursor = getFromLinkCursor(context, toEntityUri, linkType)) {
            return (linkCursor != null && linkCursor.moveToFirst()) ?
                    linkCursor.getString(linkCursor.getColumnIndex("from_entity_uri")) : "";
        }
    }

    /**
     * Overloading method of method {@link #getFromEntityUri(Context, String, int)};
     * not clear of what link type it needs
     *
     */
    public static String getFromEntityUri(Context context, String toEntityUri) {
        // No link type filter is applied, so a link of any type can match. The context is
        // dereferenced here, so it must be non-null.
        try(Cursor linkCursor = context.getContentResolver().query(
                DataGraphContract.LINK_CONTENT_URI,
                CallLogContract.FROM_LINK_PROJECTION,
                "to_entity_uri=?",
                new String[]{toEntityUri},
                "from_entity_uri")) {

            return (linkCursor != null && linkCursor.moveToFirst()) ?
                    linkCursor.getString(linkCursor.getColumnIndex("from_entity_uri")) : "";
        }
    }

    /**
     * Return the UID of the entity that corresponds to the given parameters
     *
     * @param context        used to access the content resolver
     * @param toEntityUri
     * @return String representing the duid of the entity
     */
    public static String getFromEntityDuid(Context context, String toEntityUri) {
        // Always uses link type 1. Returns "" when there is no context. When no link is found,
        // parseDuid receives "" and also returns "".
        try (Cursor linkCursor = getFromLinkCursor(context, toEntityUri, 1)) {
            if (linkCursor != null) {
                String fromEntityUri = linkCursor.moveToFirst() ?
                        linkCursor.getString(linkCursor.getColumnIndex("from_entity_uri")) : "";
                return parseDuid(fromEntityUri);
            }
        }

        return "";
    }

    /**
     * Parse an entity duid from the given uriString
     *
     * @param uriString
     * @return the duid of the uri or "" if the given uriString is null or empty
     */
    public static String parseDuid(String uriString) {
        String duid = "";
        if(uriString != null && !uriString.isEmpty()) {
            Uri uri = Uri.parse(uriString);
            duid = uri.getLastPathSegment();
        }
        return duid;
    }

    /**
     * Parses a contact from the given cursor, and returns a new CallLogContact object populated
     * with the given contact's values.
     *
     * @param context Used to access resources and content resolver.
     * @param cursor  Used to receive the contact.
     * @param number  The number of the contact passed in.
     * @return A CallLogContact object populated with the given contact's values, or null if
     * the cursor is not valid.
     */
    public static CallLogContact parseContact(Context context, Cursor cursor, final String number) {
        // Reads the cursor's current row without moving it. The projection must include the "type"
        // and "label" columns in addition to id, display name and photo thumbnail.
        long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        String photoThumbUrl = cursor.getString(cursor.getColumnIndex(ContactsContract
                .Data.PHOTO_THUMBNAIL_URI));

        int lineType =
                cursor.getInt(cursor.getColumnIndex("type"));
        String customLabel = cursor.getString(cursor.getColumnIndex("label"));
        // customLabel is only used by the label lookup when lineType is the custom phone type.
        String displayLineType = ContactsContract.CommonDataKinds.Phone
                .getTypeLabel(context.getResources(), lineType, customLabel).toString();

        // If the name is null then there is no contact, so return null for the call log
        // object.
        return name != null
                ? new CallLogContact(id, displayLineType, name, number, photoThumbUrl)
                : null;
    }

    /**
     * Retrieves the CallLogContact object in the given cursor that has the system_extras column,
     * or null if there isn't one. The caller should check if this value is null and if so, not to
     * use it. If this is non-null, the cursor should be positioned to the row that contains
     * the CallLogExtras object, but the position was not changed in this function.
     *
     * @param cursor CallLog.Calls cursor to read.
     * @return CallLogContact object if there is one, otherwise returns null.
     */
    public static CallLogContact getContactExtras(Cursor cursor) {
        // Only the current row is read. parseContactExtras reads the contact keys from the top
        // level of the JSON object, not from a "put" section.
        String extras = cursor.getString(cursor.getColumnIndex("system_extras"));
        return parseContactExtras(extras);
    }

    /**
     * Takes a CallLogContact object and adds it to the given ContentValues. The keys to setup
     * the extras with are:
     * "put".id (mId)
     * "put".name (mName)
     * "put".line (mLineType)
     * "put".number (mNumber)
     *
     * @param values  Existing values to add the CallLogExtras to.
     * @param contact CallLogContact object to add to values.
     */
    public static void addContactExtras(ContentValues values, CallLogContact contact) {

        // A null contact leaves values untouched. Any other top-level sections, and any extra keys
        // already in "put", are preserved; only the five contact keys are overwritten.
        if (contact != null) {
            String systemExtras = values.getAsString("system_extras");
            JSONObject json = null;
            JSONObject jsonPut = null;
            try {
                if (systemExtras != null) {
                    json = new JSONObject(systemExtras);
                }

                if (json == null) {
                    json = new JSONObject();
                } else {
                    // Since there can be both get and put properties, only use the put section.
                    jsonPut = json.optJSONObject("put");
                }

                if (jsonPut == null) {
                    jsonPut = new JSONObject();
                }
                // With org.json, putting a null value removes the key. A contact with a null name,
                // line or number is written without that key, and parseContactExtras then can't
                // read it back.
                jsonPut.put(CallLogContact.EXTRAS_KEY_ID, contact.mId);
                jsonPut.put(CallLogContact.EXTRAS_KEY_NAME, contact.mName);
                jsonPut.put(CallLogContact.EXTRAS_KEY_LINE, contact.mLineType);
                jsonPut.put(CallLogContact.EXTRAS_KEY_NUMBER, contact.mNumber);
                jsonPut.put(CallLogContact.EXTRAS_KEY_PHOTO_THUMB, contact.mPhotoThumbUrl);
                // Put the CallLogContact in the put section of the system_extras.
                json.put("put", jsonPut);

            } catch (JSONException jsonException) {
                // If the existing system_extras isn't valid JSON, nothing is written and values
                // keep their original string.
                json = null;
            }

            if (json != null) {
                values.put("system_extras", json.toString());
            }
        }
    }

    /**
     * Convenience function to apply ContentProviderOperation objects.
     *
     * @param resolver
     * @param batchOperation
     */
    public static void applyBatchOperations(final ContentResolver resolver,
                                            final ArrayList<ContentProviderOperation> batchOperation) {
        // A null or empty list skips the call entirely. Failures are only logged, so callers can't
        // tell whether any update was applied.
        if (batchOperation != null && batchOperation.size() > 0) {
            try {
                resolver.applyBatch("call_log", batchOperation);
            } catch (RemoteException e) {
                LogUtils.e(TAG, e, "RemoteException during applyBatch() call");
            } catch (OperationApplicationException e) {
                LogUtils.e(TAG, e, "OperationApplicationException during applyBatch() call");
            }
        }
    }

    /**
     * Marks a Call Log item as read (NEW column to 0).
     *
     * @param resolver
     * @param cursor   where the Call Log data is pointed to the row that needs to be marked as
     *                 read.  This uses the "uri" column as the records to be updated.
     */
    public static void markCallsRead(final ContentResolver resolver, final Cursor cursor) {
        markCallsRead(resolver, cursor, "uri");
    }

    /**
     * Marks a Call Log item as read (NEW column to 0).
     *
     * @param resolver
     * @param cursor   where the Call Log data is pointed to the row that needs to be marked as
     *                 read.
     * @param uriColumn the column that has the URI ID.
     */
    public static void markCallsRead(final ContentResolver resolver, final Cursor cursor,
                                     final String uriColumn) {
        setNew(resolver, cursor, uriColumn, 0);
    }

    /**
     * Marks a Call Log item as unread (NEW column to 1).
     *
     * @param resolver
     * @param cursor   where the Call Log data is pointed to the row that needs to be marked as
     *                 unread.  This uses the "uri" column as the records to be updated.
     */
    public static void markCallsUnread(final ContentResolver resolver, final Cursor cursor) {
        markCallsUnread(resolver, cursor, "uri");
    }

    /**
     * Marks a Call Log item as unread (NEW column to 1).
     *
     * @param resolver
     * @param cursor   where the Call Log data is pointed to the row that needs to be marked as
     *                 unread.
     * @param uriColumn the column that has the URI ID.
     */
    public static void markCallsUnread(final ContentResolver resolver, final Cursor cursor,
                                       final String uriColumn) {
        setNew(resolver, cursor, uriColumn, 1);
    }

    /**
     * Marks a Call Log item as new (<code>NEW</code> column to 1) or not (<code>NEW</code> column
     * to 0).
     *
     * @param resolver
     * @param cursor   where the Call Log data is pointed to the row that needs to be marked as
     *                 new or not.
     * @param uriColumn the column that has the URI ID.
     * @param isNew    indicates if it is new (1) or not (0).
     */
    public static void setNew(final ContentResolver resolver, final Cursor cursor,
                              final String uriColumn, int isNew) {
        // Always starts from the first row, whatever the cursor's position, and leaves the cursor
        // past the last row. isNew is written as given, without checking it is 0 or 1.
        if (cursor != null && cursor.moveToFirst()) {
            int uriColumnIndex;
            ContentValues values;
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            do {
                uriColumnIndex = cursor.getColumnIndex(uriColumn);

                // The column lookup gives the same result for every row. If the column is missing,
                // no operation is built and the batch is skipped.
                if (uriColumnIndex >= 0) {
                    String uriId = cursor.getString(uriColumnIndex);

                    // The NEW column is what needs to be updated.
                    values = new ContentValues();
                    values.put("new", isNew);

                    // Yielding is allowed between the operations of the batch.
                    operations.add(ContentProviderOperation
                            .newUpdate(Uri.parse(uriId))
                            .withValues(values)
                            .withYieldAllowed(true)
                            .build());
                }

            } while (cursor.moveToNext());

            applyBatchOperations(resolver, operations);
        }
    }

    /**
     * Retrieves the CallLogContact object in the given JSON string that has the system_extras
     * column, or null if there isn't one. The caller should check if this value is null and if so,
     * not to use it.
     *
     * @param extras JSON string
     * @return CallLogContact object if there is one, otherwise returns null.
     */
    public static CallLogContact parseContactExtras(final String extras) {
        CallLogContact contact = null;
        // All five keys are required. If any is missing or the string isn't JSON, the exception is
        // swallowed and null is returned, the same as a null input.
        if (extras != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(extras);
                long id = json.getLong(CallLogContact.EXTRAS_KEY_ID);
                String name = json.getString(CallLogContact.EXTRAS_KEY_NAME);
                String lineType = json.getString(CallLogContact.EXTRAS_KEY_LINE);
                String number = json.getString(CallLogContact.EXTRAS_KEY_NUMBER);
                String photoThumb = json.getString(CallLogContact.EXTRAS_KEY_PHOTO_THUMB);

                contact = new CallLogContact(id, lineType, name, number, photoThumb);
            } catch (JSONException e) {
            }
        }

        return contact;
    }

    /**
     * Returns a formatted duration to be human readable, reads "1 minute, 1 second", "1 second",
     * " 2 minutes, 4 seconds", etc.
     *
     * @param context  A context to load strings from the resources.
     * @param duration The duration in seconds. This is what is in the database.  Can be from 0 to
     *                 X.
     * @return A string such as "1 minute, 1 second", "2 minutes, 4 seconds", " 1 second", etc.
     */
    public static String getFormattedDuration(Context context, final long duration) {
        String result = "";
        // A null context or a negative duration returns "".
        if (context != null && duration >= 0) {
            // For example, 125 gives 2 minutes and 5 seconds, 61 gives the one-minute, one-second
            // string, and 60 gives one minute and 0 seconds.
            final long minutes = duration / SECONDS_PER_MINUTE;
            final long seconds = duration % SECONDS_PER_MINUTE;

            if (minutes == 0) {
                if (seconds != 1) {
                    result = context.getString(R.string.pimclient_duration_seconds, seconds);
                } else {
                    result = context.getString(R.string.pimclient_duration_one_second);
                }
            } else if (minutes > 1) {
                if (seconds != 1) {
                    result = context.getString(R.string.pimclient_duration_minutes_and_seconds,
                            minutes, seconds);
                } else {
                    result = context.getString(R.string.pimclient_duration_minutes_one_second,
                            minutes);
                }

            } else { // minutes is 1.
                if (seconds != 1) {
                    result = context.getString(R.string.pimclient_duration_one_minute_seconds,
                            seconds);
                } else {
                    result = context.getString(R.string.pimclient_duration_one_minute_one_second);
                }
            }
        }

        return result;
    }

    /**
     * Formats the Call Log number so that it is readable.
     *
     * @param context      A context to load strings from resources.
     * @param number       The number to format from the Call Log's entry.
     * @param numberPrivacy Number's privacy. This is NOT the same as type.
     * @return A formatted number for the Call Log to display.
     */
    public static String getFormattedNumber(Context context, final String number,
                                            final int numberPrivacy) {

        String result = "";
        // Unknown and restricted presentations ignore the number. Any presentation value not
        // listed is formatted like an allowed number. The context is needed for every branch that
        // loads a string.
        switch(numberPrivacy) {
            case CallLog.Calls.PRESENTATION_UNKNOWN:
                result = context.getString(R.string.pimclient_calls_number_unknown);
                break;

            case CallLog.Calls.PRESENTATION_RESTRICTED:
                result = context.getString(R.string.pimclient_calls_number_restricted);
                break;

            case CallLog.Calls.PRESENTATION_PAYPHONE:
                if(number != null && !number.isEmpty()) {
                    // Formatting uses the device locale's country. When formatNumber can't format
                    // the number it returns null, and the raw number is used instead.
                    result = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());

                    if (result == null) {
                        result = LTR_ONLY + number;
                    } else {
                        result = LTR_ONLY + result;
                    }
                } else {
                    // No number, so show it as a payphone.
                    result = context.getString(R.string.pimclient_calls_number_payphone);
                }
                break;

            case CallLog.Calls.PRESENTATION_ALLOWED:
            default:
                result = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());

                if (result == null) {
                    result = LTR_ONLY + number;
                } else {
                    result = LTR_ONLY + result;
                }
                break;
        }

        return result;
    }

    /**
     * Gets the named boolean setting from the provider shared preference settings. Defaults to
     * false if unable to get value.
     *
     * @param context Context used to retrieve shared preferences.
     * @param key     The name of the setting to retrieve.
     * @return The named boolean setting, otherwise false on error.
     */
    public static synchronized boolean readBooleanFromSharedPrefs(Context context,
                                                                  final String key) {
        // Synchronized on the class, together with the writer, so reads and writes through these
        // helpers are serialized within the process. A missing key or any exception gives false.
        boolean isSet = false;
        try {
            final SharedPreferences prefs =
                    context.getSharedPreferences(CALL_LOG_PREFERENCE_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                isSet = prefs.getBoolean(key, isSet);
            }

            LogUtils.i(TAG, "Read boolean value for %s: %s", key, (isSet ? "true" : "false"));
        } catch (Exception e) {
            LogUtils.e(LogUtils.TAG, "Unable to get value for key %s: %s", key, e.getMessage());
        }

        return isSet;
    }

    /**
     * Saves a named boolean setting to the call log shared preference settings.
     *
     * @param context Context used to retrieve shared preferences.
     * @param key     The name of the setting to save.
     * @param isSet   The value to save.
     */
    public static synchronized void writeBooleanToSharedPrefs(Context context, final String key,
                                                              boolean isSet) {
        try {
            LogUtils.i(LogUtils.TAG, "Save setting %s: %s", key, (isSet ? "true" : "false"));

            final SharedPreferences prefs =
                    context.getSharedPreferences(CALL_LOG_PREFERENCE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editPrefs = prefs.edit();

            editPrefs.putBoolean(key, isSet);
            // apply() updates the in-memory preferences at once but writes to disk in the
            // background, so disk write failures are not reported here.
            editPrefs.apply();
        } catch (Exception e) {
            LogUtils.e(LogUtils.TAG, "Unable to save setting %s: %s", key, e.getMessage());
        }
    }
}
