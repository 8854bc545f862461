package com.garrobex.productivityedge.content.widgets;

import android.view.View;

import com.garrobex.productivityedge.content.ContentToListItemAdapter;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataAdapter;

import java.util.List;

/**
 * Adapter over the previews of every installed widget provider. One instance serves all widgets
 * panels, so the panel on screen binds the previews to itself with updateForContent.
 */
public class AllWidgetsAdapter extends ContentToListItemAdapter {

    public AllWidgetsAdapter(DataAdapter viewAdapter, WidgetPreviewContentByProfile contentData,
                             View.OnClickListener clickListener) {
        super(viewAdapter, contentData, clickListener);
    }

    public synchronized List<Data> getRefreshItems() {
        return mContentData.getRefreshItems(mCurrentProfile);
    }

    /**
     * Rebuilds the shown previews so that each one adds its widget to the given panel.
     */
    public synchronized void updateForContent(WidgetsContent widgetsContent) {
        ((WidgetPreviewContentByProfile) mContentData).setWidgetsContent(widgetsContent);
        updateRefreshItems();
        refreshItems(mCurrentProfile);
    }
}
