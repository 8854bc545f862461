/*
 * Hands a widget list and profile to the adapter on the UI thread, after a background step that
 * does no work and always yields true. When the widgets content is active and showing its
 * all-widgets view, and the list is not empty, it detaches that view and attaches it again so the
 * new items are shown.
 */
package com.garrobex.productivityedge.content.widgets;

import android.os.AsyncTask;

import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.Profile;

import java.util.List;

public class UpdateWidgetPreviews extends AsyncTask<Void, Void, Boolean> {
    private AllWidgetsAdapter mAllWidgetsAdapter;
    private WidgetsContent mWidgetsContent;
    private List<Data> mListItems;
    private Profile mProfile;

    public UpdateWidgetPreviews(
            WidgetsContent widgetsContent,
            AllWidgetsAdapter allWidgetsAdapter,
            Profile profile,
            List<Data> listItems) {
        mWidgetsContent = widgetsContent;
        mAllWidgetsAdapter = allWidgetsAdapter;
        mProfile = profile;
        mListItems = listItems;
    }

    @Override
    protected Boolean doInBackground(Void... input_params) {
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        mAllWidgetsAdapter.setItems(mListItems, mProfile);
        if (mWidgetsContent.isActive()) {
            if (mWidgetsContent.isAllWidgetsViewActive()) {
                // An empty list leaves the current view attached; only the adapter's items are
                // replaced.
                if (mListItems.size() > 0) {
                    mWidgetsContent.performDetach();
                    mWidgetsContent.performAllWidgetsAttach();
                }
            }
        }
    }
}
