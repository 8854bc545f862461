/*
 * Holds one task record in public mutable fields and converts it between three forms: a database
 * Cursor row, ContentValues for storage, and a versioned Parcel. Rows are read through
 * TaskValueCreator.createFromCursor, which calls the private cursor constructor. That constructor
 * reads each column only when the cursor has it, so any absent column leaves its field at the
 * initializer default. Parcels are written by writeToParcel as a version int followed by the
 * fields in a fixed order, and createFromParcel reads them back in that same order. equals and
 * hashCode both cover every field, so two copies of the same record compare equal and hash alike.
 */
package com.garrobex.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

public class TaskValue implements Parcelable {

    /** Parcel version for serialization of the Task. */
    private static final int PARCEL_VERSION = 4;
    /**
     * Cursor.getColumnIndex returns -1 when the projection has no column of that name, so every
     * read in the cursor constructor is guarded by a comparison against this value.
     */
    private static final int COLUMN_DOESNT_EXIST = -1;
    /** Creates the TaskValue for use with Parcelable support. */
    public static final TaskValueCreator CREATOR = new TaskValueCreator();

    //==============================================================================================
    // Public Fields
    //==============================================================================================

    /** The id. */
    public long mId = -1;
    /** The synchronization id. */
    public String mServerId = "";
    /** The dirty flag. */
    public boolean mDirty = false;
    /** The deleted flag. */
    public boolean mDeleted = false;
    /** The account key. */
    public long mAccountKey = 0;
    /** The mailbox key. */
    public long mMailboxKey;
    /** The subject. */
    public String mSubject = "";
    /** The importance. */
    public int mImportance = 1;
    /** The utc start date. */
    public long mUtcStartDate;
    /** The start date. */
    public long mStartDate;
    /** The utc due date. */
    public long mUtcDueDate;
    /** The due date. */
    public long mDueDate;
    /** The complete flag. */
    public boolean mComplete = false;
    /** The completed date. */
    public long mCompletedDate;
    /** The sensitivity. */
    public int mSensitivity;
    /** The reminder set flag. */
    public boolean mReminderSet = false;
    /** The reminder date. */
    public long mReminderDate;
    /** The creation date. */
    public long mCreationDate;
    /** The body. */
    public String mBody = "";
    /** The type of body. */
    public int mBodyType = 1;
    /** The recurrence rule. */
    public String mRecurrenceRule = null;
    /** The recurrence regenerate flag. */
    public boolean mRecurrenceRegenerate;
    /** The recurrence dead occurrence flag. */
    public boolean mRecurrenceDeadOccur;
    /** The recurrence start. */
    public long mRecurrenceStart;
    /** The list of tags. */
    public String mTags = "";

    //==============================================================================================
    // Constructors
    //==============================================================================================

    /** Creates an empty TaskValue object. */
    public TaskValue() {
    }

