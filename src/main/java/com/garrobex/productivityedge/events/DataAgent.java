/*
 * Holds the cache of installed app widget providers, keyed by component and user serial, and keeps
 * it in step with package and profile changes posted to the service's event bus. Each onEventAsync
 * handler takes one event type: it converts the user handle to a serial number, removes and
 * reloads the affected entries, posts WidgetRemovedEvent for widgets that disappear, then passes
 * the updated cache to every listener. The listener list is built by the InitEvent handler, with
 * AllWidgetsFactory always first. Loading asks AppWidgetManager for each profile's installed
 * providers.
 */
package com.garrobex.productivityedge.events;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.util.Pair;

import com.garrobex.productivityedge.content.widgets.AllWidgetsFactory;
import com.garrobex.productivityedge.content.widgets.WidgetProviderCache;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache instance stays the same for the whole life of the agent, so listeners hold the live
 * cache and not a copy.
 */
public class DataAgent {

    private static final String TAG = "DataAgent";

    private ArrayList<DataAgentListener> mListeners = null;

    private WidgetProviderCache mWidgetProviders = new WidgetProviderCache();

    private EdgeService mService;

    /**
     * Registering with the bus in the constructor means the handlers below start receiving events
     * as soon as the agent exists.
     */
    public DataAgent(EdgeService service) {
        EdgeService.getEventBus().register(this);
        mService = service;
    }

