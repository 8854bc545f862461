package com.garrobex.message.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.AccountContract.Account;
import com.garrobex.provider.AccountContract.AccountAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the account table, with the account's attributes when restored with them.
 */
public class AccountValue {

    /** Not saved value for mId */
    public static final long NOT_SAVED = -1;

    public long mId = NOT_SAVED;
    public String mName;
    public String mType;
    public long mCapabilities;

    /**
     * The profile holding the account; set only from a cursor that has the profile_id column.
     */
    public ProfileValue mProfile;

    private final ArrayList<AccountAttributeValue> mAttributes = new ArrayList<>();

    public AccountValue() {
    }

    public AccountValue(Cursor cursor) {
        setValues(cursor);
    }

    /**
     * Sets the fields whose columns the cursor has, from its current row.
     */
    public void setValues(Cursor cursor) {
        int i = cursor.getColumnIndex(Account._ID);
        if (i != -1) {
            mId = cursor.getLong(i);
        }
        i = cursor.getColumnIndex(Account.NAME);
        if (i != -1) {
            mName = cursor.getString(i);
        }
        i = cursor.getColumnIndex(Account.TYPE);
        if (i != -1) {
            mType = cursor.getString(i);
        }
        i = cursor.getColumnIndex(Account.CAPABILITIES);
        if (i != -1) {
            mCapabilities = cursor.getLong(i);
        }
        i = cursor.getColumnIndex(Account.PROFILE_ID);
        if (i != -1 && !cursor.isNull(i)) {
            mProfile = ProfileValue.fromSerialNumber(cursor.getLong(i));
        }
    }

    /**
     * @param capability one or more capability bits
     * @return true if the account has all of them
     */
    public boolean getCapabilitySupport(long capability) {
        return (mCapabilities & capability) == capability;
    }

    /**
     * @return the account with the id, or null if there is none
     */
    public static AccountValue restoreAccountWithId(Context context, long id) {
        AccountValue account = null;
        final Cursor c = context.getContentResolver().query(Account.CONTENT_URI, Account.DEFAULT_PROJECTION,
                Account._ID + "=?", new String[]{String.valueOf(id)}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    account = new AccountValue(c);
                }
            } finally {
                c.close();
            }
        }
        return account;
    }

    /**
     * Like {@link #restoreAccountWithId(Context, long)}, with the account's attributes.
     */
    public static AccountValue restoreAccountWithIdIncludingAttributes(Context context, long id) {
        final AccountValue account = restoreAccountWithId(context, id);
        if (account != null) {
            final Cursor c = context.getContentResolver().query(AccountAttribute.CONTENT_URI,
                    AccountAttribute.DEFAULT_PROJECTION, AccountAttribute.ACCOUNT_KEY + "=?",
                    new String[]{String.valueOf(id)}, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        account.mAttributes.add(new AccountAttributeValue(c));
                    }
                } finally {
                    c.close();
                }
            }
        }
        return account;
    }

    /**
     * @return the number of accounts, 0 if the provider cannot be queried
     */
    public static int getNumberOfAccounts(Context context) {
        final Cursor c = context.getContentResolver().query(Account.CONTENT_URI, new String[]{Account._ID}, null,
                null, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Adds attributes to the account; each replaces the account's attribute of the same name.
     */
    public void addAccountAttributes(List<AccountAttributeValue> attributes) {
        for (AccountAttributeValue attribute : attributes) {
            for (int i = mAttributes.size() - 1; i >= 0; i--) {
                if (mAttributes.get(i).mName != null && mAttributes.get(i).mName.equals(attribute.mName)) {
                    mAttributes.remove(i);
                }
            }
            mAttributes.add(attribute);
        }
    }

    /**
     * Writes the account's row and its attributes.
     */
    public void save(Context context) {
        final ContentValues cv = new ContentValues();
        cv.put(Account.NAME, mName);
        cv.put(Account.TYPE, mType);
        cv.put(Account.CAPABILITIES, mCapabilities);
        if (mId == NOT_SAVED) {
            final Uri uri = context.getContentResolver().insert(Account.CONTENT_URI, cv);
            if (uri == null) {
                return;
            }
            mId = ContentUris.parseId(uri);
        } else {
            context.getContentResolver().update(Account.CONTENT_URI, cv, Account._ID + "=?",
                    new String[]{String.valueOf(mId)});
        }
        for (AccountAttributeValue attribute : mAttributes) {
            attribute.mAccountKey = mId;
            attribute.save(context);
        }
    }
}
