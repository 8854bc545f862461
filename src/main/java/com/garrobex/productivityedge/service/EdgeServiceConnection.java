package com.garrobex.productivityedge.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

/**
 * A {@link ServiceConnection} intended for comms between any
 * {@link EdgeService} and outlying calling classes of the service
 * itself. Classes can register to binded to the {@link EdgeService} after it is
 * started and they will be informed of it's start/stop.
 *
 */
public class EdgeServiceConnection implements ServiceConnection {

    /**
     * A {@link Set} of {@link EdgeServiceConnectionListener}'s.
     */
    private Set<EdgeServiceConnectionListener> mListeners;

    /**
     * Default constructor.
     */
    public EdgeServiceConnection() {
        mListeners = new HashSet<>();
    }

    /**
     * Register a {@link EdgeServiceConnectionListener}.
     *
     * @param listener to register
     */
    public void register(EdgeServiceConnectionListener listener) {
        // Registering, unregistering and dispatch all lock this object, so the set is never
        // changed mid-dispatch from another thread. Null listeners are ignored.
        synchronized (this) {
            if (listener != null) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * Unregister a {@link EdgeServiceConnectionListener}.
     *
     * @param listener to unregister
     */
    public void unregister(EdgeServiceConnectionListener listener) {
        synchronized (this) {
            if (listener != null) {
                mListeners.remove(listener);
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        synchronized (this) {
            // This cast assumes the binder is the EdgeServiceBinder returned by EdgeService. Any
            // other IBinder throws ClassCastException.
            EdgeService playbackService = ((EdgeServiceBinder) binder).contentService;
            // Listeners run while the lock is held. A listener that registers or unregisters from
            // inside its callback changes the set during iteration and throws
            // ConcurrentModificationException.
            for (EdgeServiceConnectionListener listener : mListeners) {
                listener.onContentServiceConnected(playbackService);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        synchronized (this) {
            for (EdgeServiceConnectionListener listener : mListeners) {
                listener.onContentServiceDisconnected();
            }
        }
    }
}
