/*
 * Bundles the widget panel's service, content, two recycler views and their adapters into one
 * immutable event. It then posts it on the bus returned by EdgeService.getEventBus(), so
 * subscribers get every piece of the new panel together.
 */
package com.garrobex.productivityedge.events;

import com.garrobex.productivityedge.ContentRecyclerView;
import com.garrobex.productivityedge.content.ContentToListItemAdapter;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.service.EdgeService;

public class NewWidgetsPanelEvent {
    public final ContentToListItemAdapter mWidgetsAdapter;
    public final WidgetsContent mWidgetsContent;
    public final ContentRecyclerView mWidgetsView;
    public final ContentRecyclerView mAllWidgetsPreviewView;
    public final ContentToListItemAdapter mAllWidgetsAdapter;
    public final EdgeService mService;

    /**
     * Posts only when service, allWidgetsPreviewView and widgetsView are all non-null; otherwise
     * it returns silently without logging. widgetsContent and both adapters are not checked and
     * may reach subscribers as null.
     */
    public static void fire(final EdgeService service, final WidgetsContent widgetsContent, final ContentRecyclerView allWidgetsPreviewView, final ContentToListItemAdapter allWidgetsAdapter, final ContentRecyclerView widgetsView, final ContentToListItemAdapter widgetsAdapter) {
        if (!(service == null || allWidgetsPreviewView == null || widgetsView == null)) {
            EdgeService.getEventBus().post(new NewWidgetsPanelEvent(service, widgetsContent, allWidgetsPreviewView, allWidgetsAdapter, widgetsView, widgetsAdapter));
        }
    }

    /**
     * The parameter order here matches fire, not the order the fields are declared in, so keep the
     * two signatures in step when adding a field.
     */
    protected NewWidgetsPanelEvent(final EdgeService service, final WidgetsContent widgetsContent, final ContentRecyclerView allWidgetsPreviewView, final ContentToListItemAdapter allWidgetsAdapter, final ContentRecyclerView widgetsView, final ContentToListItemAdapter widgetsAdapter) {
        mService = service;
        mAllWidgetsPreviewView = allWidgetsPreviewView;
        mAllWidgetsAdapter = allWidgetsAdapter;
        mWidgetsView = widgetsView;
        mWidgetsAdapter = widgetsAdapter;
        mWidgetsContent = widgetsContent;
    }
}
