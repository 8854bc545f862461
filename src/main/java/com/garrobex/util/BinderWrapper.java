/*
 * Wraps another binder and forwards every IBinder call to it unchanged, first writing one debug
 * log line that names the wrapper and the method. Arguments and results pass through untouched, so
 * the wrapper can stand in wherever the wrapped binder was handed out. The only state shared
 * between instances is the static log tag.
 */
package com.garrobex.util;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;

/**
 * A simple IBinder "logger" used for debugging IBinder communication.
 * <p>
 * <b>Warning: For debugging only! Not meant for production use!</b>
 */
public class BinderWrapper implements IBinder {

    /**
     * Static and not final, so calling setTag on any one instance changes the tag used by every
     * wrapper in the process.
     */
    protected static String LOG_TAG = BinderWrapper.class.getName();
    private static final boolean CLASS_LOGGING = true;
    /**
     * Always true because CLASS_LOGGING is true, so each forwarded call below is logged.
     */
    private static final boolean LOG_DEBUG = true | CLASS_LOGGING;
    private static final boolean LOG_VERBOSE = false;

    public void setTag(String tag) {
        LOG_TAG = tag;
    }

    private final IBinder mBinder;

    public BinderWrapper(final IBinder parent) {
        mBinder = parent;
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {

        // Log lines start with toString(), which this class does not override, so they carry the
        // class name and hash code and let separate wrappers be told apart.
        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".getInterfaceDescriptor()");

        return mBinder.getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".pingBinder()");

        return mBinder.pingBinder();
    }

    @Override
    public boolean isBinderAlive() {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".isBinderAlive()");

        return mBinder.isBinderAlive();
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".queryLocalInterface()");

        // The result comes straight from the wrapped binder, so calls made on a returned local
        // interface go to it directly and are not logged here.
        return mBinder.queryLocalInterface(descriptor);
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".dump()");

        mBinder.dump(fd, args);
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".dumpAsync()");

        mBinder.dumpAsync(fd, args);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err,
            String[] args, ShellCallback shellCallback, ResultReceiver resultReceiver)
            throws RemoteException {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".shellCommand()");

        mBinder.shellCommand(in, out, err, args, shellCallback, resultReceiver);
    }

    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

        // data.toString() runs before delegating, so a null data parcel throws here rather than
        // reaching the wrapped binder; reply and flags are left out of the log.
        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".transact(" + code + ", " + data.toString() + ", ...)");

        return mBinder.transact(code, data, reply, flags);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".linkToDeath()");

        mBinder.linkToDeath(recipient, flags);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, toString() + ".unlinkToDeath()");

        return mBinder.unlinkToDeath(recipient, flags);
    }
}
