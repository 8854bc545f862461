/*
 * Holds one note's columns in public mutable fields and carries them between a database Cursor, a
 * Parcel and ContentValues. A value is built empty with the public constructor, from the current
 * Cursor row through CREATOR.createFromCursor, or from a Parcel through CREATOR.createFromParcel.
 * It goes back out through toContentValues or writeToParcel. The Parcel reader and writeToParcel
 * share one field order behind a leading version number, so the two must change together. equals
 * and hashCode both cover all thirteen fields.
 */
package com.garrobex.note;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

/**
 * This class provides a facility for creating and modifying an
 * instance of data to be inserted into the content provider.
 *
 */
public class NoteValue implements Parcelable {

    /**
     * Written first in every parcel. Version 1 carries the fields through body, 2 adds tags and 3
     * adds bodyType. A new field must be written at the end, with a matching version check in the
     * Parcel constructor, so that older parcels still read.
     */
    private static final int PARCEL_VERSION = 3;
    /**
     * getColumnIndex returns -1 for a column missing from the projection, so that column keeps its
     * default.
     */
    private static final int COLUMN_DOESNT_EXIST = -1;

    /**
     * -1 marks a note not yet stored; isSaved and toContentValues depend on this sentinel.
     */
    public long mId;
    public String mServerId;
    public boolean mDirty;
    public boolean mDeleted;
    public long mAccountKey;
    public long mMailboxKey;
    public String mSubject;
    public String mMessageClass;
    public long mLastModifiedDate;
    public long mCreationDate;
    public String mBody;
    public String mTags;
    public int mBodyType;

    /**
     * mMailboxKey, mLastModifiedDate and mCreationDate are not set here, so they stay at Java's
     * default of 0.
     */
    public NoteValue() {
        mId = -1;
        mServerId = "";
        mDirty = false;
        mDeleted = false;
        mAccountKey = 0;
        mSubject = "";
        mMessageClass = "";
        mBody = "";
        mTags = "";
        mBodyType = 1;
    }
    
