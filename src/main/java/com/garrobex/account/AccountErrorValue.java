/*
 * Models an account error as four named attributes (type, subtype, code, message) sharing the pim
 * type AccountError and the account id. toAccountAttributes and toContentValues produce the same
 * four records in the same order, with enum fields stored by ordinal; save writes each attribute
 * in turn. restoreAccountErrorFromAccountId reads them back through AccountManager, decoding the
 * stored bytes as UTF-8 text and mapping ordinals back to enum constants, so the enum order must
 * not change once errors are stored.
 */
package com.garrobex.account;

import android.content.ContentValues;
import android.content.Context;

import com.garrobex.message.service.AccountAttributeValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contains the details of an account error stored as account attributes.
 */
public class AccountErrorValue {

    /**
     * Stored by ordinal, so inserting or reordering constants changes what restored values mean;
     * e.g. ACCOUNT_ERROR_RECOVERABLE is saved as 2.
     */
    public enum ErrorType {
        ACCOUNT_ERROR_SILENT_FAIL,
        ACCOUNT_ERROR_SINGLE_ITEM_ERROR,
        ACCOUNT_ERROR_RECOVERABLE,
        ACCOUNT_ERROR_NON_RECOVERABLE,
        ACCOUNT_ERROR_USER_ACTION_REQD
    }

    /**
     * Also stored by ordinal: SYNC is 0, AUTHENTICATION is 1.
     */
    public enum ErrorSubType {
        SYNC,
        AUTHENTICATION
    }

    // Values for the error.
    public long mAccountId;
    public ErrorType mErrorType;
    public ErrorSubType mErrorSubType;
    public int mErrorCode;
    public String mErrorMessage;

    /**
     * Returns a list of account attributes for the error.
     *
     * @return a list of attributes for storage in the provider.
     */
    public List<AccountAttributeValue> toAccountAttributes() {

        final ArrayList<AccountAttributeValue> aavList = new ArrayList<AccountAttributeValue>();

        AccountAttributeValue errorType = new AccountAttributeValue();
        errorType.mAccountKey = mAccountId;
        errorType.mPimType = "AccountError";
        errorType.mName = "ErrorType";
        // mErrorType must be non-null here, or ordinal() throws NullPointerException; the same
        // holds for mErrorSubType below.
        errorType.setValue(mErrorType.ordinal());
        aavList.add(errorType);

        AccountAttributeValue errorSubtype = new AccountAttributeValue();
        errorSubtype.mAccountKey = mAccountId;
        errorSubtype.mPimType = "AccountError";
        errorSubtype.mName = "ErrorSubtype";
        errorSubtype.setValue(mErrorSubType.ordinal());
        aavList.add(errorSubtype);

        AccountAttributeValue errorCode = new AccountAttributeValue();
        errorCode.mAccountKey = mAccountId;
        errorCode.mPimType = "AccountError";
        errorCode.mName = "ErrorCode";
        errorCode.setValue(mErrorCode);
        aavList.add(errorCode);

        AccountAttributeValue errorMessage = new AccountAttributeValue();
        errorMessage.mAccountKey = mAccountId;
        errorMessage.mPimType = "AccountError";
        errorMessage.mName = "ErrorMessage";
        errorMessage.setValue(mErrorMessage);
        aavList.add(errorMessage);

        return aavList;
    }

