package com.garrobex.message.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.provider.AccountContract.AccountAttribute;

import java.nio.charset.StandardCharsets;

/**
 * A row of the account attribute table. An attribute is identified by its account and its name.
 */
public class AccountAttributeValue {

    /** Not saved value for mId */
    public static final long NOT_SAVED = -1;

    public long mId = NOT_SAVED;
    public long mAccountKey;
    public String mPimType;
    public String mName;

    /**
     * The value as UTF-8 text bytes
     */
    public byte[] mValue;

    public AccountAttributeValue() {
    }

    public AccountAttributeValue(Cursor cursor) {
        int i = cursor.getColumnIndex(AccountAttribute._ID);
        if (i != -1) {
            mId = cursor.getLong(i);
        }
        i = cursor.getColumnIndex(AccountAttribute.ACCOUNT_KEY);
        if (i != -1) {
            mAccountKey = cursor.getLong(i);
        }
        i = cursor.getColumnIndex(AccountAttribute.PIM_TYPE);
        if (i != -1) {
            mPimType = cursor.getString(i);
        }
        i = cursor.getColumnIndex(AccountAttribute.NAME);
        if (i != -1) {
            mName = cursor.getString(i);
        }
        i = cursor.getColumnIndex(AccountAttribute.VALUE);
        if (i != -1) {
            mValue = cursor.getBlob(i);
        }
    }

    public void setValue(String value) {
        mValue = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Stores the number as its decimal text, e.g. 2 as "2".
     */
    public void setValue(int value) {
        setValue(Integer.toString(value));
    }

    /**
     * @return the value as text, or null if there is none
     */
    public String getValue() {
        return mValue == null ? null : new String(mValue, StandardCharsets.UTF_8);
    }

    /**
     * Writes the attribute: updates the account's attribute of this name, or inserts it when there
     * is none.
     */
    public void save(Context context) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues cv = new ContentValues();
        cv.put(AccountAttribute.ACCOUNT_KEY, mAccountKey);
        cv.put(AccountAttribute.PIM_TYPE, mPimType);
        cv.put(AccountAttribute.NAME, mName);
        cv.put(AccountAttribute.VALUE, getValue());
        if (cr.update(AccountAttribute.CONTENT_URI, cv, AccountAttribute.ACCOUNT_KEY + "=? AND " + AccountAttribute.NAME
                + "=?", new String[]{String.valueOf(mAccountKey), mName}) == 0) {
            final Uri uri = cr.insert(AccountAttribute.CONTENT_URI, cv);
            if (uri != null) {
                mId = ContentUris.parseId(uri);
            }
        }
    }
}