    public void onEventAsync(PackageAddedEvent event) {
        UserManager userManager =
                (UserManager) mService.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.userHandle);
        // remove the same map values to reload them again
        mWidgetProviders.remove(event.packageName, serialNumber);
        // Reloads every provider of the user, not only the added package's; put overwrites entries
        // that are already cached, so the package's old entries are the only ones removed first.
        populateWidgetProviderEntriesByUser(event.userHandle, serialNumber);
        for (DataAgentListener listener: mListeners) {
            listener.onPackageAdded(mWidgetProviders, event.packageName);
        }
    }

    public void onEventAsync(PackageAvailableEvent event) {
        UserManager userManager =
                (UserManager) mService.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.userHandle);
        for (String packageName : event.packageNames) {
            // remove the same map values to reload them again
            mWidgetProviders.remove(packageName, serialNumber);
        }

        populateWidgetProviderEntriesByUser(event.userHandle, serialNumber);

        for (DataAgentListener listener: mListeners) {
            listener.onPackageAvailable(mWidgetProviders, event.packageNames);
        }
    }

    public void onEventAsync(PackageRemovedEvent event) {
        UserManager userManager =
                (UserManager) mService.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.userHandle);

        // The removal event is posted while the package's entries are still in the cache; the
        // cache is then cleared for that package before listeners see it.
        WidgetRemovedEvent.fire(mService, event.packageName, event.userHandle);
        mWidgetProviders.remove(event.packageName, serialNumber);
        for (DataAgentListener listener: mListeners) {
            listener.onPackageRemoved(mWidgetProviders, event.packageName, serialNumber);
        }
    }

    public void onEventAsync(PackageUnavailableEvent event) {
        UserManager userManager =
                (UserManager) mService.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.userHandle);
        // Entries are only removed here and not reloaded, so the packages' widgets are gone from
        // the cache until an available, added or changed event brings them back.
        for (String packageName : event.packageNames) {
            mWidgetProviders.remove(packageName, serialNumber);
        }

        for (DataAgentListener listener: mListeners) {
            listener.onPackageUnavailable(mWidgetProviders, event.packageNames, serialNumber);
        }
    }

    public void onEventAsync(UserProfileRemovedEvent event) {
        UserManager userManager =
                (UserManager) mService.getSystemService(Context.USER_SERVICE);

        // The profile is already gone, so the handle comes from the serial number in the event;
        // the serial then drives the removal of every entry for that user.
        UserHandle userHandle = userManager.getUserForSerialNumber(event.userSerialNumber);
        WidgetRemovedEvent.fire(mService, userHandle);
        mWidgetProviders.remove(event.userSerialNumber);
        for (DataAgentListener listener: mListeners) {
            listener.onUserProfileRemoved(mWidgetProviders, event.userSerialNumber);
        }
    }

    public void onEventAsync(PackageChangedEvent event) {
        UserManager userManager =
                (UserManager) mService.getSystemService(Context.USER_SERVICE);
        long serialNumber = userManager.getSerialNumberForUser(event.userHandle);
        // The old entries are kept so they can be checked against the reloaded cache below.
        HashMap<Cache.ComponentUserKey, AppWidgetProviderInfo> removedWidgetProviders = mWidgetProviders.removeAndReturn(event.packageName, serialNumber);
        populateWidgetProviderEntriesByUser(event.userHandle, serialNumber);

        // Any old component the reload did not bring back has lost its widget; for example, if a
        // package had providers A and B and now installs only A, a WidgetRemovedEvent is posted
        // for B alone.
        for (Map.Entry<Cache.ComponentUserKey, AppWidgetProviderInfo> entry : removedWidgetProviders.entrySet()) {
            ComponentName componentName = entry.getKey().componentName;
            AppWidgetProviderInfo newWidgetInfo = mWidgetProviders.get(componentName, serialNumber);
            if (newWidgetInfo == null) {
                Log.i(TAG, "A package changed, and this widget is no longer in the cache: " + componentName);
                WidgetRemovedEvent.fire(mService, componentName, event.userHandle);
            }
        }

        for (DataAgentListener listener: mListeners) {
            listener.onPackageChanged(mWidgetProviders, event.packageName, serialNumber);
        }
    }

    public void onEventAsync(InitEvent initEvent) {
        Log.i(TAG, "initializing data agent");
        // The list is created only on the first InitEvent, so a later InitEvent reloads the cache
        // and reuses the same listeners.
        if (mListeners == null) {
            mListeners = new ArrayList<>();
            // Always register the AllWidgetsFactory at the start.
            mListeners.add(new AllWidgetsFactory(mService));
        }

        populatePackageAndWidgetProviderEntries(mService);
        for (DataAgentListener listener: mListeners) {
            listener.onInit(mWidgetProviders);
        }
    }

    public void onEventAsync(NewWidgetsPanelEvent newWidgetsPanelEvent) {
        for (DataAgentListener listener : mListeners) {
            listener.onNewWidgetsPanel(mWidgetProviders,
                newWidgetsPanelEvent.mWidgetsContent,
                newWidgetsPanelEvent.mAllWidgetsPreviewView,
                newWidgetsPanelEvent.mAllWidgetsAdapter,
                newWidgetsPanelEvent.mWidgetsView,
                newWidgetsPanelEvent.mWidgetsAdapter);
        }
    }

    public void onEventAsync(LocaleChangedEvent event) {
        // Reloading overwrites each cached provider with the info now returned for it, and each
        // listener then gets onLocaleChanged followed by onRefresh.
        populatePackageAndWidgetProviderEntries(mService);
        for (DataAgentListener listener: mListeners) {
            listener.onLocaleChanged(mWidgetProviders);
            listener.onRefresh(mWidgetProviders);
        }
    }

    /**
     * Passes the event info to the listeners.
     * @param event The DesktopUIReadyEvent posted to the bus
     */
    public void onEventAsync(DesktopUIReadyEvent event) {
        Log.i(TAG, "initializing desktop listeners");
        for (DataAgentListener listener : mListeners) {
            listener.onDesktopUIReady(mWidgetProviders, event.getContext(), event.getProfile(), event.getCurrentProfile(),
                    event.getWidgetsContent(), event.getGridWidth(), event.getGridHeight(), event.getCellWidth(),
                    event.getCellHeight());
        }
    }

    /**
     * Loads providers for every profile of the current user; entries are added or overwritten here
     * and none are removed.
     */
    private void populatePackageAndWidgetProviderEntries(Context context) {
        UserManager userManager =
                (UserManager) context.getSystemService(Context.USER_SERVICE);
        List<UserHandle> userHandles = userManager.getUserProfiles();
        for (UserHandle user : userHandles) {
            long serialNumber = userManager.getSerialNumberForUser(user);
            populateWidgetProviderEntriesByUser(user, serialNumber);
        }
    }

    /**
     * The serial number is passed in by the caller and must belong to user, or the entries are
     * filed under another user's keys.
     */
    private void populateWidgetProviderEntriesByUser(UserHandle user, long serialNumber) {
        List<AppWidgetProviderInfo> widgetProviderInfoList = AppWidgetManager.getInstance(mService).getInstalledProvidersForProfile(user);
        for (AppWidgetProviderInfo widgetProvider : widgetProviderInfoList) {
            mWidgetProviders.put(widgetProvider.provider, serialNumber, widgetProvider);
        }
    }

    /**
     * Maps each package name with an active install session to its session icon and label;
     * sessions without a package name are skipped, the label is null when the session has none,
     * and a later session for the same package replaces an earlier one.
     */
    private HashMap<String, Pair<Bitmap,String>> findActiveInstallPackages() {
        PackageInstaller packageInstaller = mService.getPackageManager().getPackageInstaller();

        HashMap<String, Pair<Bitmap, String>> activePackages = new HashMap<>();

        List<PackageInstaller.SessionInfo> installSessions = packageInstaller.getAllSessions();

        for (PackageInstaller.SessionInfo info : installSessions) {
            if (info.getAppPackageName() != null) {
                String infoLabel = (info.getAppLabel() == null) ?
                        null : info.getAppLabel().toString();

                activePackages.put(info.getAppPackageName(),
                    new Pair<>(info.getAppIcon(), infoLabel));
            }
        }
        return activePackages;
    }

    /**
     * Returns the live cache the agent updates, not a snapshot.
     */
    public WidgetProviderCache getWidgetProviders() {
        return mWidgetProviders;
    }
}
