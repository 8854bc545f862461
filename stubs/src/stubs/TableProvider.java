package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in base for the providers of the device and of the other apps: the first segment of a
 * URI's path names a table of an in-memory SQLite database, "/table/id" addresses one row, queries
 * are answered by their projection, selection, arguments and sort order, and each change notifies
 * the URI.
 */
public abstract class TableProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    /**
     * @return the CREATE TABLE statements of this provider.
     */
    protected abstract String[] schema();

    /**
     * Creates the provider and registers it under each authority, e.g. "com.x" and "10@com.x".
     */
    public static <T extends TableProvider> T register(Class<T> type, String... authorities) {
        T provider = Robolectric.setupContentProvider(type, authorities[0]);
        for (int i = 1; i < authorities.length; i++) {
            ShadowContentResolver.registerProviderInternal(authorities[i], provider);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String sql : schema()) {
            mDb.execSQL(sql);
        }
        return true;
    }

    protected SQLiteDatabase db() {
        return mDb;
    }

    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /**
     * @return the table or view that a query of the URI reads: by default the URI's table.
     */
    protected String view(Uri uri) {
        return table(uri);
    }

    /**
     * @return the selection, narrowed to the row that the URI's id names.
     */
    private static String where(Uri uri, String selection) {
        return hasId(uri) ? where("_id = ?", selection) : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return hasId(uri) ? args(new String[] {uri.getLastPathSegment()}, selectionArgs) : selectionArgs;
    }

    /**
     * @return the selection, narrowed by a condition.
     */
    protected static String where(String condition, String selection) {
        return condition + (selection == null ? "" : " AND (" + selection + ")");
    }

    /**
     * @return the condition's arguments followed by the selection's.
     */
    protected static String[] args(String[] conditionArgs, String[] selectionArgs) {
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = Arrays.copyOf(conditionArgs, conditionArgs.length + n);
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, conditionArgs.length, n);
        }
        return args;
    }

    private static boolean hasId(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() == 2 && path.get(1).matches("\\d+");
    }

    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mDb.query(view(uri), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insertOrThrow(table(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