    /**
     * Creates a TaskValue using a record from a Cursor. The Cursor must not be null.
     * @param cursor Cursor to load fields from.
     */
    private TaskValue(final Cursor cursor) {
        // A null cursor fails here with a NullPointerException carrying this message, before any
        // field is touched.
        Preconditions.checkNotNull(cursor, "Cursor is null");
        // Each column is looked up before it is read, so a cursor built from a partial projection
        // still works. For example, a cursor with only _id and subject leaves mImportance at 1,
        // mBodyType at 1, mServerId at "" and mRecurrenceRule at null.
        if (cursor.getColumnIndex(BaseColumns._ID) != COLUMN_DOESNT_EXIST) {
            mId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        }
        if (cursor.getColumnIndex("syncServerId") != COLUMN_DOESNT_EXIST) {
            mServerId = cursor.getString(cursor.getColumnIndex("syncServerId"));
        }
        if (cursor.getColumnIndex("dirty") != COLUMN_DOESNT_EXIST) {
            // Any nonzero value counts as true, so 1, 2 or -1 all set the dirty flag; deleted,
            // reminder_set, dead_occur and regenerate follow the same rule.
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
            mSubject = cursor.getString(cursor.getColumnIndex("subject"));
        }
        if (cursor.getColumnIndex("importance") != COLUMN_DOESNT_EXIST) {
            mImportance = cursor.getInt(cursor.getColumnIndex("importance"));
        }
        if (cursor.getColumnIndex("utc_start_date") != COLUMN_DOESNT_EXIST) {
            mUtcStartDate = cursor.getLong(cursor.getColumnIndex(
                    "utc_start_date"));
        }
        if (cursor.getColumnIndex("start_date") != COLUMN_DOESNT_EXIST) {
            mStartDate = cursor.getLong(cursor.getColumnIndex("start_date"));
        }
        if (cursor.getColumnIndex("utc_due_date") != COLUMN_DOESNT_EXIST) {
            mUtcDueDate = cursor.getLong(cursor.getColumnIndex("utc_due_date"));
        }
        if (cursor.getColumnIndex("due_date") != COLUMN_DOESNT_EXIST) {
            mDueDate = cursor.getLong(cursor.getColumnIndex("due_date"));
        }
        if (cursor.getColumnIndex("complete") != COLUMN_DOESNT_EXIST) {
            // Unlike the other flags, complete is true only when the stored value is exactly 1, so
            // a stored 2 reads as not complete. The parcel reader uses the same test, and
            // writeToParcel only ever writes 1 or 0.
            mComplete = cursor.getInt(cursor.getColumnIndex("complete")) == 1;
        }
        if (cursor.getColumnIndex("completed_date") != COLUMN_DOESNT_EXIST) {
            mCompletedDate = cursor.getLong(cursor.getColumnIndex(
                    "completed_date"));
        }
        if (cursor.getColumnIndex("sensitivity") != COLUMN_DOESNT_EXIST) {
            mSensitivity = cursor.getInt(cursor.getColumnIndex("sensitivity"));
        }
        if (cursor.getColumnIndex("reminder_set") != COLUMN_DOESNT_EXIST) {
            mReminderSet = cursor.getInt(cursor.getColumnIndex("reminder_set"))
                    != 0;
        }
        if (cursor.getColumnIndex("reminder_date") != COLUMN_DOESNT_EXIST) {
            mReminderDate = cursor.getLong(cursor.getColumnIndex(
                    "reminder_date"));
        }
        if (cursor.getColumnIndex("creation_date") != COLUMN_DOESNT_EXIST) {
            mCreationDate = cursor.getLong(cursor.getColumnIndex(
                    "creation_date"));
        }
        if (cursor.getColumnIndex("body") != COLUMN_DOESNT_EXIST) {
            mBody = cursor.getString(cursor.getColumnIndex("body"));
        }
        if (cursor.getColumnIndex("body_type") != COLUMN_DOESNT_EXIST) {
            mBodyType = cursor.getInt(cursor.getColumnIndex("body_type"));
        }
        if (cursor.getColumnIndex("rrule") != COLUMN_DOESNT_EXIST) {
            // The recurrence rule keeps its null default when the column is absent, and it can
            // also be null when it is read. For that reason equals, hashCode and toContentValues
            // all handle null strings.
            mRecurrenceRule = cursor.getString(cursor.getColumnIndex("rrule"));
        }
        if (cursor.getColumnIndex("rrule_start_date") != COLUMN_DOESNT_EXIST) {
            mRecurrenceStart = cursor
                    .getLong(cursor.getColumnIndex("rrule_start_date"));
        }
        if (cursor.getColumnIndex("dead_occur") != COLUMN_DOESNT_EXIST) {
            mRecurrenceDeadOccur = cursor
                    .getInt(cursor.getColumnIndex("dead_occur")) != 0;
        }
        if (cursor.getColumnIndex("regenerate") != COLUMN_DOESNT_EXIST) {
            mRecurrenceRegenerate = cursor
                    .getInt(cursor.getColumnIndex("regenerate")) != 0;
        }
        if (cursor.getColumnIndex("tags") != COLUMN_DOESNT_EXIST) {
            mTags = cursor.getString(cursor.getColumnIndex("tags"));
        }
    }

