package com.garrobex.productivityedge.content.reorderlist;

/**
 * Lets a list item react when it is picked or released.
 */
public interface ItemTouchHelperViewHolder {
    //Called when item is selected
    void onItemSelected ();
    //Called when item is cleared/deselected
    void onItemClear ();
}
