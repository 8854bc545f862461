/*
 * Background loader that fetches the widget list from WidgetsContent and hands it to DataLoader
 * for delivery to the adapter. The constructor passes the content object as the data source and
 * also gives DataLoader its profileHelper.
 */
package com.garrobex.productivityedge.content.widgets;

import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataLoader;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.SettableAdapter;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.List;

public class WidgetsLoader extends DataLoader {

    private final WidgetsContent mWidgetsContent;

    /**
     * WidgetsLoader constructor
     * @param queryProfile The profile to retrieve widgets for
     */
    public WidgetsLoader(WidgetsContent widgetsContent, EdgeService service, Profile queryProfile,
                         SettableAdapter adapter, boolean refreshAfterLoad) {
        super(widgetsContent, service, widgetsContent.profileHelper, queryProfile, adapter, refreshAfterLoad, -1);
        mWidgetsContent = widgetsContent;
    }


    @Override
    protected List<Data> background(Void... ignored) {
        // Returns the content's full widget list; the query profile is used by DataLoader, not
        // here.
        return mWidgetsContent.getWidgets();
    }


}
