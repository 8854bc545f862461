/*
 * Registers with LauncherApps when constructed and turns each package callback from the system
 * into the matching event on the service's bus, logging as it goes. The replacing flag of the
 * available and unavailable callbacks is not passed on. dismiss unregisters the callback and
 * should pair with the construction so the system stops calling it.
 */
package com.garrobex.productivityedge.events;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.os.UserHandle;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

import java.util.Arrays;

public class LauncherAppsCallback extends LauncherApps.Callback {
    public static final String LOG_TAG = "LauncherAppsCallback";

    private EdgeService mService;

    /**
     * The callback is live as soon as the constructor returns, so events can be posted before the
     * caller stores the object.
     */
    public LauncherAppsCallback(EdgeService service) {
        mService = service;

        LauncherApps launcherApps = (LauncherApps) (mService.getSystemService(Context.LAUNCHER_APPS_SERVICE));
        launcherApps.registerCallback(this);
    }

    /**
     * Looks LauncherApps up again from the service rather than keeping a reference from
     * construction.
     */
    public void dismiss() {
        LauncherApps launcherApps = (LauncherApps) (mService.getSystemService(Context.LAUNCHER_APPS_SERVICE));
        launcherApps.unregisterCallback(this);
    }

    @Override
    public void onPackageRemoved(String packageName, UserHandle user) {
        Log.i(LOG_TAG, "Firing PackageRemovedEvent. PkgName: " + packageName);
        PackageRemovedEvent.fire(mService, packageName, user);
    }

    @Override
    public void onPackageAdded(String packageName, UserHandle user) {
        Log.i(LOG_TAG, "Firing PackageAddedEvent. PkgName: " + packageName);
        PackageAddedEvent.fire(mService, packageName, user);
    }

    @Override
    public void onPackageChanged(String packageName, UserHandle user) {
        Log.i(LOG_TAG, "Firing PackageChangedEvent. PkgName: " + packageName);
        PackageChangedEvent.fire(mService, packageName, user);
    }

    @Override
    public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
        Log.i(LOG_TAG, "Firing PackageAvailableEvent. Packages: " + Arrays.asList(packageNames));
        PackageAvailableEvent.fire(mService, packageNames, user);
    }

    @Override
    public void onPackagesUnavailable(String[] packageNames, UserHandle user, boolean replacing) {
        Log.i(LOG_TAG, "Firing PackageUnavailableEvent. Packages: " + Arrays.asList(packageNames));
        PackageUnavailableEvent.fire(mService, packageNames, user);
    }

    @Override
    public void onPackagesSuspended(String[] packageNames, UserHandle user) {
        // Here the superclass method runs first and the event is posted before it is logged,
        // unlike the callbacks above.
        super.onPackagesSuspended(packageNames, user);
        PackageSuspendedEvent.fire(mService, packageNames, user);
        Log.i(LOG_TAG, "Firing PackageSuspendedEvent. Packages: " + Arrays.asList(packageNames));
    }

    @Override
    public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
        super.onPackagesUnsuspended(packageNames, user);
        PackageUnsuspendedEvent.fire(mService, packageNames, user);
        Log.i(LOG_TAG, "Firing PackageUnSuspendedEvent. Packages: " + Arrays.asList(packageNames));
    }
}
