/*
 * Connects per-profile widget data to the list view and turns list gestures into widget-content
 * changes. A swipe-dismiss deletes the widget through WidgetsContent. A drag reports the move,
 * lets the base adapter reorder, then renumbers every Widget's stored position. Item lookups
 * always go through getRefreshItems, which reads the inherited content data for the profile last
 * set by setCurrentProfile.
 */
package com.garrobex.productivityedge.content.widgets;

import android.view.View;

import com.garrobex.productivityedge.content.ContentToListItemAdapter;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataAdapter;
import com.garrobex.productivityedge.content.Profile;

import java.util.List;

public class WidgetsAdapter extends ContentToListItemAdapter {

    private final WidgetsContent mWidgetsContent;
    private final WidgetsPreferences mPreferences;

    public WidgetsAdapter(WidgetsContent widgetsContent, WidgetsPreferences preferences,
                          DataAdapter viewAdapter, WidgetContentByProfile contentData, View.OnClickListener clickListener) {
        super(viewAdapter, contentData, clickListener);
        mPreferences = preferences;
        mWidgetsContent = widgetsContent;
    }

    @Override
    public void onItemDismiss(int position) {
        // A null or non-Widget entry cannot be deleted, so the content is reloaded instead to
        // bring the list back in step.
        Data item = getRefreshItems().get(position);
        if (item != null && item instanceof Widget) {
            Widget w = (Widget)item;
            mWidgetsContent.deleteWidget(w.getProfile(), w);
        } else {
            mWidgetsContent.load(true);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The moved item is read before the base move, while fromPosition still points at it.
        Data moved = getRefreshItems().get(fromPosition);
        if (moved instanceof Widget) {
            mWidgetsContent.reportRepositionWidget((Widget) moved, fromPosition, toPosition);
        }
        boolean status = super.onItemMove(fromPosition, toPosition);
        List<Data> items = getRefreshItems();
        // Positions count only Widgets, so [header, A, B] gives A 0 and B 1.
        int j = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Widget) {
                Widget w = (Widget) items.get(i);
                w.setPosition(j);
                j++;
            }
        }
        return status;
    }

    @Override
    public synchronized void swapComparatorData(Data item1, Data item2) {
        // Both casts assume Widget items. Only the position values are exchanged, so 2 and 5
        // become 5 and 2.
        Widget w1 = (Widget)item1;
        Widget w2 = (Widget)item2;
        int w1Pos = w1.getPosition();
        int w2Pos = w2.getPosition();
        w1.setPosition(w2Pos);
        w2.setPosition(w1Pos);
    }

    @Override
    public void setItemsNoRefresh(List<Data> items, Profile profile) {
        super.setItemsNoRefresh(items,profile);
    }

    @Override
    public void setItems(List<Data> items, Profile profile) {
        super.setItems(items,profile);
    }

    public synchronized List<Data> getRefreshItems() {
        return mContentData.getRefreshItems(mCurrentProfile);
    }

    @Override
    public void setCurrentProfile(Profile profile) {
        // Only the field is set; later getRefreshItems calls use this profile.
        mCurrentProfile = profile;
    }
}
