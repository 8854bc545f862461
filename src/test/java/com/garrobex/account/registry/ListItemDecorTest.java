/*
 * Inserts three decor mappings for mimetype vnd.test/mail at position 0, then checks what
 * Search.get finds for each account, element type and item state. Only the mapping of account 1,
 * type 0 and state 1, from this app's own package, comes back as one icon with a drawable. The
 * uninstalled package's mapping, the type 1 mapping and a search for account 2 find no icon at
 * position 0.
 */
package com.garrobex.account.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentValues;

import com.garrobex.account.registry.MimetypeRegistryContract.DecorMapping;
import com.garrobex.productivityedge.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.apps.DecorMappingProvider;

@RunWith(RobolectricTestRunner.class)
public class ListItemDecorTest {

    @Test
    public void searchFindsTheIconsOfAnAccountsMimetypeInAStateFromInstalledPackages() {
        Application app = RuntimeEnvironment.getApplication();
        DecorMappingProvider.register();
        decor(app, 1, 0, R.drawable.ic_add_white_24dp, 1, app.getPackageName());
        // No installed package has this name, so the search for state 2 is expected to find no
        // icon.
        decor(app, 1, 0, R.drawable.ic_add_white_24dp, 2, "com.example.missing");
        // This row has element type 1 with state 4, but the state 4 search asks for type 0, so it
        // finds no icon.
        decor(app, 1, 1, R.drawable.ic_add_white_24dp, 4, app.getPackageName());

        ListItemDecor.Result found = ListItemDecor.Search.get(app, 1, 0, "vnd.test/mail", 1);

        assertEquals(1, found.getIconAt(0).size());
        assertNotNull(found.getIconAt(0).get(0).drawable());
        assertFalse(ListItemDecor.Search.get(app, 1, 0, "vnd.test/mail", 2).contains(0, ListItemDecor.Type.Icon));
        assertFalse(ListItemDecor.Search.get(app, 1, 0, "vnd.test/mail", 4).contains(0, ListItemDecor.Type.Icon));
        assertFalse(ListItemDecor.Search.get(app, 2, 0, "vnd.test/mail", 1).contains(0, ListItemDecor.Type.Icon));
    }

    /**
     * Every row shares the mimetype and position 0, so rows differ only in account, element type,
     * resource, state and package.
     */
    private static void decor(Application app, long account, int type, int resource, long state, String pkg) {
        ContentValues values = new ContentValues();
        values.put(DecorMapping.ACCOUNT_ID, account);
        values.put(DecorMapping.MIME_TYPE, "vnd.test/mail");
        values.put(DecorMapping.ELEMENT_TYPE, type);
        values.put(DecorMapping.ELEMENT_POSITION, 0);
        values.put(DecorMapping.ELEMENT_RESOURCE_ID, resource);
        values.put(DecorMapping.ITEM_STATE, state);
        values.put(DecorMapping.PACKAGE_NAME, pkg);
        app.getContentResolver().insert(DecorMapping.CONTENT_URI, values);
    }
}
