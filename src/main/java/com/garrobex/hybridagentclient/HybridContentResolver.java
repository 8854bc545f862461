package com.garrobex.hybridagentclient;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.SyncRequest;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Through this class, you can remotely access the other profile through the Hybrid Agent.
 */
public class HybridContentResolver {
    private static final String TAG = "HybridContentResolver";

    private static final String Cursor_Tag = "cursor";
    private static final String Get_Inner_Cursor_Key = "com.garrobex.HybridAgent.getInnerCursorKey";
    private static final String Get_Inner_Cursor_Value = "com.garrobex.HybridAgent.getInnerCursorValue";
    private static final String Get_Cross_Profile_State_Method = "com.garrobex.HybridAgent.getCrossProfileState";
    /**
     * Reply key, e.g. "com.garrobex.HybridAgent.getCrossProfileState.result"; it is built from
     * the method name, so renaming the method also changes it.
     */
    private static final String Get_Cross_Profile_State_Result_Tag = Get_Cross_Profile_State_Method + ".result";

    /**
     * Every request Bundle built in this class carries the caller's UID under this key.
     */
    public static final String CallingApplicationUid_Tag = "com.garrobex.hybridagent.callingApplication.uid";

    private static final String Register_RemoteContent_Observer_Method = "com.garrobex.hybridagent.remoteContentObserver.method";
    private static final String Register_RemoteContent_Observer_iContentObserver_Tag = "com.garrobex.hybridagent.remoteContentObserver.iContentObserver";
    private static final String Register_RemoteContent_Observer_uri_Tag = "com.garrobex.hybridagent.remoteContentObserver.uri";
    private static final String Register_RemoteContent_Observer_notifyForDecedents_Tag = "com.garrobex.hybridagent.remoteContentObserver.notifyForDecedents";
    private static final String Register_RemoteContent_Observer_uid_Tag = "com.garrobex.hybridagent.remoteContentObserver.uid";
    /**
     * Method name for the client provider's call(); call() and the sync forwards below route
     * through it.
     */
    private static final String Hybrid_client_ContentProvider_Call_Method = "com.garrobex.hybridagent.callCommand";
    private static final String Target_ContentProvider_Method_Tag = "com.garrobex.hybridagent.method";
    private static final String Target_ContentProvider_Extras_Tag = "com.garrobex.hybridagent.extras";
    private static final String Target_ContentProvider_Arg_Tag = "com.garrobex.hybridagent.arg";
    private static final String Target_ContentProvider_Authority_Tag = "com.garrobex.hybridagent.authority";
    private static final String Target_ContentProvider_Result_Tag = "com.garrobex.hybridagent.method.result";

    /**
     * These names go in the method slot of call(), so each sync forward below is one call() with
     * its inputs in extras.
     */
    private static final String Target_ContentProvider_Method_getIsSyncable = "com.garrobex.hybridagent.method.getIsSyncable";
    private static final String Target_ContentProvider_Method_getSyncAdapterTypes = "com.garrobex.hybridagent.method.getSyncAdapterTypes";
    private static final String Target_ContentProvider_Method_getSyncAutomatically = "com.garrobex.hybridagent.method.getSyncAutomatically";
    private static final String Target_ContentProvider_Method_isSyncActive = "com.garrobex.hybridagent.method.isSyncActive";
    private static final String Target_ContentProvider_Method_isSyncPending = "com.garrobex.hybridagent.method.isSyncPending";
    private static final String Target_ContentProvider_Method_requestSync = "com.garrobex.hybridagent.method.requestSync";


    private static final String Target_ContentProvider_Account_Tag = "com.garrobex.hybridagent.account";
    private static final String Target_ContentProvider_SyncRequest_Tag = "com.garrobex.hybridagent.syncrequest";

    /**
     * Only call() and observer registration go to this authority; the other operations address the
     * agent through buildHybridAgentUri.
     */
    private static final Uri Hybrid_Client_ContentProvider_Authority = Uri.parse("content://hybridclientcontentprovider");

