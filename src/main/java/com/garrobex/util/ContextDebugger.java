/*
 * Wraps a Context so that a few calls (package name lookups, service start, stop and bind, and the
 * calling-or-self permission check) write a debug line naming the method before passing through to
 * ContextWrapper, which forwards them to the base context. Arguments and results are neither
 * logged nor changed. Every other Context call passes through without logging.
 */
package com.garrobex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.UserHandle;

/**
 * Diagnostic wrapper for Context
 */
public class ContextDebugger extends ContextWrapper {
    public static final String LOG_TAG = ContextDebugger.class.getName();
    private static final boolean CLASS_LOGGING = true;
    private static final boolean LOG_VERBOSE = false;
    /**
     * Always true because CLASS_LOGGING is true, so every logging guard in this class fires.
     */
    private static final boolean LOG_DEBUG = true | CLASS_LOGGING;



    public ContextDebugger(final Context base) {
        super(base);

        // Logged once per wrapper, marking in the log where calls through a newly wrapped context
        // begin.
        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, "Initializing ContextDebugger...");

    }

    @Override
    public Context getBaseContext() {


        // Even reading the base context is logged, so code that unwraps this context still leaves
        // a trace.
        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, "getBaseContext()");

        return super.getBaseContext();
    }

    @Override
    public String getPackageName() {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, "getPackageName()");

        return super.getPackageName();
    }

    @Override
    public String getBasePackageName() {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, "getBasePackageName()");

        return super.getBasePackageName();
    }

    @Override
    public ComponentName startService(final Intent service) {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, "startService()");

        return super.startService(service);
    }

    @Override
    public boolean stopService(final Intent name) {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, "stopService()");

        return super.stopService(name);
    }

    @Override
    public ComponentName startServiceAsUser(final Intent service, final UserHandle user) {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, "startServiceAsUser()");

        return super.startServiceAsUser(service, user);
    }

    @Override
    public boolean bindService(final Intent service, final ServiceConnection conn, final int flags) {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, "bindService()");

        return super.bindService(service, conn, flags);
    }

    @Override
    public int checkCallingOrSelfPermission(final String permission) {

        if (LOG_DEBUG) android.util.Log.d(LOG_TAG, "checkCallingOrSelfPermission()");

        return super.checkCallingOrSelfPermission(permission);
    }



}
