/*
 * Keeps one boolean permission grant under a lock. putLocal sets it directly. putRemote accepts a
 * grant only together with a binder it can register a death recipient on, and the watchdog clears
 * the grant when that binder dies.
 */
package com.garrobex.concierge;

import android.os.IBinder;

/**
 * Caches the permission grant state; a remote grant is invalidated when its binder dies.
 */
class ConciergePermissionCache {
    private static final boolean DEBUG = false;
    private static final String TAG = "PermissionCache";

    private final Object mLock = new Object();
    private boolean mGranted;
    private IBinder mBinder;
    private LifecycleWatchdog mWatchdog = new LifecycleWatchdog();

    private class LifecycleWatchdog implements IBinder.DeathRecipient {
        @Override
        public void binderDied() {
            synchronized (mLock) {
                mGranted = false;
            }
        }
    }

    void putLocal(boolean granted) {
        synchronized(mLock) {
            mGranted = granted;
        }
    }

    /**
     * A false flag, a null binder or a failure in linkToDeath stores false. A new binder replaces
     * the old one, whose death link is removed first, while the same binder is not linked twice.
     */
    void putRemote(boolean granted, IBinder binder) {
        synchronized(mLock) {
            try {
                if (granted && (binder != null)) {
                    if (mBinder != binder) {
                        unlink(mBinder);
                        binder.linkToDeath(mWatchdog, 0);
                        mBinder = binder;
                    }
                } else {
                    granted = false;
                }
            } catch (Exception e) {
                granted = false;
            } finally {
                mGranted = granted;
            }
        }
    }

    boolean granted() {
        synchronized(mLock) {
            return mGranted;
        }
    }

    private void unlink(IBinder binder) {
        try {
            if (binder != null) {
                binder.unlinkToDeath(mWatchdog, 0);
            }
        } catch (Exception e) {
        }
    }
}
