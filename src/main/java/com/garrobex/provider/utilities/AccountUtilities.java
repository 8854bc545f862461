package com.garrobex.provider.utilities;

import android.accounts.Account;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.garrobex.account.AccountErrorValue;
import com.garrobex.common.Logging;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.common.content.query.ContentQueryBuilder;
import com.garrobex.common.utils.LogUtils;
import com.garrobex.message.service.AccountValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.AccountContract;
import com.garrobex.provider.MessageContract;
import com.garrobex.provider.UnifiedAccountContract;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * This class contains convenience methods for accounts.
 * </p>
 */

public final class AccountUtilities {

    /**
     * Static helpers only; the class is not meant to be instantiated.
     */
    private AccountUtilities() {
    }

    private static final String TAG = "AccountUtilities";

    /**
     * <p>
     * Establish whether the specified account is sync-capable for the message authority.
     * </p>
     *
     * @param accountName Value for the account name
     * @param accountType Value for account type
     * @return true if the account is syncable for the message authority; false otherwise.
     */
    public static boolean isSyncCapable(String accountName, String accountType) {
        boolean result;
        final String authority = MessageContract.AUTHORITY;

        final Account androidAccount = new Account(accountName, accountType);
        // getIsSyncable returns a positive value when syncable, 0 when not, and a negative value
        // when the state is unknown; only a positive value counts as sync-capable.
        final int syncable = ContentResolver.getIsSyncable(androidAccount, authority);
        result = (syncable > 0);

        return result;
    }

    /**
     * Simplified method for external callers that wish to request a sync by specifying simply the account name and
     * type.
     *
     * @param accountName Value for the account name
     * @param accountType Value for account type
     * @return See {@link #requestSync(android.accounts.Account)}
     */
    public static boolean requestSync(String accountName, String accountType) {
        // Defaults to skipping the request when a sync is already active.
        return requestSync(new Account(accountName, accountType), true);
    }

    /**
     * Simplified method for external callers that wish to request a sync by specifying simply the account name and
     * type.
     *
     * @param accountName         Value for the account name
     * @param accountType         Value for account type
     * @param doNotUseIfAlreadyWorking true if you want to avoid a sync if there is already one happening and false if
     *                            you don't care whether one is already happening or not.
     * @return See {@link #requestSync(android.accounts.Account)}
     */
    public static boolean requestSync(String accountName, String accountType, boolean doNotUseIfAlreadyWorking) {
        return requestSync(new Account(accountName, accountType), doNotUseIfAlreadyWorking);
    }

    /**
     * <p>
     * Immediately request a sync for a specific account
     * </p>
     *
     * @param account Account to request the sync for.
     * @return true if a sync was actually requested (the account was sync-capable, and a sync was not already reported
     * as being active or pending); false otherwise.
     */
    public static boolean requestSync(Account account) {
        return requestSync(account, true);
    }

    /**
     * <p>
     * Immediately request a sync for a specific account
     * </p>
     *
     * @param account             Account to request the sync for.
     * @param doNotUseIfAlreadyWorking true if you want to avoid a sync if there is already one happening and false if
     *                            you don't care whether one is already happening or not.
     * @return true if a sync was actually requested (the account was sync-capable, and a sync was not already reported
     * as being active or pending); false otherwise.
     */
    public static boolean requestSync(Account account, boolean doNotUseIfAlreadyWorking) {
        boolean result;

        final Bundle settingsBundle = new Bundle();
        // MANUAL lets the sync run even when automatic sync is turned off; EXPEDITED asks for it
        // to run ahead of other queued syncs.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        final String authority = MessageContract.AUTHORITY;
        final int syncable = ContentResolver.getIsSyncable(account, authority);
        // The active check is only made when requested; with false, an in-progress sync does not
        // block a new request.
        final boolean active = doNotUseIfAlreadyWorking && ContentResolver.isSyncActive(account, authority);
        // A pending sync always blocks the request, whatever doNotUseIfAlreadyWorking says, so
        // repeated calls do not queue more requests behind it.
        final boolean pending = ContentResolver.isSyncPending(account, authority);

        // Only request a sync if the account is sync-capable; and a sync is not currently working, or pending
        if (syncable <= 0 || active || pending) {
            result = false;
        } else {
            LogUtils.d(LogUtils.TAG, "Request sync for account %s", account.name);
            ContentResolver.requestSync(account, authority, settingsBundle);
            result = true;
        }

        return result;
    }

