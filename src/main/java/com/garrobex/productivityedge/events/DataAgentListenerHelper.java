package com.garrobex.productivityedge.events;

import android.content.Context;

import com.garrobex.productivityedge.ContentRecyclerView;
import com.garrobex.productivityedge.content.ContentToListItemAdapter;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.widgets.WidgetProviderCache;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;

/**
 * Every callback of DataAgentListener is implemented with an empty body, so a subclass can
 * override only the ones it needs.
 */
public class DataAgentListenerHelper implements DataAgentListener {

    /**
     * Called once per InitEvent after the cache holds every profile's providers.
     */
    @Override
    public void onInit(WidgetProviderCache packageEntries) {
        
    }

    @Override
    public void onNewWidgetsPanel(WidgetProviderCache packageEntries, WidgetsContent widgetsContent,
            ContentRecyclerView allWidgetsPreviewView, ContentToListItemAdapter allWidgetsAdapter,
            ContentRecyclerView widgetsView, ContentToListItemAdapter widgetsAdapter) {

    }

    @Override
    public void onRefresh(WidgetProviderCache packageEntries) {
        
    }

    @Override
    public void onLocaleChanged(WidgetProviderCache packageEntries) {
        
    }

    /**
     * Receives the grid and cell sizes exactly as carried by DesktopUIReadyEvent.
     */
    @Override
    public void onDesktopUIReady(WidgetProviderCache packageEntries, Context ctx,
            Profile profile, Profile currentProfile, WidgetsContent widgetsContent,
            int gridWidth, int gridHeight, int cellWidth, int cellHeight) {

    }

    /**
     * The last argument is a user serial number despite its name.
     */
    @Override
    public void onPackageRemoved(WidgetProviderCache packageEntries, String packageName, long userHandle) {
        
    }

    @Override
    public void onPackageAdded(WidgetProviderCache packageEntries, String packageName) {
        
    }

    /**
     * Called after the package's providers have been reloaded and removal events have been posted
     * for widgets that disappeared.
     */
    @Override
    public void onPackageChanged(WidgetProviderCache packageEntries, String packageName, long userSerialNumber) {
        
    }

    @Override
    public void onUserProfileRemoved(WidgetProviderCache packageEntries, long userSerialNumber) {
        
    }

    @Override
    public void onPackageAvailable(WidgetProviderCache packageEntries, String[] packageNames) {
        
    }

    @Override
    public void onPackageUnavailable(WidgetProviderCache packageEntries, String[] packageName, long serialNumber) {
        
    }
}
