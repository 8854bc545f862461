/*
 * Sets up and drives one Gravatar sync account for the contacts provider. createSyncAccount adds
 * the account with default options as user data and registers it for automatic and periodic
 * contacts sync, and createSyncAccountByContactsApp runs that once, guarded by a preference flag.
 * triggerRefresh requests an immediate sync of the same account, which getAccount rebuilds from
 * the fixed name and type.
 */
package com.garrobex.gravatar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

public final class GravatarUtils {
    private GravatarUtils() {
    }

    public static boolean hasGravatarAccount(Context context) {
        final AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Any account of this type counts, whatever its name.
        return am.getAccountsByType(GravatarConstants.ACCOUNT_TYPE).length != 0;
    }

    public static boolean createSyncAccount(Context context) {
        if (hasGravatarAccount(context)) {
            // False both when the account already exists and when adding it fails, so false alone
            // does not say which.
            return false;
        } else {
            boolean result = false;
            final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            // Capacity 4 matches the four option entries put below.
            final Bundle userData = new Bundle(4);
            userData.putString(GravatarConstants.OPTIONS_SYNC_ENABLE,
                    String.valueOf(GravatarConstants.SYNC_ENABLE_TRUE));
            userData.putString(GravatarConstants.OPTIONS_SYNCINTERVAL,
                    Integer.toString(GravatarConstants.SYNC_INTERVAL_DEFAULT));
            userData.putString(GravatarConstants.OPTIONS_IMAGESIZE,
                    Integer.toString(GravatarConstants.SYNC_IMAGE_SIZE_DEFAULT));
            userData.putString(GravatarConstants.OPTIONS_SYNC_MOBILE_ENABLE,
                    String.valueOf(GravatarConstants.SYNC_ENABLE_MOBILE_DEFAULT));
            final Account account = getAccount();
            // Password is null, and sync is registered only if the account manager accepted the
            // new account.
            if (accountManager.addAccountExplicitly(account, null, userData)) {
                ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
                ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
                // Empty extras; the interval is in seconds, so the default gives one sync every
                // 1800 s.
                ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY, new Bundle(),
                        GravatarConstants.SYNC_INTERVAL_DEFAULT);
                result = true;
            }
            return result;
        }
    }

    public static void createSyncAccountByContactsApp(Context context) {
        final boolean setupComplete = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(GravatarConstants.PREF_SETUP_COMPLETE, false);
        // The flag is set even when createSyncAccount returned false, so a failed add is not
        // retried on a later call.
        if (!setupComplete) {
            createSyncAccount(context);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(GravatarConstants.PREF_SETUP_COMPLETE, true).commit();
        }
    }

    public static void triggerRefresh() {
        final Bundle b = new Bundle();
        // Manual and expedited flags ask for a sync now rather than waiting for the periodic
        // schedule.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(getAccount(), ContactsContract.AUTHORITY, b);
    }

    private static Account getAccount() {
        return new Account(GravatarConstants.ACCOUNT_NAME, GravatarConstants.ACCOUNT_TYPE);
    }
}
