/*
 * Checks that the contacts-app path adds the Gravatar sync account with its user data and a
 * periodic contacts sync, and does not add it again after the account is removed. It also checks
 * that createSyncAccount reports whether it added the account, and that a refresh makes a sync
 * active.
 */
package com.garrobex.gravatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts app sets up the Gravatar sync account once; a refresh asks for a sync. */
@RunWith(RobolectricTestRunner.class)
public class GravatarUtilsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void syncAccountIsCreatedOnceAndRefreshed() {
        assertFalse(GravatarUtils.hasGravatarAccount(mApp));
        GravatarUtils.createSyncAccountByContactsApp(mApp);
        Account account = new Account("Gravatar", "com.garrobex.gravatar");
        assertTrue(GravatarUtils.hasGravatarAccount(mApp));
        // User data is stored as strings, so the interval is compared as the text "1800". It
        // matches the periodic sync period checked below, which the platform counts in seconds.
        assertEquals("1800", AccountManager.get(mApp).getUserData(account, "syncinterval"));
        assertEquals("false", AccountManager.get(mApp).getUserData(account, "mobileenable"));
        assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        // get(0) requires at least one periodic sync to exist for the contacts authority.
        assertEquals(1800, ContentResolver.getPeriodicSyncs(account, ContactsContract.AUTHORITY).get(0).period);

        AccountManager.get(mApp).removeAccountExplicitly(account);
        // A second contacts-app call after an explicit removal must not add the account back.
        GravatarUtils.createSyncAccountByContactsApp(mApp);
        assertFalse(GravatarUtils.hasGravatarAccount(mApp));
        // The first call adds the account and returns true; the second finds it present and
        // returns false.
        assertTrue(GravatarUtils.createSyncAccount(mApp));
        assertFalse(GravatarUtils.createSyncAccount(mApp));

        // triggerRefresh takes no context, yet the sync must become active for this account and
        // the contacts authority.
        GravatarUtils.triggerRefresh();
        assertTrue(ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY));
    }
}
