/*
 * Callbacks that DataAgent invokes after each bus event it handles, each receiving the shared
 * provider cache as it stands after that event. The package and profile callbacks identify the
 * user by serial number; onPackageRemoved's parameter named userHandle receives a serial number
 * too. onInit comes first for every listener, and onLocaleChanged is always followed by onRefresh.
 */
package com.garrobex.productivityedge.events;

import android.content.Context;

import com.garrobex.productivityedge.ContentRecyclerView;
import com.garrobex.productivityedge.content.ContentToListItemAdapter;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.widgets.WidgetProviderCache;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;

public interface DataAgentListener {
    void onInit(WidgetProviderCache packageEntries);
    void onNewWidgetsPanel(WidgetProviderCache packageEntries, WidgetsContent widgetsContent,
                           ContentRecyclerView allWidgetsPreviewView, ContentToListItemAdapter allWidgetsAdapter,
                           ContentRecyclerView widgetsView, ContentToListItemAdapter widgetsAdapter);
    void onRefresh(WidgetProviderCache packageEntries);
    void onLocaleChanged(WidgetProviderCache packageEntries);
    void onPackageRemoved(WidgetProviderCache packageEntries, String packageName, long userHandle);
    void onPackageAdded(WidgetProviderCache packageEntries, String packageName);
    void onPackageChanged(WidgetProviderCache packageEntries, String packageName, long userSerialNumber);
    void onUserProfileRemoved(WidgetProviderCache packageEntries, long userSerialNumber);
    void onDesktopUIReady(WidgetProviderCache packageEntries, Context ctx, Profile profile, Profile currentProfile,
            WidgetsContent widgetsContent, int gridWidth, int gridHeight, int cellWidth, int cellHeight);
    void onPackageAvailable(WidgetProviderCache packageEntries, String[] packageNames);
    void onPackageUnavailable(WidgetProviderCache packageEntries, String[] packageName, long serialNumber);
}
