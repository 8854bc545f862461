/*
 * Carries a folder's account id, name, type and parent entity URI across a Parcel by packing them
 * into a ContentValues keyed by the folder contract's columns. writeToParcel writes that bundle
 * and CREATOR reads it back into a new instance, so both sides must use the same keys.
 */
package com.garrobex.folder.service;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.provider.FolderContract.Folder;

/**
 * A folder as handed to a folder service, e.g. to create it.
 */
public class FolderValue implements Parcelable {

    public long mAccountId;
    public String mName;
    public int mType = Folder.Type.PERSONAL;

    /**
     * Entity URI of the parent folder; null for a top level folder
     */
    public String mParentEntityUri;

    /**
     * Unparceling replays the ContentValues written by writeToParcel.
     */
    public static final Creator<FolderValue> CREATOR = new Creator<FolderValue>() {
        @Override
        public FolderValue createFromParcel(final Parcel source) {
            final ContentValues values = ContentValues.CREATOR.createFromParcel(source);
            final FolderValue folder = new FolderValue();
            // getAsLong and getAsInteger return boxed values, so unboxing them throws a
            // NullPointerException when the key is absent or null. writeToParcel always puts both
            // keys, so a round trip fills them.
            folder.mAccountId = values.getAsLong(Folder.ACCOUNT_ID);
            folder.mName = values.getAsString(Folder.NAME);
            folder.mType = values.getAsInteger(Folder.TYPE);
            folder.mParentEntityUri = values.getAsString(Folder.PARENT_ENTITY_URI);
            return folder;
        }

        @Override
        public FolderValue[] newArray(final int size) {
            return new FolderValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final ContentValues values = new ContentValues();
        values.put(Folder.ACCOUNT_ID, mAccountId);
        values.put(Folder.NAME, mName);
        values.put(Folder.TYPE, mType);
        values.put(Folder.PARENT_ENTITY_URI, mParentEntityUri);
        // Only the ContentValues goes into the parcel, so a parent URI left null stays null after
        // reading.
        values.writeToParcel(dest, flags);
    }
}
