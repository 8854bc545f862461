package com.garrobex.account.registry;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * The decor elements (icons) that the mimetype registry holds for list items.
 */
public final class ListItemDecor {

    private ListItemDecor() {
    }

    /**
     * The kind of a decor element, stored in {@link MimetypeRegistryContract.DecorMapping#ELEMENT_TYPE}.
     */
    public enum Type {
        Icon(0);

        private final int mValue;

        Type(int value) {
            mValue = value;
        }

        public int toInt() {
            return mValue;
        }
    }

    /**
     * The element positions of the standard list item, stored in
     * {@link MimetypeRegistryContract.DecorMapping#ELEMENT_POSITION}.
     */
    public enum StandardListItemTemplate {
        PrimaryIcon(0);

        private final int mValue;

        StandardListItemTemplate(int value) {
            mValue = value;
        }

        public int toInt() {
            return mValue;
        }
    }

    /**
     * The decor elements found, by position.
     */
    public static final class Result {

        private final SparseArray<ArrayList<IconData>> mIcons = new SparseArray<>();

        public boolean contains(int position, Type type) {
            return type == Type.Icon && mIcons.get(position) != null;
        }

        /**
         * @return the icons at the position, or null if there are none
         */
        public ArrayList<IconData> getIconAt(int position) {
            return mIcons.get(position);
        }
    }

    /**
     * Looks decor up in the registry.
     */
    public static final class Search {

        private static final String[] PROJECTION = {
                MimetypeRegistryContract.DecorMapping.ELEMENT_TYPE,
                MimetypeRegistryContract.DecorMapping.ELEMENT_RESOURCE_ID,
                MimetypeRegistryContract.DecorMapping.PACKAGE_NAME
        };

        private static final String SELECTION = MimetypeRegistryContract.DecorMapping.ACCOUNT_ID + "=? AND "
                + MimetypeRegistryContract.DecorMapping.ELEMENT_POSITION + "=? AND "
                + MimetypeRegistryContract.DecorMapping.MIME_TYPE + "=? AND "
                + MimetypeRegistryContract.DecorMapping.ITEM_STATE + "=?";

        private Search() {
        }

        /**
         * Gets the decor at a position of the list items of a mimetype of an account in an item
         * state. Icons whose package or resource cannot be found are left out.
         *
         * @return the decor found; empty if none is, never null
         */
        public static Result get(Context context, long accountId, int position, String mimeType, long state) {
            final Result result = new Result();
            final Cursor c = context.getContentResolver().query(MimetypeRegistryContract.DecorMapping.CONTENT_URI,
                    PROJECTION, SELECTION, new String[]{String.valueOf(accountId), String.valueOf(position), mimeType,
                            String.valueOf(state)}, null);
            if (c != null) {
                try {
                    final PackageManager pm = context.getPackageManager();
                    while (c.moveToNext()) {
                        if (c.getInt(0) != Type.Icon.toInt()) {
                            continue;
                        }
                        try {
                            final Resources res = pm.getResourcesForApplication(c.getString(2));
                            final Drawable drawable = res.getDrawable(c.getInt(1), null);
                            ArrayList<IconData> icons = result.mIcons.get(position);
                            if (icons == null) {
                                icons = new ArrayList<>();
                                result.mIcons.put(position, icons);
                            }
                            icons.add(new IconData(drawable));
                        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                            // Not installed, or the resource is gone: no icon.
                        }
                    }
                } finally {
                    c.close();
                }
            }
            return result;
        }
    }
}