    /**
     * Creates a TaskValue using a Parcel request. The Parcel must be created
     * using the writeToParcel function on the TaskValue type.
     * @param parcel Parcel of the Task.
     */
    private TaskValue(final Parcel parcel) {
        // A null parcel fails here with a NullPointerException before the version int is read.
        Preconditions.checkNotNull(parcel, "Parcel is null");
        // The leading int is the format version written by writeToParcel, and it selects which of
        // the cumulative blocks below are read.
        int parcelVersion = parcel.readInt();
        // The blocks are cumulative: each newer version only appends fields after the older ones.
        // A version 2 parcel fills everything through mRecurrenceDeadOccur and leaves mTags at ""
        // and mBodyType at 1. The reads must match writeToParcel exactly in type and order; for
        // example, sensitivity comes right after importance here, unlike the field declaration
        // order.
        if (parcelVersion >= 1) {
            mId = parcel.readLong();
            mServerId = parcel.readString();
            mDirty = parcel.readInt() != 0;
            mDeleted = parcel.readInt() != 0;
            mAccountKey = parcel.readLong();
            mMailboxKey = parcel.readLong();
            mSubject = parcel.readString();
            mImportance = parcel.readInt();
            mSensitivity = parcel.readInt();
            mUtcStartDate = parcel.readLong();
            mStartDate = parcel.readLong();
            mUtcDueDate = parcel.readLong();
            mDueDate = parcel.readLong();
            mComplete = parcel.readInt() == 1;
            mCompletedDate = parcel.readLong();
            mReminderSet = parcel.readInt() != 0;
            mReminderDate = parcel.readLong();
            mCreationDate = parcel.readLong();
            mBody = parcel.readString();
        }
        // The version 2 fields are the four recurrence values, read in the order rule, start,
        // regenerate, dead occurrence.
        if (parcelVersion >= 2) {
            mRecurrenceRule = parcel.readString();
            mRecurrenceStart = parcel.readLong();
            mRecurrenceRegenerate = parcel.readInt() != 0;
            mRecurrenceDeadOccur = parcel.readInt() != 0;
        }
        // Tags were added in version 3.
        if (parcelVersion >= 3) {
            mTags = parcel.readString();
        }
        // Body type was added in version 4 and is therefore the last value in the stream, after
        // tags.
        if (parcelVersion >= 4) {
            mBodyType = parcel.readInt();
        }
    }