    /**
     * Reads the row the cursor is positioned on, which the caller must position first. The
     * defaults are set before reading, so a partial projection still gives a usable value: a
     * cursor with only _id and subject leaves body as "" and bodyType as 1.
     */
    private NoteValue(Cursor cursor) {
        mId = -1;
        mServerId = "";
        mDirty = false;
        mDeleted = false;
        mAccountKey = 0;
        mSubject = "";
        mMessageClass = "";
        mBody = "";
        mTags = "";
        mBodyType = 1;
        Preconditions.checkNotNull(cursor, "Cursor is null");
        if (cursor.getColumnIndex("_id") != COLUMN_DOESNT_EXIST) {
            mId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        if (cursor.getColumnIndex("syncServerId") != COLUMN_DOESNT_EXIST) {
            mServerId = cursor.getString(cursor.getColumnIndex("syncServerId"));
        }
        if (cursor.getColumnIndex("dirty") != COLUMN_DOESNT_EXIST) {
            // The flags are stored as integers, and any nonzero value reads as true.
            mDirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
        }
        if (cursor.getColumnIndex("deleted") != COLUMN_DOESNT_EXIST) {
            mDeleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
        }
        if (cursor.getColumnIndex("accountKey") != COLUMN_DOESNT_EXIST) {
            mAccountKey = cursor.getLong(cursor.getColumnIndex("accountKey"));
        }
        if (cursor.getColumnIndex("mailboxKey") != COLUMN_DOESNT_EXIST) {
            mMailboxKey = cursor.getLong(cursor.getColumnIndex("mailboxKey"));
        }
        if (cursor.getColumnIndex("subject") != COLUMN_DOESNT_EXIST) {
            // Cursor.getString returns null for an SQL NULL, so string fields can be null after
            // this; equals and hashCode allow for that.
            mSubject = cursor.getString(cursor.getColumnIndex("subject"));
        }
        if (cursor.getColumnIndex("messageClass") != COLUMN_DOESNT_EXIST) {
            mMessageClass = cursor.getString(cursor.getColumnIndex("messageClass"));
        }
        if (cursor.getColumnIndex("lastModifiedDate") != COLUMN_DOESNT_EXIST) {
            mLastModifiedDate = cursor.getLong(cursor.getColumnIndex("lastModifiedDate"));
        }
        if (cursor.getColumnIndex("creationDate") != COLUMN_DOESNT_EXIST) {
            mCreationDate = cursor.getLong(cursor.getColumnIndex("creationDate"));
        }
        if (cursor.getColumnIndex("body") != COLUMN_DOESNT_EXIST) {
            mBody = cursor.getString(cursor.getColumnIndex("body"));
        }
        if (cursor.getColumnIndex("tags") != COLUMN_DOESNT_EXIST) {
            mTags = cursor.getString(cursor.getColumnIndex("tags"));
        }
        if (cursor.getColumnIndex("bodyType") != COLUMN_DOESNT_EXIST) {
            mBodyType = cursor.getInt(cursor.getColumnIndex("bodyType"));
        }
    }

    /**
     * Reads the layout that writeToParcel produces. Fields are taken only as far as the leading
     * version allows, so a version 2 parcel sets tags but leaves mBodyType at 1, and a version
     * below 1 leaves every default in place.
     */
    private NoteValue(Parcel source) {
        mId = -1;
        mServerId = "";
        mDirty = false;
        mDeleted = false;
        mAccountKey = 0;
        mSubject = "";
        mMessageClass = "";
        mBody = "";
        mTags = "";
        mBodyType = 1;
        Preconditions.checkNotNull(source, "Parcel is null");
        int parcelVersion = source.readInt();
        if (parcelVersion >= 1) {
            mId = source.readLong();
            mServerId = source.readString();
            mDirty = source.readInt() != 0;
            mDeleted = source.readInt() != 0;
            mAccountKey = source.readLong();
            mMailboxKey = source.readLong();
            mSubject = source.readString();
            mMessageClass = source.readString();
            mLastModifiedDate = source.readLong();
            mCreationDate = source.readLong();
            mBody = source.readString();
        }
        if (parcelVersion >= 2) {
            mTags = source.readString();
        }
        if (parcelVersion >= 3) {
            mBodyType = source.readInt();
        }
    }

    /**
     * Besides the Parcelable hooks, this also exposes createFromCursor, which is how callers
     * outside the class reach the private Cursor constructor.
     */
    public static final class NoteValueCreator implements Parcelable.Creator<NoteValue> {

        @Override
        public NoteValue createFromParcel(Parcel source) {
            return new NoteValue(source);
        }

        @Override
        public NoteValue[] newArray(int size) {
            return new NoteValue[size];
        }
        
        public NoteValue createFromCursor(Cursor cursor) {
            return new NoteValue(cursor);
        }
        
    }

    /**
     * Android finds the Parcelable creator through a static field with exactly this name.
     */
    public static final NoteValueCreator CREATOR = new NoteValueCreator(); 
    
    @Override
    public boolean equals(Object o) {
        // Starts as true, so comparing an object with itself returns true at once.
        boolean rv = true;
        if (o != this) {
            if (!(o instanceof NoteValue)) {
                rv = false;
            } else {
                NoteValue n = (NoteValue)o;
                // TextUtils.equals counts two nulls as equal, so two values with null subjects can
                // still match.
                if (n.mId != mId ||
                        !TextUtils.equals(n.mServerId, mServerId) ||
                        n.mDirty != mDirty ||
                        n.mDeleted != mDeleted ||
                        n.mAccountKey != mAccountKey ||
                        n.mMailboxKey != mMailboxKey ||
                        !TextUtils.equals(n.mSubject, mSubject) ||
                        !TextUtils.equals(n.mMessageClass, mMessageClass) ||
                        n.mLastModifiedDate != mLastModifiedDate ||
                        n.mCreationDate != mCreationDate ||
                        !TextUtils.equals(n.mBody, mBody) ||
                        !TextUtils.equals(n.mTags, mTags) ||
                        n.mBodyType != mBodyType
                        ) {
                    rv = false;
                }
            }
        }
        return rv;
    }
    
    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, each with the usual multiply-by-31 step, so
        // equal values hash alike. Null strings add 0.
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((Long)mId).hashCode();
        result = (prime * result) + ((mServerId == null)? 0 : mServerId.hashCode());
        result = (prime * result) + Boolean.valueOf(mDirty).hashCode();
        result = (prime * result) + Boolean.valueOf(mDeleted).hashCode();
        result = (prime * result) + Long.valueOf(mAccountKey).hashCode();
        result = (prime * result) + Long.valueOf(mMailboxKey).hashCode();
        result = (prime * result) + ((mSubject == null)? 0 : mSubject.hashCode());
        result = (prime * result) + ((mMessageClass == null)? 0 : mMessageClass.hashCode());
        result = (prime * result) + ((Long)mLastModifiedDate).hashCode();
        result = (prime * result) + ((Long)mCreationDate).hashCode();
        result = (prime * result) + ((mBody == null)? 0 : mBody.hashCode());
        result = (prime * result) + ((mTags == null)? 0 : mTags.hashCode());
        // Widening the int to Long does not break consistency, because equal ints give equal Long
        // hashes.
        result = (prime * result) + Long.valueOf(mBodyType).hashCode();
        return result;
    }

    public boolean isSaved() {
        return mId != -1;
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        
        // An unsaved value leaves out _id and creationDate, so its ContentValues carry no id and
        // no creation time.
        if (isSaved()) {
            contentValues.put("_id", mId);
            contentValues.put("creationDate", mCreationDate);
        }
        contentValues.put("syncServerId", mServerId);
        // Booleans are put as Boolean objects, not as the 0/1 integers the Cursor constructor
        // reads back.
        contentValues.put("dirty", mDirty);
        contentValues.put("deleted", mDeleted);
        contentValues.put("accountKey", mAccountKey);
        contentValues.put("mailboxKey", mMailboxKey);
        contentValues.put("subject", mSubject);
        contentValues.put("messageClass", mMessageClass);
        contentValues.put("lastModifiedDate", mLastModifiedDate);
        contentValues.put("body", mBody);
        contentValues.put("tags", mTags);
        contentValues.put("bodyType", mBodyType);

        return contentValues;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Preconditions.checkNotNull(dest, "Parcel is null");
        // The version goes first and the fields follow in the exact order the Parcel constructor
        // reads them. Reordering either side would shift every later field.
        dest.writeInt(PARCEL_VERSION);
        dest.writeLong(mId);
        dest.writeString(mServerId);
        dest.writeInt(mDirty ? 1 : 0);
        dest.writeInt(mDeleted ? 1 : 0);
        dest.writeLong(mAccountKey);
        dest.writeLong(mMailboxKey);
        dest.writeString(mSubject);
        dest.writeString(mMessageClass);
        dest.writeLong(mLastModifiedDate);
        dest.writeLong(mCreationDate);
        dest.writeString(mBody);
        dest.writeString(mTags);
        dest.writeInt(mBodyType);
    }

}
