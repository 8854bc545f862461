package com.garrobex.folder.service;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.common.Logging;
import com.garrobex.common.utils.LogUtils;
import com.garrobex.message.service.ServiceResult;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.provider.AccountContract;
import com.garrobex.provider.UnifiedAccountContract;
import com.garrobex.provider.utilities.AccountUtilities;

import java.util.List;

/**
 * <p>
 * FolderService is a client proxy object which shall be used by client code to
 * access an implementation of a folder API. Client code should create a
 * FolderService object to work with a folder API service. The constructor
 * takes the account to be used, and will look up the account attributes
 * to bind with the implementation.
 * <p/>
 * <p>
 * The creation of a folder service involves a bind operation. Code that needs
 * the connection before continuing may use {@link #waitForConnection(long)}.
 * </p>
 * <p/>
 * <p>
 * The service should then be closed using {@code close()} to unbind the service.
 * <p/>
 */
public class FolderService {
    private static final String TAG = "FolderService";

    private ProfileValue mProfile;
    /**
     * Set by the connection callbacks. Non-null means connected, and every public call checks it
     * first.
     */
    private IFolderService mService = null;
    private ServiceConnection mConnection;
    private Context mContext = null;
    /**
     * True only if bindService succeeded. close unbinds only in that case.
     */
    private boolean mConnectionBound = false;
    private long mAccountId = -1;

    /**
     * Creates a connection to a folder service matching the given account
     * information. Starts binding; the connection is established asynchronously.
     *
     * @param accountId account to run commands on
     * @param context   application context
     */
    public FolderService(long accountId, Context context) {
        mContext = context;
        mConnection = new FolderServiceConnection(accountId);

        mAccountId = accountId;
        Intent intent = new Intent();
        String packageName = null;
        String className = null;

        ContentResolver resolver = context.getContentResolver();
        // Reads every attribute row for the account. The FolderServicePackage and
        // FolderServiceClass attributes name the service to bind.
        Cursor attributeCursor = resolver.query(
                UnifiedAccountContract.buildUnifiedUri(AccountContract.AccountAttribute.CONTENT_URI),
                new String[]{
                        "name",
                        "value"
                },
                "account_key=?",
                new String[]{
                        String.valueOf(accountId)
                },
                null
        );

        // A null cursor, no rows, missing columns or a missing package or class name each make the
        // constructor throw FolderServiceException.
        if (attributeCursor == null) {
            LogUtils.e(Logging.LOG_TAG, "%s - null database cursor", LogUtils.getMethodString());
            throw new FolderServiceException(
                    "Null database cursor while getting account attributes");
        }

        try {
            if (!attributeCursor.moveToFirst()) {
                Log.w(TAG, "empty account attributes cursor");
                throw new FolderServiceException(
                        "no account attribute record found ");
            }
            int nameIndex = attributeCursor
                    .getColumnIndex("name");
            int valueIndex = attributeCursor
                    .getColumnIndex("value");
            if (nameIndex < 0 || valueIndex < 0) {
                throw new FolderServiceException(
                        "Can't discover account properties, field indexes wrong: "
                                + nameIndex + ", " + valueIndex);
            }
            do {
                String name = attributeCursor.getString(nameIndex);
                // If an attribute name repeats, the last row read wins.
                if (TextUtils.equals(name, "FolderServicePackage")) {
                    packageName = attributeCursor.getString(valueIndex);
                } else if (TextUtils.equals(name, "FolderServiceClass")) {
                    className = attributeCursor.getString(valueIndex);
                }
            }
            while (attributeCursor.moveToNext());

            if (packageName == null || className == null) {
                throw new FolderServiceException(
                        "Can't discover account properties, service class or package name is null - "
                                + packageName + ", " + className);
            }

            // Build intent to bind to the service
            ComponentName component = new ComponentName(packageName, className);
            intent.setComponent(component);
            // The bound service receives the account id as the account_id extra.
            intent.putExtra("account_id", accountId);


            mProfile = AccountUtilities.getProfile(context, accountId);

            // Bind to the service
            if (mProfile != null) {
                mConnectionBound = ProfileManager.bindService(context, mProfile, intent, mConnection, Context.BIND_AUTO_CREATE);
            }

            if (mConnectionBound) {
                Log.i(TAG, "Connected to folder service successfully");
            } else {
                Log.w(TAG, "Failed to connect to folder service");
            }
        } finally {
            // Closed on every path, including the exceptions thrown above.
            attributeCursor.close();
        }
    }

    /**
     * Throws IllegalStateException until the service has connected. Transport failures become
     * FolderServiceException, and checkServiceResult maps the response codes.
     */
    public String createFolder(FolderValue folder) throws RemoteException {
        ServiceResult serviceResult = new ServiceResult();
        String folderEntityUri = null;
        try {
            folderEntityUri = getConnectedService().createFolder(folder, serviceResult);
        } catch (RemoteException r) {
            Log.i(TAG, "Failed to create folder", r);
            throw new FolderServiceException("Can't communicate with remote service");
        }
        checkServiceResult(serviceResult);
        return folderEntityUri;
    }

    /**
     * Same connection check and error mapping as createFolder.
     */
    public void editFolder(String folderEntityURI, String newName, String parentEntityUri)
            throws RemoteException {
        ServiceResult serviceResult = new ServiceResult();
        try {
            getConnectedService().editFolder(folderEntityURI, newName, parentEntityUri, serviceResult);
        } catch (RemoteException r) {
            Log.i(TAG, "Failed to rename folder", r);
            throw new FolderServiceException("Can't communicate with remote service");
        }
        checkServiceResult(serviceResult);
    }