    // Keep this wrapper class private. Rows are read from the local adaptor, while close and
    // observer calls go to the cross-profile cursor.
    private static class HybridAgentCursorWrapper extends CursorWrapper {
        /**
         * Set only by the two-argument constructor; every override below dereferences it.
         */
        private Cursor mCursor;

        public HybridAgentCursorWrapper(Cursor cursor) {
            super(cursor);
        }

        public HybridAgentCursorWrapper(Cursor innerCursor, Cursor crossProfileCursor) {
            super(innerCursor);
            mCursor = crossProfileCursor;
        }

        @Override
        public void close() {
            // Both the cross-profile cursor and the inner cursor passed to super, which holds the
            // rows, are closed here.
            mCursor.close();
            super.close();
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            mCursor.registerContentObserver(observer);
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            mCursor.unregisterContentObserver(observer);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mCursor.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mCursor.unregisterDataSetObserver(observer);
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {
            mCursor.setNotificationUri(cr, uri);
        }
    }

    /**
     * Get the <code>CrossProfileState</code> for the current user.
     * @param uid The uid of the cross profile, which means "Other" if context is "Work" profile, or means "Work" if context is "Other" profile
     * @param context The context inside the container. For example, a context that belongs to a
     *                "Work" profile.
     * @param callingApplicationUid UID of the calling application
     * @return <code>CrossProfileState</code> of the profile accessed.
     */
    public static CrossProfileState getCrossProfileState(int uid, Context context, int callingApplicationUid) {
        // Stays null when the reply Bundle lacks the result key; a null reply Bundle throws
        // NullPointerException and is mapped to UNKNOWN.
        CrossProfileState result = null;

        try {
            Bundle hybridBundle = new Bundle(1);
            hybridBundle.putInt(CallingApplicationUid_Tag, callingApplicationUid);
            // The target UID also goes as the decimal string arg, e.g. 10 becomes "10".
            Bundle getCrossProfileStateBundle = context.getContentResolver().call(
                    HybridAgentUtils.buildHybridAgentUri(
                            Uri.EMPTY, // hard-code it to Uri.EMPTY
                            uid,
                            callingApplicationUid),
                    Get_Cross_Profile_State_Method,
                    Integer.toString(uid),
                    hybridBundle);

            result = (CrossProfileState) getCrossProfileStateBundle.getSerializable(Get_Cross_Profile_State_Result_Tag);
        } catch (IllegalArgumentException|NullPointerException|IllegalStateException e) {
            Log.e(TAG, "getCrossProfileState error", e);
            result = CrossProfileState.UNKNOWN;
        }

        return result;
    }

    /**
     * Cross-profile query calls into the other profile using <code>ContentResolver.query</code>.
     *
     * @param uri The URI, using the content:// scheme, for the content to retrieve.
     * @param projection A list of which columns to return. Passing null will return all columns,
     *                  which is inefficient.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause
     *                  (excluding the WHERE itself). Passing null will return all rows for the
     *                  given URI.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values
     *                      from selectionArgs, in order that they appear in the selection. The
     *                      values will be bound as Strings.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the
     *                  ORDER BY itself). Passing null will use the default sort order, which may be
     *                  unordered.
     * @param context The context used to find the other profile.
     *
     * @return A Cursor object, which is positioned before the first entry. Note that Cursors are
     * not synchronized, see the documentation for more details.
     */
    public static Cursor query(Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, Context context, int callingApplicationUid) {
        return query(uri, projection, selection, selectionArgs, sortOrder,
                HybridAgentUtils.findOtherUid(context), context, callingApplicationUid);
    }

