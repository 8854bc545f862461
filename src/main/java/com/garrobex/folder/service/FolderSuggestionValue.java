/*
 * Holds one folder suggestion row and moves it between a database Cursor, ContentValues and a
 * Parcel. The cursor and parcel paths both end in setValues(ContentValues), which overwrites only
 * the fields whose keys are present, so absent columns keep their defaults. writeToParcel writes
 * the same ContentValues that toContentValues builds, so a parcel round-trip carries the same five
 * keys.
 */
package com.garrobex.folder.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class representing a row of the folder suggestion table
 */
public class FolderSuggestionValue implements Parcelable {

    public Long mAccountId = -1L;
    public Long mFolderId = -1L;

    public String mFolderName;
    public int mFolderType;

    public int mSuggestionStrategy; //The enum specifying the strategy on how it determines this value to be a suggestion


    public static final Creator<FolderSuggestionValue> CREATOR = new Creator<FolderSuggestionValue>() {
        @Override
        public FolderSuggestionValue createFromParcel(final Parcel source) {
            return new FolderSuggestionValue(source);
        }

        @Override
        public FolderSuggestionValue[] newArray(final int size) {
            return new FolderSuggestionValue[size];
        }
    };


    /**
     * Reads the cursor's current row, so the caller must position the cursor first.
     */
    public FolderSuggestionValue(Cursor cursor) {
        setValues(cursor);
    }

    public FolderSuggestionValue() {

    }


    protected FolderSuggestionValue(Parcel source) {
        setValues(ContentValues.CREATOR.createFromParcel(source));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        toContentValues().writeToParcel(dest, flags);
    }

    /**
     * Copies only the keys that are present, so a partial ContentValues leaves the other fields
     * unchanged. getAsLong and getAsInteger convert from whatever type was stored under each key.
     */
    public void setValues(ContentValues values) {

        if (values.containsKey("account_id")) {
            mAccountId = values.getAsLong("account_id");
        }

        if (values.containsKey("folder_id")) {
            mFolderId = values.getAsLong("folder_id");
        }
        if (values.containsKey("folder_name")) {
            mFolderName = values.getAsString("folder_name");
        }

        if (values.containsKey("folder_type")) {
            mFolderType = values.getAsInteger("folder_type");
        }
        if (values.containsKey("suggestion_strategy")) {
            mSuggestionStrategy = values.getAsInteger("suggestion_strategy");
        }
    }

    /**
     * Always writes all five keys, even the -1 id defaults, so a value restored from this output
     * has every field set.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("account_id", mAccountId);
        values.put("folder_id", mFolderId);
        values.put("folder_name", mFolderName);
        values.put("folder_type", mFolderType);
        values.put("suggestion_strategy", mSuggestionStrategy);

        return values;

    }

    /**
     * Gathers only the columns that exist in the cursor's projection, from its current row, then
     * hands them to setValues(ContentValues).
     */
    public void setValues(Cursor cursor) {

        ContentValues values = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "folder_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "folder_name");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "folder_type");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "suggestion_strategy");

        setValues(values);

    }


}