    /**
     * Same connection check and error mapping as createFolder.
     */
    public void deleteFolder(String folderEntityURI) throws RemoteException {
        ServiceResult serviceResult = new ServiceResult();
        try {
            getConnectedService().deleteFolder(folderEntityURI, serviceResult);
        } catch (RemoteException r) {
            Log.i(TAG, "Failed to delete folder", r);
            throw new FolderServiceException("Can't communicate with remote service");
        }
        checkServiceResult(serviceResult);
    }

    /**
     * This method is used to enable or disable sync on a folder.
     *
     * @param folderEntityURI folder to change sync enabled value
     * @param enableSync      boolean if true enable, else disable sync
     */
    public void setFolderSyncEnabled(String folderEntityURI, boolean enableSync) {
        // Same connection check and error mapping as createFolder.
        ServiceResult serviceResult = new ServiceResult();
        try {
            getConnectedService().setFolderSyncEnabled(folderEntityURI, enableSync, serviceResult);
        } catch (RemoteException r) {
            Log.i(TAG, "Failed to enable or disable sync on folder", r);
            throw new FolderServiceException("Can't communicate with remote service");
        }
        checkServiceResult(serviceResult);
    }

    /**
     * This method is used to set the folders to sync for the account.
     *
     * @param folderEntityURIs entity URIs of the folders to sync
     */
    public void setSyncFoldersForAccount(List<String> folderEntityURIs) {
        // Same connection check and error mapping as createFolder.
        ServiceResult serviceResult = new ServiceResult();
        try {
            getConnectedService().setSyncFoldersForAccount(folderEntityURIs, serviceResult);
        } catch (RemoteException r) {
            Log.i(TAG, "Failed to sync all folders for account", r);
            throw new FolderServiceException("Can't communicate with remote service");
        }
        checkServiceResult(serviceResult);
    }

    /**
     * Checks if the service is currently connected and bound.
     *
     * @return true if connected and bound, false otherwise
     */
    public synchronized boolean isConnected() {
        // Synchronized on the same monitor that waitForConnection waits on and onServiceConnected
        // notifies.
        return mService != null;
    }

    /**
     * Waits for the folder service to connect before continuing. This waits
     * for a maximum of the given timeout (in milliseconds), and should never
     * be called on the UI thread.
     *
     * @param timeout connection timeout in milliseconds, or 0L to wait forever
     */
    public void waitForConnection(long timeout) {
        if (isConnected()) {
            return;
        }

        // Blocking here would freeze the UI thread, so callers on the main thread are rejected.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can't wait on the main UI thread");
        }

        // The deadline is fixed once, so each wakeup waits only for the time left. For example, a
        // 5000 ms timeout woken after 2000 ms waits 3000 ms more.
        long waitEnd = System.currentTimeMillis() + timeout;

        try {
            synchronized (FolderService.this) {
                // Loops because wait can return before the service connects, through spurious
                // wakeups or notifyAll.
                while (!isConnected()) {
                    if (timeout == 0L) {
                        FolderService.this.wait();
                    } else {
                        long toWait = waitEnd - System.currentTimeMillis();
                        if (toWait <= 0L) {
                            // A timeout returns without an error, so callers must check
                            // isConnected afterwards.
                            return;
                        }
                        FolderService.this.wait(toWait);
                    }
                }
            }
        } catch (InterruptedException ex) {
            // An interrupt ends the wait without throwing, and the service may still be
            // unconnected.
            Log.w(TAG, "Interrupted wait", ex);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * <p>
     * Unbinds from the folder service. Callers should be sure to always call
     * {@code close()} once done.
     * </p>
     */

    public void close() {
        // Unbinds only after a successful bind. Unbind errors are logged and not thrown.
        if (mConnectionBound) {
            try {
                ProfileManager.unbindService(mContext, mProfile, mConnection);

            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }

    private class FolderServiceConnection implements ServiceConnection {

        private long mAccountId = -1;

        public FolderServiceConnection(long accountId) {
            mAccountId = accountId;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // notifyAll under the monitor wakes every thread blocked in waitForConnection.
            synchronized (FolderService.this) {
                mService = IFolderService.Stub.asInterface(service);
                FolderService.this.notifyAll();
                Log.d(TAG, "OnServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // unexpectedly disconnected -- clean up dangling Service
            synchronized (FolderService.this) {
                mService = null;
            }
            Log.d(TAG, "onServiceDisconnected");
        }
    }

    private IFolderService getConnectedService() {
        IFolderService service;
        synchronized (this) {
            service = mService;
        }
        if (service == null) {
            throw new IllegalStateException(
                    "Folder service is not yet connected");
        }
        return service;
    }

    /**
     * Maps response codes as follows. 0 passes. 1 throws IllegalArgumentException. 3, the code
     * AbstractFolderService sets, throws UnsupportedOperationException. Any other code throws
     * FolderServiceException. Each exception carries the service's message.
     */
    private static void checkServiceResult(ServiceResult serviceResult)
            throws IllegalArgumentException, UnsupportedOperationException,
            FolderServiceException {

        switch (serviceResult.getResponseCode()) {
            case 0:
                // No error
                break;
            case 1:
                throw new IllegalArgumentException(
                        serviceResult.getResponseMessage());
            case 3:
                throw new UnsupportedOperationException(
                        serviceResult.getResponseMessage());
            default:
                throw new FolderServiceException(
                        serviceResult.getResponseMessage());
        }
    }


    /**
     * An exception for FolderService errors.
     */
    public static class FolderServiceException extends RuntimeException {

        private static final long serialVersionUID = 7156250928706026901L;

        public FolderServiceException() {
            super();
        }

        /**
         * Construct an Exception object with detail message.
         *
         * @param detailMessage The detail message to bind with this
         *                      FolderServiceException.
         */
        public FolderServiceException(String detailMessage) {
            super(detailMessage);
        }
    }
}
