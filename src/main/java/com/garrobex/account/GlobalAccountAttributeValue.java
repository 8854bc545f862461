package com.garrobex.account;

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
import com.garrobex.provider.AccountContract;

/**
 * Representation of an individual global account attribute
 */
public class GlobalAccountAttributeValue implements Parcelable {
    /** Not saved value for mId */
    public static final int NOT_SAVED = -1;

    /**
     * Stays NOT_SAVED until save takes the id from the insert URI, or a restore reads _id.
     */
    private long mId = NOT_SAVED;

    /** Attribute name column */
    private String mName = null;
    /** Attribute value column */
    private byte[] mValue = null;

    /**
     * Restore a GlobalAccountAttributeValue from the database, given its unique id
     * @param context the application context
     * @param id the id of the attribute value restored
     * @return the attributes retrieved from the database.
     */
    public static GlobalAccountAttributeValue restoreWithId(Context context, long id) {
        GlobalAccountAttributeValue globalAccountAttributeValue = null;
        // Looks the row up by appending the id to the content URI. When no row is found, null is
        // returned.
        Uri uri = ContentUris.withAppendedId(AccountContract.GlobalAccountAttribute.CONTENT_URI, id);
        Cursor cursor = context.getContentResolver().query(
                uri, AccountContract.GlobalAccountAttribute.DEFAULT_PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    globalAccountAttributeValue = new GlobalAccountAttributeValue(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            LogUtils.e(Logging.LOG_TAG, "%s - null database cursor",
                    LogUtils.getMethodString());
        }
        return globalAccountAttributeValue;
    }

    /**
     * Restore a GlobalAccountAttributeValue from the database, given its name.
     *
     * @param context the application context
     * @param name the name of attribute value restored
     * @return the attributes retrieved from the database.
     */
    public static GlobalAccountAttributeValue restoreWithName(Context context, String name) {
        GlobalAccountAttributeValue globalAccountAttributeValue = null;
        // If several rows share the name, only the first row the cursor returns is used.
        Cursor cursor = context.getContentResolver().query(
            AccountContract.GlobalAccountAttribute.CONTENT_URI,
            AccountContract.GlobalAccountAttribute.DEFAULT_PROJECTION,
            "name=?",
            new String[] { name },
            null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    globalAccountAttributeValue = new GlobalAccountAttributeValue(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            LogUtils.e(Logging.LOG_TAG, "%s - null database cursor",
                    LogUtils.getMethodString());
        }

        return globalAccountAttributeValue;
    }

    public GlobalAccountAttributeValue() { /* do nothing */}

    public static final Parcelable.Creator<GlobalAccountAttributeValue> CREATOR =
            new Parcelable.Creator<GlobalAccountAttributeValue>() {
                @Override
                public GlobalAccountAttributeValue createFromParcel(Parcel in) {
                    return new GlobalAccountAttributeValue(in);
                }

                @Override
                public GlobalAccountAttributeValue[] newArray(int size) {
                    return new GlobalAccountAttributeValue[size];
                }
            };

    // Create an account attribute from the parcel. Use ContentValues as it makes life easy
    public GlobalAccountAttributeValue(Parcel in) {
        // Reads the ContentValues that writeToParcel wrote, which always include _id.
        setValues(ContentValues.CREATOR.createFromParcel(in));
    }

    /**
     * @return the ID of the global account attribute
     */
    public long getId() {
        return mId;
    }

    /**
     * @return the name of the global account attribute
     */
    public String getName() {
        return mName;
    }

    /**
     * Sets the name of the global account attribute
     * @param name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the raw bytes of the attribute value
     */
    public byte[] getBytes() {
        return mValue;
    }

    /**
     * @return a String representation of the attribute value contents
     */
    public String getValue() {
        // Decodes with the default charset, matching setCarrierSignature. This throws if no value
        // was ever set.
        return new String(mValue);
    }

    /**
     * Sets the value of the global account attribute
     * @param value
     */
    public void setValue(byte[] value) {
        mValue = value;
    }

    /**
     * Create an {@link GlobalAccountAttributeValue} from the content of a database cursor.
     * @param cursor
     */
    public GlobalAccountAttributeValue(Cursor cursor) {
        this();
        setValues(cursor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes _id as well, so the id survives a parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel using ContentValues as it makes life easy
        toContentValues(false).writeToParcel(dest, flags);
    }

    /**
     * Determines whether this object has been saved to the database.
     * @return true: this object represents an uncommitted new instance false: this object corresponds to a row within the
     *         database
     */
    public boolean isNew() {
        return mId == NOT_SAVED;
    }

    /**
     * Creates a {@link ContentValues} containing the contents of this object.
     * @param forInsert whether these contents are to be inserted into the database. In this case the ID field is not put
     *            into the values
     * @return the contents in the form of a {@link ContentValues} instance
     */
    public ContentValues toContentValues(boolean forInsert) {
        ContentValues cv = new ContentValues();
        if (!forInsert) {
            // Left out when inserting, so the provider assigns the id.
            cv.put("_id", mId);
        }
        cv.put("name", mName);
        cv.put("value", mValue);
        return cv;
    }

    /**
     * Sets the values into this object from the contents of a {@link ContentValues} instance.
     * @param values the ContentValues
     */
    public void setValues(ContentValues values) {
        // _id and value are copied only when present, so missing keys keep their current values.
        // The name is always overwritten, with null if it is absent.
        if (values.containsKey("_id")) {
            mId = values.getAsLong("_id");
        }
        mName = values.getAsString("name");
        if (values.containsKey("value")) {
            mValue = values.getAsByteArray("value");
        }
    }

    /**
     * Sets the values into this object when populating it from a database cursor.
     * @param cursor the database cursor
     */
    public void setValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");
        // getColumnIndex returns -1 for a column outside the projection. In that case the value is
        // skipped, not read.
        int valueColumn = cursor.getColumnIndex("value");
        if (valueColumn != -1) {
            values.put("value", cursor.getBlob(valueColumn));
        }
        setValues(values);
    }

    /**
     * Inserts this object into the database; an already saved object is rejected.
     */
    public Uri save(Context context) {
        // Any positive id counts as already inserted and is rejected. NOT_SAVED and 0 both go on
        // to insert.
        if (mId > 0) {
            throw new UnsupportedOperationException();
        }

        Uri uri = context.getContentResolver().insert(AccountContract.GlobalAccountAttribute.CONTENT_URI,
                toContentValues(true));
        if (uri != null) {
            // parseId reads the last path segment, so a returned URI ending in /42 sets mId to 42.
            // A null URI leaves the id unchanged.
            mId = ContentUris.parseId(uri);
        }

        return uri;
    }
}
