package com.garrobex.productivityedge.content.reorderlist;

/**
 * Lets a list adapter apply item moves and dismissals by position.
 */
public interface ItemTouchHelperAdapter {
    //Called on moving the view
    boolean onItemMove (int fromPosition, int toPosition);
    //Called on dismissal of view
    void onItemDismiss(int position);
}
