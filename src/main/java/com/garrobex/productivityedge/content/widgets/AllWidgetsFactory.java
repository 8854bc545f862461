package com.garrobex.productivityedge.content.widgets;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;

import com.garrobex.productivityedge.ContentRecyclerView;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.ContentToListItemAdapter;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.events.Cache;
import com.garrobex.productivityedge.events.DataAgentListenerHelper;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the widget preview lists from the provider cache that DataAgent keeps and hands them to
 * the all-widgets adapter through UpdateWidgetPreviews: one list per profile, with one preview per
 * provider of that profile. Spans and preview sizes come from the desktop cells that
 * WidgetsContent.setDesktopReady sets, so nothing is built before a widgets panel exists and the
 * desktop size is known. The lists are built again whenever the cache or the desktop changes. The
 * base preview of each provider is kept while its provider info and sizes stay the same, so its
 * bitmap is generated only once.
 */
public class AllWidgetsFactory extends DataAgentListenerHelper {
    private final EdgeService mService;
    private WidgetsContent mWidgetsContent = null;
    private AllWidgetsAdapter mAllWidgetsAdapter = null;
    private HashMap<Cache.ComponentUserKey, WidgetPreview> mBasePreviews = new HashMap<>();

    public AllWidgetsFactory(EdgeService service) {
        mService = service;
    }

    @Override
    public void onInit(WidgetProviderCache packageEntries) {
        update(packageEntries);
    }

    @Override
    public void onNewWidgetsPanel(WidgetProviderCache packageEntries, WidgetsContent widgetsContent,
                                  ContentRecyclerView allWidgetsPreviewView, ContentToListItemAdapter allWidgetsAdapter,
                                  ContentRecyclerView widgetsView, ContentToListItemAdapter widgetsAdapter) {
        mWidgetsContent = widgetsContent;
        mAllWidgetsAdapter = (AllWidgetsAdapter) allWidgetsAdapter;
        update(packageEntries);
    }

    /**
     * The panel that sent the event receives the lists; the cell sizes in the event only tell the
     * panel's state, the sizes themselves are read from WidgetsContent. A negative cell width asks
     * for a restore: a widget could not be bound, so the panel is loaded again on the main thread
     * to show it for restore, as a widget that could be bound has it loaded.
     */
    @Override
    public void onDesktopUIReady(WidgetProviderCache packageEntries, Context ctx, Profile profile,
                                 Profile currentProfile, WidgetsContent widgetsContent, int gridWidth,
                                 int gridHeight, int cellWidth, int cellHeight) {
        mWidgetsContent = widgetsContent;
        update(packageEntries);
        if (cellWidth < 0) {
            Utilities.runDelayed(() -> widgetsContent.load(true), 0, Looper.getMainLooper());
        }
    }

    @Override
    public void onRefresh(WidgetProviderCache packageEntries) {
        update(packageEntries);
    }

    @Override
    public void onPackageRemoved(WidgetProviderCache packageEntries, String packageName, long userHandle) {
        update(packageEntries);
    }

    @Override
    public void onPackageAdded(WidgetProviderCache packageEntries, String packageName) {
        update(packageEntries);
    }

    @Override
    public void onPackageChanged(WidgetProviderCache packageEntries, String packageName, long userSerialNumber) {
        update(packageEntries);
    }

    @Override
    public void onUserProfileRemoved(WidgetProviderCache packageEntries, long userSerialNumber) {
        update(packageEntries);
    }

    @Override
    public void onPackageAvailable(WidgetProviderCache packageEntries, String[] packageNames) {
        update(packageEntries);
    }

    @Override
    public void onPackageUnavailable(WidgetProviderCache packageEntries, String[] packageName, long serialNumber) {
        update(packageEntries);
    }

    private void update(WidgetProviderCache packageEntries) {
        int cellWidth = WidgetsContent.getDesktopCellWidthPx();
        int cellHeight = WidgetsContent.getDesktopCellHeightPx();
        if (mWidgetsContent == null || mAllWidgetsAdapter == null || cellWidth <= 0 || cellHeight <= 0) {
            return;
        }

        HashMap<Cache.ComponentUserKey, WidgetPreview> basePreviews = new HashMap<>();
        for (Profile profile : mWidgetsContent.profileHelper.getProfiles()) {
            List<Data> previews = new ArrayList<>();
            for (Map.Entry<Cache.ComponentUserKey, AppWidgetProviderInfo> entry : packageEntries.entrySet()) {
                if (entry.getKey().serialNumber == profile.userSerialNumber) {
                    WidgetPreview basePreview = getBasePreview(entry.getKey(), entry.getValue(), cellWidth, cellHeight);
                    basePreviews.put(entry.getKey(), basePreview);
                    previews.add(new WidgetPreview(basePreview));
                }
            }
            new UpdateWidgetPreviews(mWidgetsContent, mAllWidgetsAdapter, profile, previews).execute();
        }
        mBasePreviews = basePreviews;
    }

    /**
     * A provider spans as many cells as its minimum size plus the default widget padding needs,
     * at least one and at most the desktop's columns and rows; its preview is expected to fill
     * those cells, and may be at most the whole desktop wide and high.
     */
    private WidgetPreview getBasePreview(Cache.ComponentUserKey key, AppWidgetProviderInfo info,
                                         int cellWidth, int cellHeight) {
        int columns = WidgetsContent.getDesktopColumns();
        int rows = WidgetsContent.getDesktopRows();
        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(mService, info.provider, null);
        int hSpan = getSpan(info.minWidth + padding.left + padding.right, cellWidth, columns);
        int vSpan = getSpan(info.minHeight + padding.top + padding.bottom, cellHeight, rows);
        ImageDescriptor descriptor = new ImageDescriptor(info, hSpan, vSpan, columns * cellWidth, rows * cellHeight,
                hSpan * cellWidth, vSpan * cellHeight);

        WidgetPreview basePreview = mBasePreviews.get(key);
        if (basePreview == null || !descriptor.equals(basePreview.getImageDescriptor())) {
            basePreview = new WidgetPreview.Builder(info, info.loadLabel(mService.getPackageManager())).build(mService);
            basePreview.setImageDescriptor(descriptor);
        }
        return basePreview;
    }

    private static int getSpan(int size, int cellSize, int maxSpan) {
        return Math.max(1, Math.min(maxSpan, (size + cellSize - 1) / cellSize));
    }
}