    //==============================================================================================
    // Public Methods
    //==============================================================================================

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only primitives and strings, with no file
        // descriptors.
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        // The result starts as true, so passing this same instance returns true without comparing
        // any fields.
        boolean retValue = true;
        if (obj != this) {
            // instanceof is false for null, so comparing with null returns false. An instance of a
            // subclass passes this test.
            if (!(obj instanceof TaskValue)) {
                retValue = false;
            } else {
                TaskValue check = (TaskValue) obj;
                // TextUtils.equals treats two null strings as equal but null and "" as different.
                // A task read from a cursor with no tags column ("") therefore differs from one
                // whose tags were read as null.
                if ((check.mId != mId)
                        || (!TextUtils.equals(check.mServerId, mServerId))
                        || (check.mDirty != mDirty)
                        || (check.mDeleted != mDeleted)
                        || (check.mAccountKey != mAccountKey)
                        || (check.mMailboxKey != mMailboxKey)
                        || (!TextUtils.equals(check.mSubject, mSubject))
                        || (check.mImportance != mImportance)
                        || (check.mUtcStartDate != mUtcStartDate)
                        || (check.mStartDate != mStartDate)
                        || (check.mUtcDueDate != mUtcDueDate)
                        || (check.mDueDate != mDueDate)
                        || (check.mComplete != mComplete)
                        || (check.mCompletedDate != mCompletedDate)
                        || (check.mSensitivity != mSensitivity)
                        || (check.mReminderSet != mReminderSet)
                        || (check.mReminderDate != mReminderDate)
                        || (check.mCreationDate != mCreationDate)
                        || (!TextUtils.equals(check.mBody, mBody))
                        || (check.mBodyType != mBodyType)
                        || (!TextUtils.equals(check.mRecurrenceRule, mRecurrenceRule))
                        || (check.mRecurrenceStart != mRecurrenceStart)
                        || (check.mRecurrenceRegenerate != mRecurrenceRegenerate)
                        || (check.mRecurrenceDeadOccur != mRecurrenceDeadOccur)
                        || (!TextUtils.equals(check.mTags, mTags))) {
                    retValue = false;
                }
            }
        }
        return retValue;
    }

    @Override
    public int hashCode() {
        // The hash mixes the same fields that equals compares, each folded in as 31 * result +
        // fieldHash, so two equal tasks get the same hash. A null string contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + Long.valueOf(mId).hashCode();
        result = prime * result + ((mServerId == null) ? 0 : mServerId.hashCode());
        result = prime * result + Boolean.valueOf(mDirty).hashCode();
        result = prime * result + Boolean.valueOf(mDeleted).hashCode();
        result = prime * result + Long.valueOf(mAccountKey).hashCode();
        result = prime * result + Long.valueOf(mMailboxKey).hashCode();
        result = prime * result + ((mSubject == null) ? 0 : mSubject.hashCode());
        result = prime * result + mImportance;
        result = prime * result + Long.valueOf(mUtcStartDate).hashCode();
        result = prime * result + Long.valueOf(mStartDate).hashCode();
        result = prime * result + Long.valueOf(mUtcDueDate).hashCode();
        result = prime * result + Long.valueOf(mDueDate).hashCode();
        result = prime * result + Boolean.valueOf(mComplete).hashCode();
        result = prime * result + Long.valueOf(mCompletedDate).hashCode();
        result = prime * result + mSensitivity;
        result = prime * result + Boolean.valueOf(mReminderSet).hashCode();
        result = prime * result + Long.valueOf(mReminderDate).hashCode();
        result = prime * result + Long.valueOf(mCreationDate).hashCode();
        result = prime * result + ((mBody == null) ? 0 : mBody.hashCode());
        // mBodyType is an int, but it is hashed as a Long. Because equal ints give equal Long
        // hashes, this stays consistent with equals.
        result = prime * result + Long.valueOf(mBodyType).hashCode();
        result = prime * result + ((mRecurrenceRule == null) ? 0 : mRecurrenceRule.hashCode());
        result = prime * result + Long.valueOf(mRecurrenceStart).hashCode();
        result = prime * result + Boolean.valueOf(mRecurrenceRegenerate).hashCode();
        result = prime * result + Boolean.valueOf(mRecurrenceDeadOccur).hashCode();
        result = prime * result + ((mTags == null) ? 0 : mTags.hashCode());
        return result;
    }

    /** Returns if this task has data in the backing store or not. */
    public boolean isSaved() {
        // -1 is mId's initial value, and it changes only when an id is loaded from a cursor or
        // parcel or assigned directly, so a freshly built task reports unsaved.
        return mId != -1;
    }

    /**
     * Gets the ContentValues from the current TaskValue. Required for storage.
     * @return ContentValues from the current TaskValue.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        // For an unsaved task neither _id nor creation_date is put, so an insert leaves both
        // columns for the store to fill. For a saved task both are written back unchanged.
        if (isSaved()) {
            contentValues.put(BaseColumns._ID, mId);
            contentValues.put("creation_date", mCreationDate);
        }
        contentValues.put("syncServerId", mServerId);
        // The boolean fields go through ContentValues' Boolean overload, and the cursor
        // constructor reads these same columns back with getInt.
        contentValues.put("dirty", mDirty);
        contentValues.put("deleted", mDeleted);
        contentValues.put("accountKey", mAccountKey);
        contentValues.put("mailboxKey", mMailboxKey);
        contentValues.put("subject", mSubject);
        contentValues.put("importance", mImportance);
        contentValues.put("utc_start_date", mUtcStartDate);
        contentValues.put("start_date", mStartDate);
        contentValues.put("utc_due_date", mUtcDueDate);
        contentValues.put("due_date", mDueDate);
        contentValues.put("complete", mComplete);
        contentValues.put("completed_date", mCompletedDate);
        contentValues.put("sensitivity", mSensitivity);
        contentValues.put("reminder_set", mReminderSet);
        contentValues.put("reminder_date", mReminderDate);
        contentValues.put("body", mBody);
        contentValues.put("body_type", mBodyType);
        // A null recurrence rule is put as a null value for the rrule column rather than being
        // left out.
        contentValues.put("rrule", mRecurrenceRule);
        contentValues.put("rrule_start_date", mRecurrenceStart);
        contentValues.put("regenerate", mRecurrenceRegenerate);
        contentValues.put("dead_occur", mRecurrenceDeadOccur);
        contentValues.put("tags", mTags);
        return contentValues;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // A null destination fails here before anything is written, so no partial parcel is
        // produced.
        Preconditions.checkNotNull(dest, "Parcel is null");
        // The version is written first so the parcel constructor knows which blocks follow. If a
        // field is appended, PARCEL_VERSION must be raised and a matching block added at the end
        // of the reader; otherwise the reader stops short of the new value.
        dest.writeInt(PARCEL_VERSION);
        dest.writeLong(mId);
        dest.writeString(mServerId);
        dest.writeInt(mDirty ? 1 : 0);
        dest.writeInt(mDeleted ? 1 : 0);
        dest.writeLong(mAccountKey);
        dest.writeLong(mMailboxKey);
        dest.writeString(mSubject);
        dest.writeInt(mImportance);
        // Sensitivity is written right after importance, and the parcel constructor reads it in
        // that same position.
        dest.writeInt(mSensitivity);
        dest.writeLong(mUtcStartDate);
        dest.writeLong(mStartDate);
        dest.writeLong(mUtcDueDate);
        dest.writeLong(mDueDate);
        dest.writeInt(mComplete ? 1 : 0);
        dest.writeLong(mCompletedDate);
        dest.writeInt(mReminderSet ? 1 : 0);
        dest.writeLong(mReminderDate);
        dest.writeLong(mCreationDate);
        dest.writeString(mBody);
        // The recurrence values, tags and body type are written in the same order the reader
        // expects for versions 2, 3 and 4.
        dest.writeString(mRecurrenceRule);
        dest.writeLong(mRecurrenceStart);
        dest.writeInt(mRecurrenceRegenerate ? 1 : 0);
        dest.writeInt(mRecurrenceDeadOccur ? 1 : 0);
        dest.writeString(mTags);
        dest.writeInt(mBodyType);
    }

    //==============================================================================================
    // Nested / Contained Classes
    //==============================================================================================

    /** Creates the TaskValue by overriding the Creator implementation. */
    public static final class TaskValueCreator implements Parcelable.Creator<TaskValue> {

        /**
         * Creates an instance of the parcelable object using the parcel interface.
         * @param parcel Parcel to construct from.
         * @return TaskValue object constructed from the parcel object.
         */
        @Override
        public TaskValue createFromParcel(final Parcel parcel) {
            // Delegates to the private parcel constructor, which reads the version header and then
            // the fields it lists.
            return new TaskValue(parcel);
        }

        /**
         * Creates an array of the same size of the requested count of the type.
         * @param count Size of the resulting array of this type we wish to create.
         * @return Array of the parcelable object.
         */
        @Override
        public TaskValue[] newArray(final int count) {
            // Returns an array of the requested size with every element null, as the
            // Parcelable.Creator contract requires.
            return new TaskValue[count];
        }

        /**
         * Creates the TaskValue from the Cursor in the database.
         * @param cursor Cursor to construct from.
         * @return TaskValue object constructed from the cursor object.
         */
        public TaskValue createFromCursor(final Cursor cursor) {
            // Reads only the cursor's current row and does not move the cursor, so the caller must
            // position it on a row before calling this.
            return new TaskValue(cursor);
        }

    }
}