    /**
     * Restores an account error for a specific account ID.
     *
     * @param context the context from which to get settings
     * @param accountId the account ID to restore for
     * @return the restored account error for the account ID matching the provided one, null if not found
     */
    public static AccountErrorValue restoreAccountErrorFromAccountId(final Context context, final long accountId) {
        // Stays null when no AccountError attributes exist for the account.
        AccountErrorValue aev = null;
        HashMap<String, AccountAttributeValue> aevAttributes =
                AccountManager.get(context).getAccountAttributesByType(
                        "AccountError", accountId);

        // Only an empty map is checked; once any attribute exists, all four names are looked up,
        // and a missing one makes get return null so the field access throws.
        if (!aevAttributes.isEmpty()) {
            aev = new AccountErrorValue();
            aev.mAccountId = accountId;

            // Go through all Error Types and get out the matching one.
            int errorType = new Integer(new String(aevAttributes.get(
                    "ErrorType").mValue, StandardCharsets.UTF_8));

            // Linear match of the parsed ordinal; e.g. stored text "3" selects
            // ACCOUNT_ERROR_NON_RECOVERABLE, while an out-of-range number matches nothing and
            // leaves mErrorType null.
            for (ErrorType type : ErrorType.values()) {
                if (type.ordinal() == errorType) {
                    aev.mErrorType = type;
                    break;
                }
            }

            int errorSubtype =  new Integer(new String(aevAttributes.get(
                    "ErrorSubtype").mValue, StandardCharsets.UTF_8));

            // Same lookup for the subtype; a value other than 0 or 1 leaves mErrorSubType null.
            for (ErrorSubType subtype : ErrorSubType.values()) {
                if (subtype.ordinal() == errorSubtype) {
                    aev.mErrorSubType = subtype;
                    break;
                }
            }

            // new Integer parses decimal text, so non-numeric bytes throw NumberFormatException;
            // e.g. "-1" restores the default code used by the four-argument constructor.
            aev.mErrorCode = new Integer(new String(aevAttributes.get(
                    "ErrorCode").mValue, StandardCharsets.UTF_8));
            // The message is decoded from UTF-8 without parsing.
            aev.mErrorMessage = new String(aevAttributes.get(
                    "ErrorMessage").mValue, StandardCharsets.UTF_8);
        }

        return aev;
    }

    /**
     * Prepares a list of ContentValues that can be written to the provider.
     *
     * @return an array of content values
     */
    public ContentValues[] toContentValues() {
        // Rows mirror toAccountAttributes: same names, order and ordinal encoding, here as column
        // values for a provider write.
        ContentValues errorTypeValues = new ContentValues();
        errorTypeValues.put("account_key", mAccountId);
        errorTypeValues.put("pim_type",
                "AccountError");
        errorTypeValues.put("name",
                "ErrorType");
        errorTypeValues.put("value", mErrorType.ordinal());

        ContentValues errorSubTypeValues = new ContentValues();
        errorSubTypeValues.put("account_key", mAccountId);
        errorSubTypeValues.put("pim_type",
                "AccountError");
        errorSubTypeValues.put("name",
                "ErrorSubtype");
        errorSubTypeValues.put("value", mErrorSubType.ordinal());

        ContentValues errorCodeValues = new ContentValues();
        errorCodeValues.put("account_key", mAccountId);
        errorCodeValues.put("pim_type",
                "AccountError");
        errorCodeValues.put("name",
                "ErrorCode");
        errorCodeValues.put("value", mErrorCode);

        ContentValues errorMessageValues = new ContentValues();
        errorMessageValues.put("account_key", mAccountId);
        errorMessageValues.put("pim_type",
                "AccountError");
        errorMessageValues.put("name",
                "ErrorMessage");
        // A null message is stored as a null value in the ContentValues.
        errorMessageValues.put("value", mErrorMessage);

        // Fixed order: type, subtype, code, message.
        final ContentValues[] contentValues =
                { errorTypeValues, errorSubTypeValues, errorCodeValues, errorMessageValues };

        return contentValues;
    }

    /**
     * Writes each attribute of the error to the data source.
     */
    public void save(Context context) {
        // Saves run one at a time with no batching, so if one throws, attributes saved before it
        // stay written.
        for (AccountAttributeValue aav : toAccountAttributes()) {
            aav.save(context);
        }
    }

    public AccountErrorValue() {}

    public AccountErrorValue(long id, ErrorType errorType,
                             ErrorSubType errorSubType, int errorCode, String errorMessage) {
        mAccountId = id;
        mErrorType = errorType;
        mErrorSubType = errorSubType;
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    /**
     * Uses -1 as the error code when none is given.
     */
    public AccountErrorValue(long id, ErrorType errorType,
            ErrorSubType errorSubType, String errorMessage) {
        this(id, errorType, errorSubType, -1, errorMessage);
    }
}
