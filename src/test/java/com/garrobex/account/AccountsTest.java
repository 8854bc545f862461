/*
 * Exercises the account utilities against a provider registered before each test, with one
 * account, me@work, coloured 0xff0000, whose id the tests share. Covers account errors stored as
 * AccountError attributes and read back, parsing of raw attribute strings, the global carrier
 * signature, when sync requests are issued, the add-account intent, the colour cache and the
 * profile lookup. Tests add their own rows through the content resolver.
 */
package com.garrobex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;


import com.garrobex.account.AccountErrorValue.ErrorSubType;
import com.garrobex.account.AccountErrorValue.ErrorType;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.provider.AccountContract;
import com.garrobex.provider.MessageContract;
import com.garrobex.provider.utilities.AccountUtilities;
import com.garrobex.provider.utilities.AccountsColorCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;

import stubs.pim.AccountProvider;
import stubs.pim.SyncManager;

/** Accounts, their attributes and errors, sync requests and colours, on the account provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private long mAccountId;

    @Before
    public void setUp() {
        // Registration comes first so that the insert below resolves AccountContract's URIs.
        AccountProvider.register();
        mAccountId = addAccount("me@work", 0xff0000);
    }

    /**
     * Inserts an account row of the fixed type and returns the id parsed from the URI the insert
     * gives back.
     */
    private long addAccount(String name, int color) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", "com.garrobex.mail");
        values.put("color", color);
        return ContentUris.parseId(mApp.getContentResolver().insert(AccountContract.Account.CONTENT_URI, values));
    }

    @Test
    public void accountErrorIsSetReadAndCleared() {
        // The six-argument form stores an explicit error code, 401 here.
        AccountUtilities.setAccountError(mApp, mAccountId, ErrorType.ACCOUNT_ERROR_RECOVERABLE,
                ErrorSubType.AUTHENTICATION, 401, "Password expired");
        AccountErrorValue error = AccountUtilities.getAccountError(mApp, mAccountId);
        assertEquals(ErrorType.ACCOUNT_ERROR_RECOVERABLE, error.mErrorType);
        assertEquals(ErrorSubType.AUTHENTICATION, error.mErrorSubType);
        assertEquals(401, error.mErrorCode);
        assertEquals("Password expired", error.mErrorMessage);

        // The five-argument form takes no code: the read gives -1, and the account's AccountError
        // type then holds four attributes.
        AccountUtilities.setAccountError(mApp, mAccountId, ErrorType.ACCOUNT_ERROR_SILENT_FAIL,
                ErrorSubType.SYNC, "Server busy");
        error = AccountUtilities.getAccountError(mApp, mAccountId);
        assertEquals(ErrorType.ACCOUNT_ERROR_SILENT_FAIL, error.mErrorType);
        assertEquals(-1, error.mErrorCode);
        assertEquals(4, AccountManager.get(mApp).getAccountAttributesByType("AccountError", mAccountId).size());

        // Once cleared, getAccountError returns null rather than an empty value.
        AccountUtilities.clearAccountError(mApp, mAccountId);
        assertNull(AccountUtilities.getAccountError(mApp, mAccountId));
    }

    /**
     * Writes one attribute row straight through the resolver, so the parsing of raw strings is
     * tested without the utilities' writer.
     */
    private void addAttribute(long account, String type, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("account_key", account);
        values.put("pim_type", type);
        values.put("name", name);
        values.put("value", value);
        mApp.getContentResolver().insert(AccountContract.AccountAttribute.CONTENT_URI, values);
    }

    @Test
    public void storedAttributesAreParsed() {
        long other = addAccount("me@home", 0);
        // Type "9" maps to no ErrorType, so mErrorType is read as null, while subtype "1" gives
        // AUTHENTICATION and "-5" parses as a negative code.
        addAttribute(mAccountId, "AccountError", "ErrorType", "9");
        addAttribute(mAccountId, "AccountError", "ErrorSubtype", "1");
        addAttribute(mAccountId, "AccountError", "ErrorCode", "-5");
        addAttribute(mAccountId, "AccountError", "ErrorMessage", "Ünreachable");
        addAttribute(mAccountId, "Settings", "AccountSubType", "imap");
        // Rows of the other account must not show up in mAccountId's error or subtype; other
        // stores no AccountSubType, so its lookup is null.
        addAttribute(other, "AccountError", "ErrorCode", "7");
        addAttribute(other, "Settings", "FolderServicePackage", "com.garrobex.mail");
        AccountErrorValue error = AccountErrorValue.restoreAccountErrorFromAccountId(mApp, mAccountId);
        assertNull(error.mErrorType);
        assertEquals(ErrorSubType.AUTHENTICATION, error.mErrorSubType);
        assertEquals(-5, error.mErrorCode);
        assertEquals("Ünreachable", error.mErrorMessage);
        assertEquals("imap", AccountUtilities.getAccountSubType(mApp, mAccountId));
        assertNull(AccountUtilities.getAccountSubType(mApp, other));
        // Only the package is stored, so the class name comes back as an empty string.
        assertEquals(Pair.create("com.garrobex.mail", ""), AccountUtilities.getFolderServicePackageAndClassName(mApp, other));

        // Copies the other account's only AccountError attribute, ErrorCode, and changes it to
        // "8", then appends a new ErrorType entry that was never read from the provider.
        ArrayList<AccountAttributeValue> changes = new ArrayList<>(
                AccountManager.get(mApp).getAccountAttributesByType("AccountError", other).values());
        changes.get(0).setValue("8");
        AccountAttributeValue added = new AccountAttributeValue();
        added.mName = "ErrorType";
        added.setValue("1");
        changes.add(added);
        AccountManager.get(mApp).updateAccountAttributes(mApp, other, changes);
        assertEquals("8", AccountManager.get(mApp).getAccountAttributesByType("AccountError", other).get("ErrorCode").getValue());
        // The changed value is written, but the appended entry is not stored: the type still holds
        // a single attribute.
        assertEquals(1, AccountManager.get(mApp).getAccountAttributesByType("AccountError", other).size());
    }

    @Test
    public void errorsOfUnknownAccountsAreNotStored() {
        // Account 99 was never inserted: no error is kept for it, and the folder service lookup
        // gives two empty strings.
        AccountUtilities.setAccountError(mApp, 99, ErrorType.ACCOUNT_ERROR_NON_RECOVERABLE, ErrorSubType.SYNC, "x");
        assertNull(AccountUtilities.getAccountError(mApp, 99));
        assertEquals(Pair.create("", ""), AccountUtilities.getFolderServicePackageAndClassName(mApp, 99));
    }

    @Test
    public void carrierSignatureIsStoredGlobally() {
        // Nothing is set at first, so the read is null; after setting null it reads back as the
        // empty string.
        assertNull(AccountManager.get(mApp).getCarrierSignature());
        assertTrue(AccountManager.get(mApp).setCarrierSignature("Sent from my phone"));
        assertTrue(AccountManager.get(mApp).setCarrierSignature(null));
        assertEquals("", AccountManager.get(mApp).getCarrierSignature());
    }

    @Test
    public void syncIsRequestedOnlyForASyncableIdleAccount() {
        SyncManager.install();
        Account account = new Account("me@work", "com.garrobex.mail");
        // The account is not yet syncable for the message authority, so requestSync refuses.
        assertFalse(AccountUtilities.requestSync("me@work", "com.garrobex.mail"));
        ContentResolver.setIsSyncable(account, MessageContract.AUTHORITY, 1);
        assertTrue(AccountUtilities.isSyncCapable("me@work", "com.garrobex.mail"));
        // The first request is marked manual; a repeat in this form is refused, while
        // requestSync(account, false) still goes through, bringing the count to two.
        assertTrue(AccountUtilities.requestSync(account));
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, MessageContract.AUTHORITY);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertFalse(AccountUtilities.requestSync(account));
        assertTrue(AccountUtilities.requestSync(account, false));
        assertEquals(2, status.syncRequests);
        // Once the account is queued, even the (account, false) form refuses.
        SyncManager.queue(account, MessageContract.AUTHORITY);
        assertFalse(AccountUtilities.requestSync(account, false));

        Account home = new Account("me@home", "com.garrobex.mail");
        ContentResolver.setIsSyncable(home, MessageContract.AUTHORITY, 1);
        try (Cursor c = mApp.getContentResolver().query(AccountContract.Account.CONTENT_URI, null, null, null, null)) {
            // Called with true and false here, the cursor form sends extras with "__ui_refresh__"
            // set and no expedited key.
            assertTrue(AccountUtilities.requestSync(mApp, c, home, true, false));
        }
        Bundle extras = ShadowContentResolver.getStatus(home, MessageContract.AUTHORITY).syncExtras;
        assertTrue(extras.getBoolean("__ui_refresh__"));
        assertFalse(extras.containsKey(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        addAccount("me@home", 0);
        addAccount("me@club", 0);
        Account club = new Account("me@club", "com.garrobex.mail");
        ContentResolver.setIsSyncable(club, MessageContract.AUTHORITY, 1);
        // me@home and me@club get one request each, while me@work stays at the two it had.
        AccountUtilities.syncAllAccounts(mApp);
        assertEquals(2, status.syncRequests);
        assertEquals(1, ShadowContentResolver.getStatus(home, MessageContract.AUTHORITY).syncRequests);
        assertEquals(1, ShadowContentResolver.getStatus(club, MessageContract.AUTHORITY).syncRequests);
    }

    @Test
    public void addAccountOpensTheSettingsScreen() {
        // Returns true and starts the add-account screen, with the authority as the first entry of
        // its authorities extra.
        assertTrue(AccountUtilities.launchAddAccount(mApp, MessageContract.AUTHORITY));
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, intent.getAction());
        assertEquals(MessageContract.AUTHORITY, intent.getStringArrayExtra(Settings.EXTRA_AUTHORITIES)[0]);
    }

    @Test
    public void accountColorsAreCachedUntilAnAccountChanges() {
        // The first read returns the colour given at insert; after an update through the resolver,
        // the same cache returns the new colour.
        AccountsColorCache cache = new AccountsColorCache(mApp);
        assertEquals(0xff0000, cache.getAccountColor(mAccountId));
        ContentValues values = new ContentValues();
        values.put("color", 0x00ff00);
        Uri account = ContentUris.withAppendedId(AccountContract.Account.CONTENT_URI, mAccountId);
        mApp.getContentResolver().update(account, values, null, null);
        assertEquals(0x00ff00, cache.getAccountColor(mAccountId));
        cache.clean();
    }

    @Test
    public void accountLeadsToItsProfile() {
        // A newly added account's profile has serial number 0.
        assertEquals(0, AccountUtilities.getProfile(mApp, mAccountId).mSerialNumber);
    }
}
