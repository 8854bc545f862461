package com.garrobex.folder.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.common.Logging;
import com.garrobex.common.utils.LogUtils;
import com.garrobex.provider.FolderContract;

/**
 * A value object corresponding to a row from the FolderAttribute table.
 */
public class FolderAttributeValue implements Parcelable {

    /**
     * Marker id meaning no database row exists yet. isSaved compares mId against it.
     */
    public static final long NOT_SAVED = -1;

    public Long mId = NOT_SAVED;
    public long mAccountId;
    public String mName;
    public String mValue;
    /**
     * Boxed, so it stays null after the default constructor and is then written as a null
     * folder_id.
     */
    private Long mFolderId;

    /**
     * Unparceling replays the ContentValues written by writeToParcel. These include _id, so the
     * saved state survives the trip.
     */
    public static final Creator<FolderAttributeValue> CREATOR = new Creator<FolderAttributeValue>() {
        @Override
        public FolderAttributeValue createFromParcel(final Parcel source) {
            return new FolderAttributeValue(source);
        }

        @Override
        public FolderAttributeValue[] newArray(final int size) {
            return new FolderAttributeValue[size];
        }
    };

    private static final String FOLDER_ATTRIBUTE_SELECTION = "account_id = ? AND folder_id = ? AND name= ?";

    /**
     * Default constructor.
     */
    public FolderAttributeValue() {
    }

    public FolderAttributeValue(long accountId, long folderId, String name) {
        super();
        this.mAccountId = accountId;
        this.mFolderId = folderId;
        this.mName = name;
    }

    public FolderAttributeValue(Cursor cursor) {
        setValues(cursor);
    }

    private FolderAttributeValue(Parcel source) {
        setValues(ContentValues.CREATOR.createFromParcel(source));
    }

    public FolderAttributeValue(final long accountId, final long folderId, final String name, final String value) {

        this(accountId, folderId, name);
        this.mValue = value;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is kept (excludeId false), so a parceled copy still refers to its row.
        toContentValues(false).writeToParcel(dest, flags);
    }

    /**
     * Get the underlying ContentValues for this {@link FolderAttributeValue}.
     *
     * @param excludeId true to leave the row id out of the values
     */
    public ContentValues toContentValues(boolean excludeId) {
        ContentValues values = new ContentValues();
        // Inserts pass true so that the provider assigns the row id.
        if (!excludeId) {
            values.put("_id", mId);
        }
        values.put("account_id", mAccountId);
        values.put("folder_id", mFolderId);
        values.put("name", mName);
        values.put("value", mValue);
        return values;
    }

    /**
     * Copies only the columns the cursor has, so a narrower projection leaves the other fields
     * untouched.
     */
    public void setValues(Cursor c) {

        ContentValues values = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "account_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(c, values, "folder_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, values, "value");