    /**
     * A convenience method. See {@link #launchAddAccount(android.content.Context, String[], String[])} for details.
     */
    public static boolean launchAddAccount(Context context, String authority) {
        // Only the authority filter is set; no account-type filter is added.
        return launchAddAccount(context, new String[]{authority}, null);
    }

    /**
     * <p>
     * Send an add account intent to launch an activity.
     * </p>
     * <p>
     * If either of the arguments are null, they will not be included in the intent.
     * </p>
     *
     * @param context      application context
     * @param authorities  accounts with the specified authorities can be shown on the add account screen. If null, the
     *                     extra is not added.
     * @param accountTypes accounts with the specified account types can be shown. If null, the extra is not added.
     * @return true if the start activity succeeded; false if it failed
     */
    public static boolean launchAddAccount(Context context, String[] authorities, String[] accountTypes) {
        boolean result = false;
        final Intent i = new Intent(Settings.ACTION_ADD_ACCOUNT);
        if (authorities != null) {
            i.putExtra(Settings.EXTRA_AUTHORITIES, authorities);
        }
        if (accountTypes != null) {
            i.putExtra(Settings.EXTRA_ACCOUNT_TYPES, accountTypes);
        }
        try {
            // Only a missing settings activity is caught and reported as false; any other
            // exception reaches the caller.
            context.startActivity(i);
            result = true;
        } catch (final ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * <p>
     * Open the settings page that shows all the sync settings for a given set of providers.
     * </p>
     * <p>
     * If authorities is null, this will not be included in the intent. <p/>
     *
     * @param context     application context.
     * @param authorities The providers for which the sync settings activity should show.
     * @return true if the start activity succeeded; false if it failed
     */
    public static boolean launchSettingsAccounts(Context context, String[] authorities) {
        boolean result = false;
        final Intent i = new Intent(Settings.ACTION_SYNC_SETTINGS);
        if (authorities != null) {
            i.putExtra(Settings.EXTRA_AUTHORITIES, authorities);
        }
        try {
            context.startActivity(i);
            result = true;
        } catch (final ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Selects COLOR_PROJECTION from the single-account URI formed by appending the id, e.g. id 7
     * gives CONTENT_URI + "/7". AccountsColorCache reads column 1 of the result as the color, so
     * the projection order matters.
     */
    public static ContentQuery getAccountColorSelectionQuery(long accountId) {

        ContentQueryBuilder builder = new ContentQueryBuilder();

        builder.select(AccountContract.Account.COLOR_PROJECTION).from(AccountContract.Account.CONTENT_URI + "/"
                + String.valueOf(accountId));

        return builder.build();
    }

    /**
     * Account id to profile cache shared by all callers. Entries are only added here; nothing in
     * this class removes them.
     */
    @VisibleForTesting
    static ConcurrentHashMap<Long, ProfileValue> sAcctProfileCache = new ConcurrentHashMap<Long, ProfileValue>();

    /**
     * Returns the cached profile when present; otherwise queries the unified account URI for the
     * account's profile_id. Returns null when the cursor is null or no row matches, and such
     * misses are not cached, so each later call queries again.
     */
    public static ProfileValue getProfile(Context context, long acctId) {
        ProfileValue profile = sAcctProfileCache.get(acctId);
        if (profile == null) {
            String selection = "_id=?";
            Cursor csr = context.getContentResolver()
                    .query(UnifiedAccountContract
                            .buildUnifiedUri(AccountContract.Account.CONTENT_URI), new String[]{"profile_id"}, selection,
                            new String[]{String.valueOf(acctId)}, null);

            if (csr != null) {
                try {
                    if (csr.moveToFirst()) {
                        // Only profile_id is projected, so only the profile of this AccountValue
                        // is meaningful.
                        AccountValue acct = new AccountValue(csr);
                        profile = acct.mProfile;
                        sAcctProfileCache.put(acctId, profile);
                    }
                } finally {
                    csr.close();
                }
            } else {
                LogUtils.e(Logging.LOG_TAG, "%s - null database cursor", LogUtils.getMethodString());
            }
        }

        return profile;
    }

    /**
     * Request the sync for all accounts in the account table.
     *
     * @param context the calling context
     */
    public static void syncAllAccounts(final Context context) {
        // The whole loop is inside one try, so an exception for one account stops the remaining
        // accounts from being requested.
        try {
            List<AccountValue> accounts = getAllAccounts(context);

            if (accounts.size() == 0) {
                LogUtils.i(LogUtils.TAG, "syncAllAccounts - no accounts found");
            }

            for (AccountValue acct : accounts) {
                LogUtils.v(LogUtils.TAG, "Try to sync account %s", acct.mName);
                // Uses the single-account default: no request when a sync is already active or
                // pending; the result is ignored.
                requestSync(new Account(acct.mName, acct.mType));
            }
        } catch (Exception e) {
            LogUtils.e(LogUtils.TAG, e, "Unable to start a sync of messaging accounts due to exception: " + e.getMessage());
        }
    }

    /**
     * Get the number of accounts currently present
     *
     * @param context the calling context
     */
    public static int getNumberOfAccounts(final Context context) {
        return AccountValue.getNumberOfAccounts(context);
    }

    /**
     * Get all the accounts currently present
     *
     * @param context the calling context
     */
    private static List<AccountValue> getAllAccounts(final Context context) {
        // Reads every row of the account table; a null cursor yields an empty, immutable list.
        Cursor c = context.getContentResolver().query(AccountContract.Account.CONTENT_URI,
                AccountContract.Account.DEFAULT_PROJECTION, null, null, null);

        final List<AccountValue> accounts;
        if (c == null) {
            accounts = Collections.emptyList();
        } else {
            accounts = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    AccountValue acct = new AccountValue();
                    acct.setValues(c);
                    accounts.add(acct);
                }
            } finally {
                c.close();
            }
        }
        return accounts;
    }

    /**
     * Return the folder service (package, class) pair of an account
     *
     * @param context   application context.
     * @param accountId Account Id
     */
    public static Pair<String, String> getFolderServicePackageAndClassName(Context context, long accountId) {
        // Missing attributes keep the empty-string defaults, so the pair is ("", "") when the
        // cursor is null or no row matches. First is the package, second the class.
        String back = "";
        String pack = "";
        String cls = "";
        ContentResolver cr = context.getContentResolver();
        Cursor attrCsr = cr.query(UnifiedAccountContract.buildUnifiedUri(AccountContract.AccountAttribute.CONTENT_URI),
                new String[]{"name", "value"},
                "account_key=? AND (name=? OR name=? )",
                new String[]{String.valueOf(accountId), "FolderServicePackage", "FolderServiceClass"},
                null);

        if (null != attrCsr) {
            try {
                // If an attribute appears in more than one row, the last row read wins.
                while (attrCsr.moveToNext()) {
                    if ("FolderServicePackage".equals(attrCsr.getString(attrCsr.getColumnIndex("name")))) {
                        pack = attrCsr.getString(attrCsr.getColumnIndex("value"));
                    } else if ("FolderServiceClass".equals(attrCsr.getString(attrCsr.getColumnIndex("name")))) {
                        cls = attrCsr.getString(attrCsr.getColumnIndex("value"));
                    }
                }
                back = pack;
            } finally {
                attrCsr.close();
            }
        }
        return new Pair<String, String>(back, cls);
    }

    private static final String SUBTYPE_BY_ACCOUNTID_SELECTION = "account_key = ? AND name = ? ";

    private static final String[] ATTRIBUTE_VALUE_PROJECTION = {
            "value"
    };

    /**
     * gets the account sub-type stored in the account attributes.
     */
    public static String getAccountSubType(Context context, long accountId) {
        // Returns null when the cursor is null, closed, or has no AccountSubType row; only the
        // first matching row is used.
        String back = null;
        ContentResolver cr = context.getContentResolver();
        Cursor ctrlCsr = cr.query(UnifiedAccountContract.buildUnifiedUri(AccountContract.AccountAttribute.CONTENT_URI),
                ATTRIBUTE_VALUE_PROJECTION, SUBTYPE_BY_ACCOUNTID_SELECTION,
                new String[]{String.valueOf(accountId), "AccountSubType"}, null);
        if (ctrlCsr != null && !ctrlCsr.isClosed()) {
            try {
                if (ctrlCsr.moveToFirst()) {
                    back = ctrlCsr.getString(ctrlCsr.getColumnIndex("value"));
                }
            } finally {
                ctrlCsr.close();
            }
        }
        return back;
    }

    /**
     * Defaults expedited to true.
     */
    public static boolean requestSync(final Context context, final Cursor acctCsr, final Account acct, final boolean doNotUseIfAlreadyWorking) {
        return requestSync(context, acctCsr, acct, doNotUseIfAlreadyWorking, true);
    }

    /**
     * <p>
     * Immediately request a sync for a specific account
     * </p>
     *
     * @param context             The current context
     * @param acctCsr             The account cursor, used to determine the profile.
     * @param acct                Account to request the sync for.
     * @param doNotUseIfAlreadyWorking true if you want to avoid a sync if there is already one happening and false if
     *                            you don't care whether one is already happening or not.
     * @param expedited           true if the sync should be requested as expedited
     * @return true if a sync was actually requested (the account was sync-capable, and a sync was not already reported
     * as being active or pending); false otherwise.
     */
    public static boolean requestSync(final Context context, final Cursor acctCsr, final Account acct, final boolean doNotUseIfAlreadyWorking, boolean
            expedited) {
        boolean back;

        // The profile comes from the account cursor, and every sync call below is made against
        // that profile's serial number.
        final long profileId = ProfileManager.getProfile(context, acctCsr).mSerialNumber;
        final Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // mark the sync as a UI refresh
        settingsBundle.putBoolean("__ui_refresh__", true);
        // Without expedited, the sync is still flagged manual and as a UI refresh, but is queued
        // normally.
        if (expedited) {
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        }

        final String authority = MessageContract.AUTHORITY;
        final int syncable = ProfileManager.getIsSyncable(context, profileId, acct, authority);

        // As in requestSync(Account, boolean), only the active check is optional; a pending sync
        // always blocks the request.
        final boolean active = doNotUseIfAlreadyWorking && ProfileManager.isSyncActive(context, profileId, acct, authority);

        final boolean pending = ProfileManager.isSyncPending(context, profileId, acct, authority);

        // Only request a sync if the account is sync-capable; and a sync is not currently working, or pending
        if (syncable <= 0 || active || pending) {
            back = false;
        } else {
            LogUtils.d(LogUtils.TAG, "Request sync for account %s", acct.name);
            ProfileManager.requestSync(context, profileId, acct, authority, settingsBundle);
            back = true;
        }
        return back;
    }

    /**
     * Only logs when the account id is unknown. Otherwise updates the stored error in place or
     * creates one, copies it into the account's attributes, then saves the error and the account.
     */
    public static void setAccountError(Context context, long accountId, AccountErrorValue.ErrorType errorType, AccountErrorValue.ErrorSubType errorSubType,
                                       int errorCode, String errorMessage) {
        AccountValue av = AccountValue.restoreAccountWithIdIncludingAttributes(context, accountId);
        if (av == null) {//this should not happen. requests to update attribute of non-existent account id.
            LogUtils.w(LogUtils.TAG, "non-existent account id %d", accountId);
        } else {
            AccountErrorValue aev = getAccountError(context, accountId);
            if (aev == null) {
                aev = new AccountErrorValue(accountId, errorType, errorSubType, errorCode, errorMessage);
                av.addAccountAttributes(aev.toAccountAttributes());
            } else {
                aev.mErrorType = errorType;
                aev.mErrorSubType = errorSubType;
                aev.mErrorCode = errorCode;
                aev.mErrorMessage = errorMessage;
                av.addAccountAttributes(aev.toAccountAttributes());
            }
            aev.save(context);
            av.save(context);
        }
    }

    public static void setAccountError(Context context, long accountId, AccountErrorValue.ErrorType errorType, AccountErrorValue.ErrorSubType errorSubType,
                                       String errorMessage) {
        setAccountError(context, accountId, errorType, errorSubType, -1, errorMessage);
    }

    /**
     * Deletes every attribute with pim_type AccountError for the account, and only when a stored
     * error is found; an unknown account id only logs.
     */
    public static void clearAccountError(Context context, long accountId) {
        AccountValue av = AccountValue.restoreAccountWithIdIncludingAttributes(context, accountId);
        if (av == null) {//this should not happen. requests to update attribute of non-existent account id.
            LogUtils.w(LogUtils.TAG, "non-existent account id %d", accountId);
        } else {
            AccountErrorValue aev = getAccountError(context, accountId);
            if (aev != null) {
                String selection = "account_key=? AND pim_type=?";
                String[] selectionArgs = {Long.toString(accountId), "AccountError"};
                context.getContentResolver().delete(AccountContract.AccountAttribute.CONTENT_URI, selection, selectionArgs);
            }
        }
    }

    public static AccountErrorValue getAccountError(Context context, long accountId) {
        return AccountErrorValue.restoreAccountErrorFromAccountId(context, accountId);
    }

}
