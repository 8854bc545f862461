/*
 * Callback through which a view holder asks for a drag to begin.
 */
package com.garrobex.productivityedge.content.reorderlist;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