        setValues(values);
    }

    /**
     * Keys missing from values leave their fields unchanged. This merges into the object and does
     * not reset it.
     */
    public void setValues(ContentValues values) {

        if (values.containsKey("_id")) {
            mId = values.getAsLong("_id");
        }
        if (values.containsKey("account_id")) {
            mAccountId = values.getAsLong("account_id");
        }
        if (values.containsKey("folder_id")) {
            mFolderId = values.getAsLong("folder_id");
        }
        if (values.containsKey("name")) {
            mName = values.getAsString("name");
        }
        if (values.containsKey("value")) {
            mValue = values.getAsString("value");
        }
    }

    /**
     * Restore a FolderAttributeValue from the database, given its account, folder and name.
     *
     * @param context   the context to be used for restoring
     * @param accountId account id
     * @param folderId  folder id
     * @param name      attribute name
     * @return the instantiated FolderAttributeValue, or null if none was found
     */
    public static FolderAttributeValue restoreFolderAttribute(Context context, long accountId, long folderId, String name) {
        // Try-with-resources closes the cursor on every path, including the early return.
        try (Cursor c = context.getContentResolver().query(FolderContract.FolderAttribute.CONTENT_URI,
                FolderContract.FolderAttribute.DEFAULT_PROJECTION,
                FOLDER_ATTRIBUTE_SELECTION,
                new String[]{
                        String.valueOf(accountId),
                        String.valueOf(folderId),
                        name
                },
                null)) {
            // A null cursor is logged and treated as not found.
            if (c == null) {
                LogUtils.e(Logging.LOG_TAG, "%s - null database cursor", LogUtils.getMethodString());
            } else {
                // Only the first matching row is used. Further rows with the same account, folder
                // and name are ignored.
                if (c.moveToFirst()) {
                    return new FolderAttributeValue(c);
                }
            }
        }


        return null;
    }

    /**
     * Retrieves the FolderAttributeValue from the database with the given account,
     * folder and and attribute name if it exists. If not exist then it will create
     * a FolderAttributeValue and return it - it will not save unless FolderAttributeValue.save()
     * is called by the implementer.
     *
     * @param context   context for restoring a FolderAttributeValue from the database
     * @param accountId account identifier
     * @param folderId  folder identifier
     * @param name      attribute name to retrieve
     * @return the instantiated FolderAttributeValue
     */
    public static FolderAttributeValue getFolderAttribute(final Context context,
                                                          final long accountId,
                                                          final long folderId,
                                                          final String name) {

        // Check the database
        final FolderAttributeValue value = restoreFolderAttribute(context, accountId, folderId, name);

        // The new instance is not stored. Its id stays NOT_SAVED until save or saveOrUpdate runs.
        if (value == null) {
            // Create a new FolderAttributeValue if none exists
            return new FolderAttributeValue(accountId, folderId, name);
        }

        return value;
    }

    /**
     * Convenience method to determine if a {@link FolderAttributeValue} has been saved.
     *
     * @return true if a record of the {@link FolderAttributeValue} is in the database, false otherwise.
     */
    public boolean isSaved() {
        return this.mId != NOT_SAVED;
    }

    /**
     * Save a FolderAttributeValue instance to the database.
     *
     * @param context the context to be used for saving the entry
     * @return the Uri of the saved entry
     */
    public Uri save(Context context) {

        // Insert leaves the id out, so saving an already saved value would add another row. Saved
        // values are rejected here and must go through update instead.
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(FolderContract.FolderAttribute.CONTENT_URI, toContentValues(true));
        if (uri != null) {
            // The new id is read from the second path segment, so a returned path of /attr/42 sets
            // mId to 42. If insert returns null, the value stays unsaved.
            mId = Long.parseLong(uri.getPathSegments().get(1));
        }
        return uri;
    }

    /**
     * Update a FolderAttributeValue instance in the database with the same ID as this {@link FolderAttributeValue}.
     *
     * @param context the context to be used for updating the entry
     */
    public int update(Context context) {

        // Without a row id there is no row to target, so unsaved values are rejected.
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri uri = ContentUris.withAppendedId(FolderContract.FolderAttribute.CONTENT_URI, mId);
        // Number of rows changed. 0 means no row with this id matched.
        int retVal = context.getContentResolver().update(uri, toContentValues(true), null, null);
        return retVal;
    }

    /**
     * Insert or update a FolderAttributeValue instance using the given context. The value will be inserted
     * if it does not exist already in the database and updated if it exists.
     *
     * @param context application context
     * @return the URI of the new or updated entry, or null if nothing was updated
     */
    public Uri saveOrUpdate(final Context context) {

        if (this.isSaved()) {
            final int count = update(context);
            // An update that matches no row yields null. It does not fall back to an insert.
            if (count > 0) {
                return ContentUris.withAppendedId(FolderContract.FolderAttribute.CONTENT_URI, mId);
            } else {
                return null;
            }
        } else {
            return save(context);
        }

    }
}
