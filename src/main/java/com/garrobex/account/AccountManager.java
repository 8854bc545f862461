package com.garrobex.account;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.garrobex.common.Logging;
import com.garrobex.common.utils.LogUtils;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.provider.AccountContract;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provides access to Accounts and Account Attributes
 */
public class AccountManager {
    private final Context mContext;

    private AccountManager(Context context) {
        // Checked up front, so a null context fails here rather than at the first provider query.
        if (context == null) {
            throw new IllegalArgumentException("AccountManager requires a Context");
        }
        mContext = context;
    }

    /**
     * Obtain an AccountManager for the given context.
     *
     * @param context an application Context
     * @return The AccountManager instance for getting account details
     */
    public static AccountManager get(Context context) {
        // A new instance is created on every call, with nothing cached between calls.
        return new AccountManager(context);
    }

    /**
     * Sets the Carrier Signature
     *
     * @param signature the signature to set
     */
    public final boolean setCarrierSignature(final String signature) {
        // A null signature is stored as an empty one
        final String s = signature == null ? "" : signature;

        // Set the carrier signature into the GLOBAL attributes
        GlobalAccountAttributeValue globalAccountAttributeValue = new GlobalAccountAttributeValue();
        globalAccountAttributeValue.setName("CarrierSignature");
        // Encoded with the default charset, which getCarrierSignature also uses to decode through
        // getValue.
        globalAccountAttributeValue.setValue(s.getBytes());

        // This is always an insert, because the object is new and save rejects only positive ids.
        // Reads use the first row matching the name.
        Uri uri = globalAccountAttributeValue.save(mContext);

        // Return true if it was inserted OK.
        return (uri != null);
    }
    /**
     * Returns the current Carrier Signature
     * @return the current carrier signature
     */
    public final String getCarrierSignature() {
        String carrierSignature = null;

        // Find the carrier signature in the GLOBAL attributes
        final GlobalAccountAttributeValue globalAccountAttributeValue =
                GlobalAccountAttributeValue.restoreWithName(mContext,
                        "CarrierSignature");

        // Return the signature if found, or null if not found.
        if (globalAccountAttributeValue != null) {
            // getValue decodes the stored bytes, so an empty signature comes back as "" rather
            // than null.
            carrierSignature = globalAccountAttributeValue.getValue();
        }

        return carrierSignature;
    }

    /**
     * Get specific account attributes data based on pim type.
     *
     * @param pimType account attribute type to get
     * @param accountId the account ID to get attributes for
     * @return HashMap of the retrieved attributes, keyed by attribute name
     */
    public HashMap<String, AccountAttributeValue> getAccountAttributesByType(
            String pimType, long accountId) {
        HashMap<String, AccountAttributeValue> attributes = new HashMap<String, AccountAttributeValue>();
        final ContentResolver cr = mContext.getContentResolver();

        // Filters on both the account and the pim type, so attributes of other accounts or types
        // never appear.
        final Cursor cursor = cr.query(
                AccountContract.AccountAttribute.CONTENT_URI,
                AccountContract.AccountAttribute.DEFAULT_PROJECTION,
                "account_key=? AND pim_type=?",
                new String[] { String.valueOf(accountId), pimType },
                null, null);

        // A null cursor yields an empty map, never null.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AccountAttributeValue aav = new AccountAttributeValue(cursor);
                    // Keyed by name, so if two rows share a name, the later row replaces the
                    // earlier one.
                    attributes.put(cursor.getString(cursor.getColumnIndex("name")),
                            aav);
                }
            } finally {
                cursor.close();
            }
        }

        return attributes;
    }

    /**
     * Update a list of account attribute values in the list for the specified account.
     *
     * @param context the context of the running context (service, etc).
     * @param accountKey the ID of the account to update settings for.
     * @param accountAttributes the list of account attributes to update.
     */
    public void updateAccountAttributes(
            Context context, long accountKey, ArrayList<AccountAttributeValue> accountAttributes) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Only updates rows, so an attribute with no existing row is not created. The match uses
        // account and name only, not pim type.
        for (int i = 0; i < accountAttributes.size(); i++) {
            ops.add(ContentProviderOperation.newUpdate(AccountContract.AccountAttribute.CONTENT_URI)
                    .withSelection("account_key =? AND " +
                            "name=?",
                            new String[]{"" + accountKey, accountAttributes.get(i).mName})
                    .withValue("value", accountAttributes.get(i).getValue())
                    .build());
        }

        final ContentResolver contentResolver = context.getContentResolver();
        try {
            // All updates go through one applyBatch call. Failures are logged and swallowed, so
            // the caller gets no error back.
            contentResolver.applyBatch("com.garrobex.account.provider", ops);
        } catch (OperationApplicationException e) {
            LogUtils.e(Logging.LOG_TAG, e, "applyBatch for account attributes failed.");
        } catch (RemoteException e) {
            LogUtils.e(Logging.LOG_TAG, e, "applyBatch for account attributes failed.");
        }
    }
}
