/*
 * AsyncTask whose background step only returns true, so every step runs in onPostExecute on the
 * main thread. Each profile's items are first refreshed in the adapter. Then, if the service has a
 * main view and its current tab shows this content, the tabs are detached and reattached as the
 * scroll flags need, the list is scrolled, and the progress indicator is managed. For the widgets
 * tab this may start another widgets refresh, delayed by DELAY_REFRESH_WIDGETS, while fewer than
 * six retries have run and the drawer is open.
 */
package com.garrobex.productivityedge.content;

import android.os.AsyncTask;

import com.garrobex.productivityedge.TabInfo;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.List;

public class ContentRefresher extends AsyncTask<Void, Void, Boolean> {

    /**
     * Passed as the delay argument to WidgetsContent.refresh when the widgets tab asks for another
     * attempt.
     */
    private static int DELAY_REFRESH_WIDGETS = 100;
    private final SettableAdapter mAdapter;
    private EdgeService mService =null;
    private final ProfileHelper mProfileHelper;
    private final BaseContent mContent;
    /**
     * Both scroll flags also force the content to reattach in onPostExecute.
     */
    private final boolean mScrollToTop;
    private final boolean mScrollToBottom;

    public ContentRefresher(final BaseContent content, final EdgeService service, final ProfileHelper profileHelper,
                            final SettableAdapter adapter, final boolean scrollToTop, final boolean scrollToBottom) {
        mService = service;
        mProfileHelper = profileHelper;
        mAdapter = adapter;
        mContent = content;
        mScrollToTop = scrollToTop;
        mScrollToBottom = scrollToBottom;
    }

    /**
     * Same as the full constructor with scrollToBottom set to false.
     */
    public ContentRefresher(final BaseContent content, final EdgeService service, final ProfileHelper profileHelper,
                            final SettableAdapter adapter, final boolean scrollToTop) {
      this(content, service, profileHelper, adapter, scrollToTop, false);
    }

    public boolean needsScrollToTop() {
        return mScrollToTop;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Nothing is loaded off the main thread; the result is always true and is not read
        // afterwards.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // update each profile
        for (int i = 0; i < mProfileHelper.getProfiles().size(); i++) {
             // Asks the adapter to refresh the items for each profile in the order the helper
             // lists them.
             mAdapter.refreshItems(mProfileHelper.getProfiles().get(i));
        }
        // Without a main view only the adapter refresh above happens.
        if(mService.getMainView()!=null) {
            TabInfo currentTab = mService.getMainView().getContentView().getTabView().getCurrentTab();
            // Scrolling and progress handling apply only when the visible tab shows this same
            // content instance.
            if (currentTab != null && currentTab.content == mContent)  {
                boolean isWidgetTab = mContent instanceof WidgetsContent;
                List<Data> widgetsList = null;
                WidgetsContent widgetsContent = null;
                if (isWidgetTab) {
                    widgetsContent = (WidgetsContent) mContent;
                    widgetsList = ((WidgetsContent) mContent).getWidgets();
                }
                // Detaching all tabs before attach lets a scroll request rebuild the view from
                // scratch.
                if ((mScrollToTop || mScrollToBottom))
                    mService.getMainView().getContentView().getTabView().detachTabs();

                // Leaving the widgets tab for any other content closes the widgets activity.
                if (!(mContent instanceof WidgetsContent)) {
                    mService.getMainView().getContentView().getTabView().closeWidgetsActivity();
                }

                if (mScrollToTop || mScrollToBottom || !mContent.isAttached()) {
                    mContent.attach();
                }

                // Bottom runs before top, so with both flags set the list ends at the top.
                if (mScrollToBottom) {
                    mContent.scrollToBottom();
                }
                if (mScrollToTop) {
                    mContent.scrollToTop();
                }
                // Three cases enter this block: a non-widget tab, a widget tab with an empty list,
                // or a widget tab with an activity and a non-empty list. A widget tab with a null
                // list or with widgets but no activity falls to the else branch, which refreshes
                // again while the drawer is open. For example, two widgets and no activity go to
                // the else branch.
                if (!isWidgetTab || (isWidgetTab && widgetsList != null && widgetsList.size() == 0) || (isWidgetTab && widgetsContent.getWidgetsActivity() != null && widgetsList != null && widgetsList.size() > 0)) {
                     if (!isWidgetTab) {
                        mContent.enableProgress(false);
                    }else if (widgetsContent.mRefreshRetries == 0 || widgetsContent.mRefreshRetries > 5) {
                        mContent.enableProgress(false);
                    }
                    if (isWidgetTab) {
                        // While loading, an existing activity finishes the load; without one, a
                        // retry of at most five with the drawer open shows progress and schedules
                        // a new refresh for the first profile.
                        if (widgetsContent.isLoading() && widgetsContent.getWidgetsActivity() != null)
                            widgetsContent.finishLoadingWidgets();
                        else if (widgetsContent.isLoading() && widgetsContent.getWidgetsActivity() == null && widgetsContent.mRefreshRetries <= 5 && mService.getMainView().isDrawerOpen()) {
                            widgetsContent.enableProgress(true);
                            ((WidgetsContent) mContent).refresh(mScrollToTop, mScrollToBottom, false, DELAY_REFRESH_WIDGETS, mProfileHelper.getProfiles().get(0));
                        }
                    }
                } else if (isWidgetTab && (widgetsContent.getWidgetsActivity() == null)
                        && mService.getMainView().isDrawerOpen()) {
                    ((WidgetsContent) mContent).refresh(mScrollToTop, mScrollToBottom, false, DELAY_REFRESH_WIDGETS, mProfileHelper.getProfiles().get(0));
                }
            }
        }
    }
}
