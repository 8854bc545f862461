/*
 * Declares how an adapter receives Data items for a Profile, with or without refreshing them
 * straight away.
 */
package com.garrobex.productivityedge.content;

import java.util.List;

public interface SettableAdapter {
    public void setItems(List<Data> items, Profile profile);
    public void setItemsNoRefresh(List<Data> items, Profile profile);
    public void refreshItems(Profile profile);
}