    /**
     * Returns null when the agent gives no cursor or when any reflective step below fails.
     */
    public static Cursor query(Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, int uid, Context context, int callingApplicationUid) {
        Cursor cursor = null;
        Cursor actualCursor = null;

        try {
            actualCursor = context.getContentResolver().query(
                    HybridAgentUtils.buildHybridAgentUri(uri, uid, callingApplicationUid),
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
            if (actualCursor == null) {
                Log.e(TAG, "Hybrid Agent returned a null cursor.");
            } else {
                // Touch the remote cursor before asking it for its inner descriptor.
                actualCursor.getCount();

                // Attempt to call the hidden respond() method on the Cursor.
                Bundle b = new Bundle();
                // This key/value pair asks the remote cursor to return its descriptor under the
                // "cursor" key.
                b.putString(Get_Inner_Cursor_Key, Get_Inner_Cursor_Value);
                Bundle outBundle = actualCursor.respond(b);
                Parcelable bulkCursorDescriptor = outBundle.getParcelable(Cursor_Tag);
                // Framework classes are looked up by name, so a missing class throws
                // ClassNotFoundException, which is caught and yields null.
                Class<?> bulkCursorDescriptorClass =
                        Class.forName("android.database.BulkCursorDescriptor");

                // Build a local BulkCursorToCursorAdaptor object using reflection,
                // use its initialize method.
                Class<?> bulkCursorToCursorAdaptor =
                        Class.forName("android.database.BulkCursorToCursorAdaptor");
                // Built with its no-argument constructor, then filled from the remote descriptor
                // by initialize().
                Cursor bulkCursorToCursor =
                        (Cursor) bulkCursorToCursorAdaptor.newInstance();
                Method initializeMethod =
                        bulkCursorToCursor.getClass().getMethod("initialize",
                                bulkCursorDescriptorClass);
                initializeMethod.invoke(bulkCursorToCursor, bulkCursorDescriptor);
                // Rows are read through the local adaptor, while the agent's cursor is kept for
                // close and observers.
                cursor = new HybridAgentCursorWrapper(
                        bulkCursorToCursor,
                        actualCursor);
            }
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
                InvocationTargetException | ClassNotFoundException | IllegalStateException e) {
            // Reflection failures and IllegalStateException are logged and the method returns
            // null; other exceptions reach the caller.
            Log.e(TAG, "contentResolver.query() error: ", e);
            if (actualCursor != null) {
                actualCursor.close();
            }
        }

        return cursor;
    }

    /**
     * Cross-profile getType() calls into the other profile using <code>ContentResolver.getType</code>.
     *
     * @param url URL to query for type
     * @return the MIME type of data referenced by URL.
     */
    public static String getType(Uri url, Context context, int callingApplicationUid) {
        return getType(url, HybridAgentUtils.findOtherUid(context), context, callingApplicationUid);
    }

    /**
     * Cross-profile getType() calls into the other profile using <code>ContentResolver.getType</code>.
     *
     * @param uid uid of target profile.
     * @param url URL to query for type
     * @return the MIME type of data referenced by URL.
     */
    public static String getType(Uri url, int uid, Context context, int callingApplicationUid) {
        return context.getContentResolver().getType(
                HybridAgentUtils.buildHybridAgentUri(
                        url,
                        uid,
                        callingApplicationUid));
    }

    /**
     * Cross-profile insert calls into the other profile using <code>ContentResolver.insert</code>.
     *
     * @param url The content:// URI of the insertion request.
     * @param values A set of column_name/value pairs to add to the database.
     * @return The URI for the newly inserted item.
     */
    public static Uri insert(Uri url, ContentValues values, Context context, int callingApplicationUid) {
        return insert(url, values, HybridAgentUtils.findOtherUid(context), context, callingApplicationUid);
    }

    /**
     * Cross-profile insert calls into the other profile using <code>ContentResolver.insert</code>.
     *
     * @param uid uid of target profile.
     * @param url The content:// URI of the insertion request.
     * @param values A set of column_name/value pairs to add to the database.
     * @return The URI for the newly inserted item.
     */
    public static Uri insert(Uri url, ContentValues values, int uid, Context context, int callingApplicationUid) {
        return context.getContentResolver().insert(
                HybridAgentUtils.buildHybridAgentUri(
                        url,
                        uid,
                        callingApplicationUid),
                values);
    }

    /**
     * Cross-profile bulkInsert calls into the other profile using <code>ContentResolver.bulkInsert</code>.
     *
     * @param url The content:// URI of the insertion request.
     * @param values An array of sets of column_name/value pairs to add to the database.
     * @return The number of rows that were added.
     */
    public static int bulkInsert(Uri url, ContentValues[] values, Context context,
                                 int callingApplicationUid) {
        return bulkInsert(url, values, HybridAgentUtils.findOtherUid(context), context, callingApplicationUid);
    }

    /**
     * Cross-profile bulkInsert calls into the other profile using <code>ContentResolver.bulkInsert</code>.
     *
     * @param uid uid of target profile.
     * @param url The content:// URI of the insertion request.
     * @param values An array of sets of column_name/value pairs to add to the database.
     * @return The number of rows that were added.
     */
    public static int bulkInsert(Uri url, ContentValues[] values, int uid, Context context,
                                 int callingApplicationUid) {
        return context.getContentResolver().bulkInsert(
                HybridAgentUtils.buildHybridAgentUri(
                        url,
                        uid,
                        callingApplicationUid),
                values);
    }

    /**
     * Cross-profile delete calls into the other profile using <code>ContentResolver.delete</code>.
     *
     * @param url The URI, using the content:// scheme, for the row to delete.
     * @param selection A filter to apply to rows before deleting, formatted as an SQL WHERE clause
     *                  (excluding the WHERE itself). Passing null will delete all rows for the
     *                  given URI.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values
     *                      from selectionArgs, in order that they appear in the selection. The
     *                      values will be bound as Strings.
     * @return The number of rows deleted.
     */
    public static int delete(Uri url, String selection, String[] selectionArgs, Context context,
                             int callingApplicationUid) {
        return delete(url, selection, selectionArgs, HybridAgentUtils.findOtherUid(context),
                context, callingApplicationUid);
    }

    /**
     * Cross-profile delete calls into the other profile using <code>ContentResolver.delete</code>.
     *
     * @param uid uid of target profile.
     * @param url The URI, using the content:// scheme, for the row to delete.
     * @param selection A filter to apply to rows before deleting, formatted as an SQL WHERE clause
     *                  (excluding the WHERE itself). Passing null will delete all rows for the
     *                  given URI.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values
     *                      from selectionArgs, in order that they appear in the selection. The
     *                      values will be bound as Strings.
     * @return The number of rows deleted.
     */
    public static int delete(Uri url, String selection, String[] selectionArgs, int uid, Context context,
                             int callingApplicationUid) {
        return context.getContentResolver().delete(
                HybridAgentUtils.buildHybridAgentUri(
                        url,
                        uid,
                        callingApplicationUid),
                selection,
                selectionArgs);
    }

    /**
     * Cross-profile update calls into the other profile using <code>ContentResolver.update</code>.
     *
     * @param uri The URI to query. This can potentially have a record ID if this is an update request
     *            for a specific record.
     * @param values A mapping from column names to new column values.
     * @param where An optional restriction to apply to rows when updating.
     * @param whereArgs You may include ?s in selection, which will be replaced by the values from
     *                  selectionArgs, in order that they appear in the selection. The values will be
     *                  bound as Strings.
     * @return The number of rows updated.
     */
    public static int update(Uri uri, ContentValues values, String where,
                             String[] whereArgs, Context context, int callingApplicationUid) {
        return update(uri, values, where, whereArgs, HybridAgentUtils.findOtherUid(context),
                context, callingApplicationUid);
    }

    /**
     * Cross-profile update calls into the other profile using <code>ContentResolver.update</code>.
     *
     * @param uri The URI to query. This can potentially have a record ID if this is an update request
     *            for a specific record.
     * @param values A mapping from column names to new column values.
     * @param where An optional restriction to apply to rows when updating.
     * @param whereArgs You may include ?s in selection, which will be replaced by the values from
     *                  selectionArgs, in order that they appear in the selection. The values will be
     *                  bound as Strings.
     * @param uid uid of target profile.
     * @return The number of rows updated.
     */
    public static int update(Uri uri, ContentValues values, String where,
                             String[] whereArgs, int uid, Context context, int callingApplicationUid) {
        return context.getContentResolver().update(
                HybridAgentUtils.buildHybridAgentUri(uri, uid, callingApplicationUid),
                values,
                where,
                whereArgs);
    }

    /**
     * Passes the call to the remote cross-profile content resolver,
     * and "com.garrobex.hybridagent.extras" can be used to pass a Bundle object.
     *
     * @param authority The content authority to apply this method to. This must match the
     *                  authority of a content provider .
     * @param method The method name to call. Opaque to framework, but should not be null.
     * @param arg An String argument to pass to the method. May be null.
     * @param extras A Bundle to pass. May be null.
     *
     * @return Return a {@link Bundle} containing results returned by the provider.
     */
    public static Bundle call(Uri authority, String method, String arg, Bundle extras, Context context,
                             int callingApplicationUid) throws RemoteException {
        return call(authority, method, arg, extras, HybridAgentUtils.findOtherUid(context), context, callingApplicationUid);
    }

    /**
     * Passes the call to the remote cross-profile content resolver,
     * and "com.garrobex.hybridagent.extras" can be used to pass a Bundle object.
     *
     * @param authority The content authority to apply this method to. This must match the
     *                  authority of a content provider .
     * @param method The method name to call. Opaque to framework, but should not be null.
     * @param arg An String argument to pass to the method. May be null.
     * @param extras A Bundle to pass. May be null.
     * @param uid uid of target profile.
     *
     * @return Return a {@link Bundle} containing results returned by the provider.
     */
    public static Bundle call(Uri authority, String method, String arg, Bundle extras,
                              int uid, Context context, int callingApplicationUid) throws RemoteException {
        // A null authority is the one case that throws instead of returning an empty Bundle.
        if (authority == null) {
            throw new NullPointerException("Authority can not be null.");
        } else {
            // Five entries: method, arg, extras, authority string and calling UID; a null arg or
            // extras is stored as a null entry.
            Bundle hybridBundle = new Bundle(5); // Method, arg, extras, authority, and callingApplication Uid.
            hybridBundle.putString(Target_ContentProvider_Method_Tag, method);
            hybridBundle.putString(Target_ContentProvider_Arg_Tag, arg);
            hybridBundle.putBundle(Target_ContentProvider_Extras_Tag, extras);
            hybridBundle.putString(Target_ContentProvider_Authority_Tag, authority.toString());
            hybridBundle.putInt(CallingApplicationUid_Tag, callingApplicationUid);

            ContentProviderClient unstableProviderClient = null;
            try {
                // An unstable client lets the provider process die without taking this process
                // down; a null client falls through to the empty result.
                unstableProviderClient = context.getContentResolver().
                        acquireUnstableContentProviderClient(Hybrid_Client_ContentProvider_Authority);
                if (unstableProviderClient != null) {
                    // The target UID is sent as the decimal string arg, while the real method name
                    // travels inside hybridBundle.
                    return unstableProviderClient.call(Hybrid_client_ContentProvider_Call_Method, Integer.toString(uid), hybridBundle);
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "ContentResolver.call() error: ", e);
            } finally {
                if (unstableProviderClient != null) {
                    // Runs on both the return and exception paths, so the client is released
                    // exactly once per acquire.
                    unstableProviderClient.release();
                }
            }

            // Callers read results with defaults, so this empty Bundle turns into -1, false or
            // null in the sync helpers.
            return new Bundle();
        }
    }

    /**
     * Register a content observer tied to a specific user's view of the provider.
     *
     * @param uri The content URI to observe
     * @param notifyForDescendents When false, the observer will be notified whenever a specific URI matches exactly.
     *            When true, the observer will be notified whenever the content changes at the given URI, as well as at any URI under that path.
     */
    public static void registerRemoteContentObserver(ContentObserver observer,
                                                     Uri uri,
                                                     boolean notifyForDescendents,
                                                     Context context,
                                                     int callingApplicationUid) {
        registerRemoteContentObserver(observer, uri, notifyForDescendents,
                HybridAgentUtils.findOtherUid(context), context, callingApplicationUid);
    }

    /**
     * Register a content observer tied to a specific user's view of the provider.
     *
     * @param uri The content URI to observe
     * @param notifyForDescendents When false, the observer will be notified whenever a specific URI matches exactly.
     *            When true, the observer will be notified whenever the content changes at the given URI, as well as at any URI under that path.
     * @param uid UID of the profile to observe
     */
    public static void registerRemoteContentObserver(ContentObserver observer,
                                                     Uri uri,
                                                     boolean notifyForDescendents,
                                                     int uid,
                                                     Context context,
                                                     int callingApplicationUid) {
        try {
            // Fetched by reflection; on failure the stack trace is printed and nothing is
            // registered.
            Method contentObserverContentObserverMethod = observer.getClass().getMethod("getContentObserver");
            Object myBinder = contentObserverContentObserverMethod.invoke(observer);
            Class<?> iContentObserverInterface = Class.forName("android.database.IContentObserver");
            Bundle hybridBundle = new Bundle(5);
            // The observer's binder goes in the Bundle so it can be notified from the other
            // profile.
            hybridBundle.putBinder(Register_RemoteContent_Observer_iContentObserver_Tag,
                    (IBinder) iContentObserverInterface.cast(myBinder));
            hybridBundle.putString(Register_RemoteContent_Observer_uri_Tag, uri.toString());
            hybridBundle.putBoolean(Register_RemoteContent_Observer_notifyForDecedents_Tag, notifyForDescendents);
            hybridBundle.putInt(Register_RemoteContent_Observer_uid_Tag, uid);
            hybridBundle.putInt(CallingApplicationUid_Tag, callingApplicationUid);

            // The UID is sent both as the string arg and inside the Bundle.
            context.getContentResolver().call(Hybrid_Client_ContentProvider_Authority,
                    Register_RemoteContent_Observer_Method,
                    Integer.toString(uid),
                    hybridBundle);
        } catch (InvocationTargetException | NoSuchMethodException |
                ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal goes only through the local ContentResolver; no request is sent to the agent.
     */
    public static void unregisterRemoteContentObserver(ContentObserver observer, Context context,
                                                       int callingApplicationUid) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Open a file descriptor to access raw data inside a file on the remote ContentProvider.
     */
    public static AssetFileDescriptor openTypedAssetFileDescriptor(Context context, Uri uri, String mimeTypeFilter,
                                                                   Bundle opts, int callingApplicationUid) throws FileNotFoundException {
        return openTypedAssetFileDescriptor(context, uri, mimeTypeFilter, opts,
                HybridAgentUtils.findOtherUid(context), callingApplicationUid);
    }

    public static AssetFileDescriptor openTypedAssetFileDescriptor(Context context, Uri uri, String mimeTypeFilter,
                                                                   Bundle opts, int uid, int callingApplicationUid) throws FileNotFoundException {
        return context.getContentResolver().openTypedAssetFileDescriptor(
                HybridAgentUtils.buildHybridAgentUri(
                        uri,
                        uid,
                        callingApplicationUid),
                mimeTypeFilter,
                opts);
    }

    /*
     * The following sync-related ContentResolver APIs are forwarded to the other profile
     * through call(), with their parameters passed in the extras Bundle.
     */

    public static int getIsSyncable(Account account, String authority, Context context,
                                    int callingApplicationUid) {
        // The account goes in extras because call() has only a single String arg.
        Bundle extras = new Bundle(1);

        // Have to pass account as extras rather than parameters.
        extras.putParcelable(Target_ContentProvider_Account_Tag, account);
        Bundle hybridBundle;
        try {
            // No arg is needed. All parameters should be passed as Bundles.
            hybridBundle = call(Uri.parse(authority),
                    Target_ContentProvider_Method_getIsSyncable,
                    null,
                    extras,
                    context,
                    callingApplicationUid);
        } catch (RemoteException e) {
            Log.e(TAG, "getIsSyncable:call() error: ", e);
            return -1;
        }

        // -1 is returned when the result key is absent, including the empty Bundle from a failed
        // call().
        return hybridBundle.getInt(Target_ContentProvider_Result_Tag, -1);
    }

    public static SyncAdapterType[] getSyncAdapterTypes(Context context,
                                                        int callingApplicationUid) {
        Bundle hybridBundle;
        try {
            // No arg is needed. All parameters should be passed as Bundles.
            hybridBundle = call(Uri.EMPTY, // authority is not needed.
                    Target_ContentProvider_Method_getSyncAdapterTypes,
                    null,
                    null,
                    context,
                    callingApplicationUid);
        } catch (RemoteException e) {
            Log.e(TAG, "getSyncAdapterTypes:call() error: ", e);
            return null;
        }

        // Null when the reply holds no array, including after a failed call().
        Parcelable[] toBeCopied = hybridBundle.getParcelableArray(Target_ContentProvider_Result_Tag);
        if (toBeCopied == null) {
            return null;
        }

        // Copies into a typed array of the same length, e.g. 3 Parcelables give a
        // SyncAdapterType[3]; an element of another type throws ArrayStoreException.
        return Arrays.copyOf(toBeCopied, toBeCopied.length, SyncAdapterType[].class);
    }

    public static boolean getSyncAutomatically(Account account, String authority, Context context,
                                               int callingApplicationUid) {
        Bundle extras = new Bundle(1);
        extras.putParcelable(Target_ContentProvider_Account_Tag, account);
        Bundle hybridBundle;
        try {
            hybridBundle = call(Uri.parse(authority),
                    Target_ContentProvider_Method_getSyncAutomatically,
                    null,
                    extras,
                    context,
                    callingApplicationUid);
        } catch (RemoteException e) {
            Log.e(TAG, "getSyncAutomatically:call() error: ", e);
            return false;
        }

        // false when the result key is absent, so a failed call() reads as not syncing
        // automatically.
        return hybridBundle.getBoolean(Target_ContentProvider_Result_Tag, false);
    }

    public static boolean isSyncActive(Account account, String authority, Context context,
                                       int callingApplicationUid) {
        Bundle extras = new Bundle(1);
        extras.putParcelable(Target_ContentProvider_Account_Tag, account);
        Bundle hybridBundle;
        try {
            hybridBundle = call(Uri.parse(authority),
                    Target_ContentProvider_Method_isSyncActive,
                    null,
                    extras,
                    context,
                    callingApplicationUid);
        } catch (RemoteException e) {
            Log.e(TAG, "isSyncActive:call() error: ", e);
            return false;
        }

        return hybridBundle.getBoolean(Target_ContentProvider_Result_Tag, false);
    }

    public static boolean isSyncPending(Account account, String authority, Context context,
                                        int callingApplicationUid) {
        Bundle extras = new Bundle(1);
        extras.putParcelable(Target_ContentProvider_Account_Tag, account);
        Bundle hybridBundle;
        try {
            hybridBundle = call(Uri.parse(authority),
                    Target_ContentProvider_Method_isSyncPending,
                    null,
                    extras,
                    context,
                    callingApplicationUid);
        } catch (RemoteException e) {
            Log.e(TAG, "isSyncPending:call() error: ", e);
            return false;
        }

        return hybridBundle.getBoolean(Target_ContentProvider_Result_Tag, false);
    }

    public static void requestSync(Account account, String authority, Bundle extras, Context context,
                                   int callingApplicationUid) {
        // Account and caller's extras travel together as the call() extras; the caller's extras
        // are nested, not merged.
        Bundle hybridBundle = new Bundle(2);
        hybridBundle.putParcelable(Target_ContentProvider_Account_Tag, account);
        hybridBundle.putBundle(Target_ContentProvider_Extras_Tag, extras);
        try {
            call(Uri.parse(authority),
                    Target_ContentProvider_Method_requestSync,
                    null,
                    hybridBundle,
                    context,
                    callingApplicationUid);
        } catch (RemoteException e) {
            Log.e(TAG, "requestSync:call() error: ", e);
        }
    }

    public static void requestSync(SyncRequest request, Context context, int callingApplicationUid) {
        Bundle extras = new Bundle(1);
        extras.putParcelable(Target_ContentProvider_SyncRequest_Tag, request);
        try {
            // No separate authority is passed; the SyncRequest in extras is the only input.
            call(Uri.EMPTY,
                    Target_ContentProvider_Method_requestSync,
                    null,
                    extras,
                    context,
                    callingApplicationUid);
        } catch (RemoteException e) {
            Log.e(TAG, "requestSync:call() error: ", e);
        }
    }
}
