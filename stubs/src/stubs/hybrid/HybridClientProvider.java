/*
 * Unwraps the target URI from the query string, puts its user in front of the authority and hands
 * each operation to this process's own resolver, so each other profile is just another provider
 * registered in the same Robolectric run.
 */
package stubs.hybrid;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncRequest;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorToBulkCursorAdaptor;
import android.database.CursorWrapper;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.garrobex.hybridagentclient.CrossProfileState;

import org.robolectric.Robolectric;

import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the hybrid agent's provider, content://hybridclientcontentprovider, which carries
 * provider work to the other profile. A URI ".../query?content://<user>@<encoded URI>" names the
 * target: that user's provider, which this process holds under "<user>@authority". A query gives
 * the target's rows and, asked through Cursor.respond, their bulk-cursor descriptor; insert,
 * update, delete, getType and typed files are passed on. call answers the cross-profile state,
 * registers a remote content observer, or runs a provider call or a sync request there. The state
 * is what setCrossProfileState granted (DISABLED at first); each change is broadcast, as the agent
 * does, with com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED.
 */
public class HybridClientProvider extends ContentProvider {
    public static final String AUTHORITY = "hybridclientcontentprovider";
    private static final String AGENT = "com.garrobex.hybridagent.";
    private static final String STATE = "com.garrobex.HybridAgent.getCrossProfileState";

    private CrossProfileState mState = CrossProfileState.DISABLED;

    public static HybridClientProvider register() {
        return Robolectric.setupContentProvider(HybridClientProvider.class, AUTHORITY);
    }

    public void setCrossProfileState(CrossProfileState state) {
        if (state != mState) {
            mState = state;
            getContext().sendBroadcast(new Intent(AGENT + "CROSS_PROFILE_STATE_CHANGED"));
        }
    }

    private static Uri inProfile(Uri uri, String user) {
        return uri.buildUpon().encodedAuthority(user + "@" + uri.getEncodedAuthority()).build();
    }

    private static Uri target(Uri uri) {
        String spec = uri.getEncodedQuery().substring("content://".length());
        int at = spec.indexOf('@');
        return inProfile(Uri.parse(URLDecoder.decode(spec.substring(at + 1), StandardCharsets.UTF_8)),
                spec.substring(0, at));
    }

    private ContentResolver resolver() {
        return getContext().getContentResolver();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = resolver().query(target(uri), projection, selection, selectionArgs, sortOrder);
        return cursor == null ? null : new RemoteCursor(cursor);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return resolver().insert(target(uri), values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return resolver().update(target(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return resolver().delete(target(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return resolver().getType(target(uri));
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        return resolver().openTypedAssetFileDescriptor(target(uri), mimeTypeFilter, opts);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if (STATE.equals(method)) {
            result.putSerializable(STATE + ".result", mState);
        } else if ((AGENT + "remoteContentObserver.method").equals(method)) {
            final IContentObserver observer = IContentObserver.Stub.asInterface(
                    extras.getBinder(AGENT + "remoteContentObserver.iContentObserver"));
            final int user = Integer.parseInt(arg);
            resolver().registerContentObserver(inProfile(Uri.parse(extras.getString(AGENT + "remoteContentObserver.uri")), arg),
                    extras.getBoolean(AGENT + "remoteContentObserver.notifyForDecedents"), new ContentObserver(null) {
                        @Override
                        public void onChange(boolean selfChange, Uri uri) {
                            try {
                                observer.onChange(selfChange, uri, user);
                            } catch (RemoteException e) {
                                resolver().unregisterContentObserver(this);
                            }
                        }
                    });
        } else {
            String target = extras.getString(AGENT + "method");
            String authority = extras.getString(AGENT + "authority");
            Bundle args = extras.getBundle(AGENT + "extras");
            Account account = args == null ? null : args.getParcelable(AGENT + "account");
            String key = AGENT + "method.result";
            if ((AGENT + "method.getIsSyncable").equals(target)) {
                result.putInt(key, ContentResolver.getIsSyncable(account, authority));
            } else if ((AGENT + "method.getSyncAutomatically").equals(target)) {
                result.putBoolean(key, ContentResolver.getSyncAutomatically(account, authority));
            } else if ((AGENT + "method.isSyncActive").equals(target)) {
                result.putBoolean(key, ContentResolver.isSyncActive(account, authority));
            } else if ((AGENT + "method.isSyncPending").equals(target)) {
                result.putBoolean(key, ContentResolver.isSyncPending(account, authority));
            } else if ((AGENT + "method.getSyncAdapterTypes").equals(target)) {
                result.putParcelableArray(key, ContentResolver.getSyncAdapterTypes());
            } else if ((AGENT + "method.requestSync").equals(target)) {
                SyncRequest request = args.getParcelable(AGENT + "syncrequest");
                if (request != null) {
                    ContentResolver.requestSync(request);
                } else {
                    ContentResolver.requestSync(account, authority, args.getBundle(AGENT + "extras"));
                }
            } else {
                return resolver().call(inProfile(Uri.parse(authority), arg), target, extras.getString(AGENT + "arg"), args);
            }
        }
        return result;
    }

    /**
     * The other profile's rows, which it also hands out as a bulk cursor (the agent's transport).
     */
    private static class RemoteCursor extends CursorWrapper {
        private CursorToBulkCursorAdaptor mBulk;

        RemoteCursor(Cursor cursor) {
            super(cursor);
        }

        @Override
        public Bundle respond(Bundle extras) {
            if (!extras.containsKey("com.garrobex.HybridAgent.getInnerCursorKey")) {
                return super.respond(extras);
            }
            if (mBulk == null) {
                mBulk = new CursorToBulkCursorAdaptor(getWrappedCursor(),
                        new ContentObserver(null) { }.getContentObserver(), AUTHORITY);
            }
            Bundle response = new Bundle();
            response.putParcelable("cursor", mBulk.getBulkCursorDescriptor());
            return response;
        }

        @Override
        public void close() {
            if (mBulk != null) {
                mBulk.close();
            }
            super.close();
        }
    }
}
