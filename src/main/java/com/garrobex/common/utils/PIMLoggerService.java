/*
 * Exposes the PIMLogger buffer through the service dump hook. The service cannot be bound, asks to
 * be restarted if it is killed, and on dump prints every buffered record.
 */
package com.garrobex.common.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Service that dumps the {@link PIMLogger} buffer when dumped.
 */
public class PIMLoggerService extends Service {
    private static final String LOG_TAG = "PIMLS";
    public PIMLoggerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        boolean flush = true;
        // Exactly one dump argument keeps the buffer intact; no arguments, or any other count,
        // clears it after printing.
        if (args != null && args.length == 1) {
            flush = false;
        }
        Log.i(LOG_TAG, "dump called: " + flush);
        PIMLogger.getInstance().publish(writer, flush);
    }
}
