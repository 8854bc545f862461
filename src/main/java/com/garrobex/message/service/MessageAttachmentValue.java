package com.garrobex.message.service;

import android.database.Cursor;

import com.garrobex.provider.MessageContract.MessageAttachment;

/**
 * A row of the message attachment table.
 */
public class MessageAttachmentValue {

    /**
     * Stays -1 while the attachment has no row
     */
    public long mId = -1L;
    public long mAccountId;
    public String mFileName;

    /**
     * Where the data is stored: 2 for the temporary store, otherwise the account's store
     */
    public int mDestination;
    public int mState;
    public long mSize;
    public long mDownloadedSize;
    public int mFlags;

    /**
     * URI of the downloaded data
     */
    public String mDataUri;

    public MessageAttachmentValue() {
    }

    /**
     * Reads the columns the cursor has from its current row; the others keep their defaults.
     */
    public MessageAttachmentValue(Cursor cursor) {
        int i = cursor.getColumnIndex(MessageAttachment._ID);
        if (i != -1) {
            mId = cursor.getLong(i);
        }
        i = cursor.getColumnIndex(MessageAttachment.ACCOUNT_ID);
        if (i != -1) {
            mAccountId = cursor.getLong(i);
        }
        i = cursor.getColumnIndex(MessageAttachment.FILE_NAME);
        if (i != -1) {
            mFileName = cursor.getString(i);
        }
        i = cursor.getColumnIndex(MessageAttachment.DESTINATION);
        if (i != -1) {
            mDestination = cursor.getInt(i);
        }
        i = cursor.getColumnIndex(MessageAttachment.STATE);
        if (i != -1) {
            mState = cursor.getInt(i);
        }
        i = cursor.getColumnIndex(MessageAttachment.SIZE);
        if (i != -1) {
            mSize = cursor.getLong(i);
        }
        i = cursor.getColumnIndex(MessageAttachment.DOWNLOADED_SIZE);
        if (i != -1) {
            mDownloadedSize = cursor.getLong(i);
        }
        i = cursor.getColumnIndex(MessageAttachment.FLAGS);
        if (i != -1) {
            mFlags = cursor.getInt(i);
        }
        i = cursor.getColumnIndex(MessageAttachment.URI);
        if (i != -1) {
            mDataUri = cursor.getString(i);
        }
    }
}
