/*
 * A process-wide cache maps each action number to icon, label and shortcut resource ids. They are
 * loaded once from the menu service registry content provider into a SparseArray. All three
 * getters take the same lock and load the data on first use. They fall back to the entry stored
 * under action 0 when the requested action has none, and return -1 when nothing is found.
 */
package com.garrobex.menu;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.garrobex.menu.internal.MenuServiceRegistryContract;

// Local Cache for Additional Resources
class MenuServiceResourceCache
{
    /**
     * Stays null until a query returns a cursor. Once assigned, even to an empty or partly filled
     * array, the cache is never queried again.
     */
    private SparseArray<MenuResources> mMenuResources = null;
    private final Object mMenuResourcesLock = new Object();

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the singleton
     * is created lazily without explicit locking.
     */
    private static class LazyHolder
    {
        private static final MenuServiceResourceCache sInstance = new MenuServiceResourceCache();
    }

    public static MenuServiceResourceCache getInstance()
    {
        return LazyHolder.sInstance;
    }

    private MenuServiceResourceCache()
    {

    }

    private class MenuResources {
        public int iconId;
        public int labelId;
        public int shortcutId;

        public MenuResources(int icon, int label, int shortcut)
        {
            iconId = icon;
            labelId = label;
            shortcutId = shortcut;
        }
    }

    /**
     * Called only while mMenuResourcesLock is held. The first call queries the provider; for
     * example, three rows yield three entries and true. Later calls return true without touching
     * the context.
     */
    private boolean fetchResourceIds(Context context)
    {
        boolean bResult = true;

        if (null != mMenuResources)
        {
            bResult = true;
        }
        else
        {
            Cursor cursor = context.getContentResolver().query(
                    MenuServiceRegistryContract.Resources.CONTENT_URI,
                    null, null, null, null);
            if (null == cursor)
            {
                bResult = false;
            } else try {
                try {
                    int count = cursor.getCount();
                    // The array is assigned before the rows are read, so an empty result or an
                    // exception still marks the cache as loaded.
                    mMenuResources = new SparseArray<>(count);
                    if (count > 0) {
                        int actionCI = cursor.getColumnIndex("action");
                        int iconCI = cursor.getColumnIndex("icon");
                        int labelCI =cursor.getColumnIndex("label");
                        int shortcutCI =cursor.getColumnIndex("shortcut");

                        while (cursor.moveToNext())
                        {
                            // The shortcut column is optional and a missing one gives 0. The
                            // action, icon and label columns are read without such a check.
                            int shortcut = (shortcutCI == -1) ? 0 : cursor.getInt(shortcutCI);
                            MenuResources menu_resource = new MenuResources(cursor.getInt(iconCI),
                                    cursor.getInt(labelCI),
                                    shortcut);
                            // SparseArray.append is fastest when keys arrive in ascending order,
                            // but it also accepts keys out of order.
                            mMenuResources.append(cursor.getInt(actionCI), menu_resource);
                        }
                    } else {
                        bResult = false;
                    }
                } finally {
                    cursor.close();
                }
            } catch (Exception ex)
            {
                bResult = false;
            }
        }

        return bResult;
    }

    public int getIconRes(Context context, int action)
    {
        int result = -1;

        synchronized (mMenuResourcesLock) {
            if (fetchResourceIds(context)) {
                // Example: if action 5 has no row but action 0 does, action 0's icon id is
                // returned; if neither has a row, the result stays -1.
                int index = mMenuResources.indexOfKey(action);
                if (index < 0) {
                    // try getting default icon
                    index = mMenuResources.indexOfKey(0);
                }
                if (index >= 0) {
                    MenuResources menu_resource = mMenuResources.valueAt(index);
                    result = menu_resource.iconId;
                }
            }
        }

        return result;
    }

    public int getLabelRes(Context context, int action)
    {
        int result = -1;

        synchronized (mMenuResourcesLock) {
            if (fetchResourceIds(context)) {
                int index = mMenuResources.indexOfKey(action);
                if (index < 0) {
                    // try getting default label
                    index = mMenuResources.indexOfKey(0);
                }
                if (index >= 0) {
                    MenuResources menu_resource = mMenuResources.valueAt(index);
                    result = menu_resource.labelId;
                }
            }
        }

        return result;
    }

    /**
     * Same lookup and fallback as getIconRes. This can return 0 when the registry has no shortcut
     * column.
     */
    public int getShortcutRes(Context context, int action)
    {
        int result = -1;

        synchronized (mMenuResourcesLock) {
            if (fetchResourceIds(context)) {
                int index = mMenuResources.indexOfKey(action);
                if (index < 0) {
                    // try getting default shortcut
                    index = mMenuResources.indexOfKey(0);
                }
                if (index >= 0) {
                    MenuResources menu_resource = mMenuResources.valueAt(index);
                    result = menu_resource.shortcutId;
                }
            }
        }

        return result;
    }

}
