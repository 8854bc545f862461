package stubs.menu;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import stubs.TableProvider;

/**
 * Stand-in for the menu service's registry, content://com.garrobex.menu.service: "providers" holds
 * the menu providers registered per MIME type (provideruri, mimetype, package, isowner 1 or 0), one
 * row per provider and type; "resources" holds each menu action's icon, label and shortcut ids.
 * As the service does, a providers query without a selection takes its one argument as the MIME
 * type, and a delete without one takes its two as the provider URI and the MIME type.
 */
public class MenuServiceRegistry extends TableProvider {
    public static final String AUTHORITY = "com.garrobex.menu.service";

    /**
     * Installs a registry under the given authorities ("10@com.garrobex.menu.service" for profile
     * 10's), or under its own authority.
     */
    public static MenuServiceRegistry register(String... authorities) {
        return TableProvider.register(MenuServiceRegistry.class,
                authorities.length == 0 ? new String[] {AUTHORITY} : authorities);
    }

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE providers (_id INTEGER PRIMARY KEY, provideruri TEXT NOT NULL,"
                        + " mimetype TEXT NOT NULL, package TEXT, isowner INTEGER NOT NULL DEFAULT 0,"
                        + " UNIQUE (provideruri, mimetype) ON CONFLICT REPLACE)",
                "CREATE TABLE resources (_id INTEGER PRIMARY KEY, action INTEGER UNIQUE ON CONFLICT REPLACE,"
                        + " icon INTEGER, label INTEGER, shortcut INTEGER)"};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (selection == null && selectionArgs != null && selectionArgs.length == 1) {
            selection = "mimetype = ?";
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("providers".equals(table(uri)) && !values.containsKey("package")) {
            String caller = getCallingPackage();
            values.put("package", caller != null ? caller : getContext().getPackageName());
        }
        return super.insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (selection == null && selectionArgs != null && selectionArgs.length == 2) {
            selection = "provideruri = ? AND mimetype = ?";
        }
        return super.delete(uri, selection, selectionArgs);
    }
}
