/*
 * Tests FolderService against an account whose attribute rows name the service package and class,
 * with Robolectric binding that component to FolderServiceStandIn. setUp registers the account and
 * message providers, then inserts the account and its two attributes. connect builds the service
 * and idles the main looper so the bind completes before any call. Folder changes are checked
 * through folderColumn, which queries the Folder table by entity URI, not through the service.
 */
package com.garrobex.folder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;

import com.garrobex.provider.AccountContract;
import com.garrobex.provider.FolderContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.pim.AccountProvider;
import stubs.pim.FolderServiceStandIn;
import stubs.pim.MessageProvider;

/** FolderService binds to the folder service an account's attributes name and works the folders through it. */
@RunWith(RobolectricTestRunner.class)
public class FolderServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private long mAccountId;

    @Before
    public void setUp() {
        AccountProvider.register();
        MessageProvider.register();
        ContentValues values = new ContentValues();
        values.put("name", "me@work");
        // The new account's id is the last segment of the URI the insert returns, and the
        // attribute rows below refer to it by account_key.
        mAccountId = ContentUris.parseId(mApp.getContentResolver().insert(AccountContract.Account.CONTENT_URI, values));
        addAttribute("FolderServicePackage", "com.garrobex.mail");
        addAttribute("FolderServiceClass", "com.garrobex.mail.FolderService");
        // Robolectric hands FolderServiceStandIn to any bind for this component, whose package and
        // class match the two attributes above.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName("com.garrobex.mail", "com.garrobex.mail.FolderService"), new FolderServiceStandIn(mApp));
    }

    private void addAttribute(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("account_key", mAccountId);
        values.put("name", name);
        values.put("value", value);
        mApp.getContentResolver().insert(AccountContract.AccountAttribute.CONTENT_URI, values);
    }

    private FolderService connect() {
        FolderService service = new FolderService(mAccountId, mApp);
        // The connection callback arrives on the main looper, so the service is not connected
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isConnected());
        return service;
    }

    private String folderColumn(String entityUri, String column) {
        try (Cursor c = mApp.getContentResolver().query(FolderContract.Folder.CONTENT_URI, new String[] {column},
                "entity_uri=?", new String[] {entityUri}, null)) {
            // Returns null when no folder has this entity URI, which is how deletion is checked.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void foldersAreCreatedEditedSyncedAndDeleted() throws Exception {
        FolderService service = connect();
        FolderValue parent = new FolderValue();
        parent.mAccountId = mAccountId;
        parent.mName = "Projects";
        // createFolder returns the new folder's entity URI, later used as the key for edits and as
        // the parent reference.
        String parentUri = service.createFolder(parent);
        FolderValue folder = new FolderValue();
        folder.mAccountId = mAccountId;
        folder.mName = "Draft";
        String uri = service.createFolder(folder);
        assertEquals("Draft", folderColumn(uri, "name"));

        // editFolder renames and reparents in one call, storing the parent's entity URI in
        // parent_entity_uri.
        service.editFolder(uri, "Plans", parentUri);
        assertEquals("Plans", folderColumn(uri, "name"));
        assertEquals(parentUri, folderColumn(uri, "parent_entity_uri"));
        service.setFolderSyncEnabled(uri, false);
        // The sync flag is stored as an integer, read back here as the string 0.
        assertEquals("0", folderColumn(uri, "sync_enabled"));
        service.deleteFolder(uri);
        assertNull(folderColumn(uri, "name"));
        service.close();
    }

    @Test
    public void serviceErrorsBecomeExceptions() throws Exception {
        FolderService service = new FolderService(mAccountId, mApp);
        try {
            // The looper has not been idled, so the service is still unbound and the call throws
            // IllegalStateException.
            service.deleteFolder("content://com.garrobex.message.provider/folder/1");
            fail();
        } catch (IllegalStateException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // Once connected, a folder URI with no matching row is refused with
            // IllegalArgumentException.
            service.setFolderSyncEnabled("content://com.garrobex.message.provider/folder/99", true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Even an empty list is refused as unsupported.
            service.setSyncFoldersForAccount(Collections.<String>emptyList());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void anAccountWithoutAFolderServiceCannotConnect() {
        // Deleting by name alone removes this attribute for every account; only one account exists
        // here.
        mApp.getContentResolver().delete(AccountContract.AccountAttribute.CONTENT_URI, "name=?",
                new String[] {"FolderServiceClass"});
        try {
            new FolderService(mAccountId, mApp);
            fail();
        } catch (FolderService.FolderServiceException expected) {
        }
        try {
            // An account id with no row also fails construction.
            new FolderService(mAccountId + 1, mApp);
            fail();
        } catch (FolderService.FolderServiceException expected) {
        }
    }
}
