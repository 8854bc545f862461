/*
 * Runs the widgets panel of the edge service. It keeps two recycler views: one for the placed
 * widgets and one for the grid of available previews; mPreviewMode picks which one scrolling,
 * flinging and item refreshes act on. Most list changes follow one pattern: take a fresh copy of
 * the placed widgets from getWidgets(), change it, pass it back with setItems, save it through
 * WidgetsPreferences only while a WidgetsActivity is bound, then call load or refresh to redraw.
 * Desktop grid sizes are static fields filled by setDesktopReady, and a cell width above zero is
 * the test for desktop events. The constructor registers the instance on the event bus, so widget
 * id remaps and widget removals arrive through the onEventMainThread methods.
 */
package com.garrobex.productivityedge.content.widgets;

import android.app.AlertDialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.UserManager;
import android.os.Vibrator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garrobex.productivityedge.ContentRecyclerView;
import com.garrobex.productivityedge.Preferences;
import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.ContentClickListener;
import com.garrobex.productivityedge.content.ContentRefresher;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataAdapter;
import com.garrobex.productivityedge.content.EnableProgressBar;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileToolbarController;
import com.garrobex.productivityedge.content.RunnableData;
import com.garrobex.productivityedge.content.UserIntent;
import com.garrobex.productivityedge.content.calendar.CalendarContent;
import com.garrobex.productivityedge.content.reorderlist.OnStartDragListener;
import com.garrobex.productivityedge.content.reorderlist.SimpleItemTouchHelperCallback;
import com.garrobex.productivityedge.events.DesktopUIReadyEvent;
import com.garrobex.productivityedge.events.NewWidgetsPanelEvent;
import com.garrobex.productivityedge.events.WidgetIdRemapEvent;
import com.garrobex.productivityedge.events.WidgetRemovedEvent;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.WidgetChangeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Content class for widgets
 */
public class WidgetsContent extends BaseContent implements View.OnClickListener, OnStartDragListener {

    /**
     * Used as the log tag, as the tag of the shared click listener, and as the value returned by
     * getLogName.
     */
    public final static String TAG = "WidgetsContent";

    // Number of refresh retries in case object references are not ready
    public final static int REFRESH_WIDGETS_MAX_RETRIES = 5;

    // Layout
    private final ViewGroup mRootView;
    /**
     * Not final because updateFABButton inflates a new toolbar on every call; any reference kept
     * elsewhere goes stale after that call.
     */
    private ViewGroup mToolbar;
    /**
     * Static, so every instance shares it. Each call to inflate() on any instance replaces it,
     * while the matching static adapter is built only once.
     */
    private static ContentRecyclerView mAllWidgetsPreviewView;
    /**
     * Vertical list of placed widgets. The ItemTouchHelper built in inflate() lets its rows be
     * dragged to reorder them.
     */
    private ContentRecyclerView mWidgetsView;

    // Profiles
    private Profile mCurrentProfile;
    /**
     * Built once in the constructor and re-initialized against each new toolbar by
     * updateFABButton.
     */
    private final ProfileToolbarController mProfileToolbarController;

    // Widgets
    private WidgetsActivity mWidgetsActivity;
    /**
     * Attached to mWidgetsView in inflate(); onStartDrag hands drags to it.
     */
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Position given to the next added or restored widget. It starts at 0 and goes up by one after
     * each addWidget or restoreWidget.
     */
    private int mPosition = 0;
    /**
     * Makes loadWidgets seed the adapter only once. clearData sets it back to true so the next
     * loadWidgets seeds again.
     */
    private boolean mFirstTime = true;
    /**
     * Set while a "pending add" warning dialog is up and cleared by that dialog's OK button, so
     * warnPendingAddWidget does not stack dialogs.
     */
    public boolean mWarnPendingAdd = false;

    // Modes
    public boolean mLoading;
    /**
     * True while the grid of available previews is shown instead of the placed widgets.
     */
    public boolean mPreviewMode;

    // Widget information
    private final WidgetContentByProfile mWidgetsContentByProfile;
    /**
     * Static and created only by the first instance, guarded by the null check in the constructor.
     */
    private static WidgetPreviewContentByProfile mAllWidgetsContentByProfile;
    private final ContentClickListener mClickListener;
    /**
     * Adapter for placed widgets. getWidgets reads its refresh items and the mutating methods
     * write back with setItems.
     */
    private final WidgetsAdapter mWidgetsAdapter;
    /**
     * Static like mAllWidgetsPreviewView. It keeps the click listener of the instance that created
     * it.
     */
    private static AllWidgetsAdapter mAllWidgetsAdapter;
    /**
     * FIFO queue of previews whose add is still pending; the head is the oldest request.
     */
    private ArrayList<WidgetPreview> mPendingWidgetPreviews;
    /**
     * Stores the saved widget list for each panel name and the selected view profile.
     */
    private final WidgetsPreferences mPreferences;
    private final Preferences mTabPreferences;

    // Desktop properties
    private static int mWidth;
    /**
     * Each plain field keeps the value given to setDesktopReady. Each Px field holds that value
     * converted by Utilities.dpToXPx or dpToYPx.
     */
    private static int mWidthPx;
    private static int mHeight;
    private static int mHeightPx;
    /**
     * Stays 0 until setDesktopReady runs. Several methods treat a value above 0 as "desktop
     * measured".
     */
    private static int mCellWidth;
    private static int mCellWidthPx;
    private static int mCellHeight;
    private static int mCellHeightPx;
    /**
     * Columns and rows come from integer resources, not from the measured size.
     */
    private static int mColumns;
    private static int mRows;

    // Edit mode
    public Widget mEditWidget = null;
    public Widget mFocusWidget = null;
    /**
     * True while rows can be dragged to reorder. While it is set the toolbar shows a "done" action
     * that calls saveAndView.
     */
    public boolean mReorderMode;

    // Reload
    private boolean mShouldReload;

    // Refresh delay count
    public int mRefreshRetries = 0;

    /**
     * Overlay with an indeterminate bar, shown and hidden through performEnableProgress.
     */
    private FrameLayout mProgressBarView;

    // Timeout for a pending widget add
    private static final long DELAY_WIDGET_BIND_TIMEOUT = 30000;
    /**
     * Vibration length in milliseconds, used when the edit target changes and before a delete
     * dialog.
     */
    private static final int HAPTIC_FEEDBACK_DURATION = 75;

    /**
     * The order matters. Both adapters must exist before inflate(), which builds the drag callback
     * from mWidgetsAdapter and sends both adapters in NewWidgetsPanelEvent. loadPreferences comes
     * last because setCurrentProfile writes to both adapters.
     */
    public WidgetsContent(EdgeService edgeService, ContentResolver contentResolver, LayoutInflater inflater, Resources resources, ViewGroup rootView) {
        super(edgeService, contentResolver, inflater, resources, rootView, null);

        mRootView = rootView;
        mToolbar = (ViewGroup) inflater.inflate(R.layout.content_floating_toolbar, rootView, false);
        // Kept invisible until setWidgetsActivity copies the widgets view alpha onto it.
        mToolbar.setAlpha(0.0f);
        // Stays true until finishLoadingWidgets, and becomes true again in clearData.
        mLoading = true;
        mPreviewMode = false;
        mPreferences = new WidgetsPreferences(service);
        mTabPreferences=service.getPreferences();
        mClickListener = new ContentClickListener(service, null, null, TAG);
        mProfileToolbarController = new ProfileToolbarController(mToolbar, inflater, resources, service.getPackageManager(), mClickListener, null, new RunnableData(R.drawable.ic_mode_edit_white_24dp, R.color.widgets, null));
        // Later instances skip this block and reuse the static preview content and adapter built
        // here.
        if (mAllWidgetsContentByProfile == null) {
            mAllWidgetsContentByProfile = new WidgetPreviewContentByProfile(profileHelper, null);
            mAllWidgetsAdapter = new AllWidgetsAdapter(new DataAdapter(inflater, resources, badgeHelper), mAllWidgetsContentByProfile, mClickListener);
        }
        // Content source and adapter for this panel's placed widgets. DataAdapter gets this
        // instance as its last argument.
        mWidgetsContentByProfile = new WidgetContentByProfile(service, this, profileHelper, null);
        mWidgetsAdapter = new WidgetsAdapter(this, mPreferences, new DataAdapter(inflater, resources, badgeHelper, this), mWidgetsContentByProfile, mClickListener);

        // Starts empty. addPendingWidget fills it and getPendingAddWidget or the timeout drains
        // it.
        mPendingWidgetPreviews = new ArrayList<>();
        inflate();
        loadPreferences();

        // Register this content for widget events
        EdgeService.getEventBus().register(this);
    }

    public String getLogName() {
        return TAG;
    }

    public ContentRecyclerView getWidgetsView() {
        return mWidgetsView;
    }

    /**
     * Builds both recycler views and the progress overlay. The constructor and localeChanged call
     * it, and each call replaces the shared static preview view.
     */
    private void inflate() {

        mWidgetsView = (ContentRecyclerView) layoutInflater.inflate(R.layout.content_holder_recycler, contentView, false);
        mWidgetsView.setLayoutManager(new LinearLayoutManager(service));
        // The drag callback works on mWidgetsAdapter, so a reorder moves items inside that
        // adapter.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mWidgetsAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mWidgetsView);
        // startReorderMode turns these off, and saveAndView turns them back on.
        mWidgetsView.setListItemsEditable(true);
        mWidgetsView.setListItemsScrollable(true);

        mAllWidgetsPreviewView = (ContentRecyclerView) layoutInflater.inflate(R.layout.content_holder_recycler, contentView, false);
        // Staggered grid whose column count comes from a resource, with items laid out vertically.
        mAllWidgetsPreviewView.setLayoutManager(new StaggeredGridLayoutManager(service.getResources().getInteger(R.integer.config_number_of_available_widgets_columns), StaggeredGridLayoutManager.VERTICAL));

        mProgressBarView = (FrameLayout) layoutInflater.inflate(R.layout.content_holder_progressbar, contentView, false);
        ProgressBar progressBar = (ProgressBar) mProgressBarView.findViewById(R.id.indeterminateBar);
        progressBar.setIndeterminateTintList(new
                ColorStateList(new int[][]{new int[]{0}}, new int[]{service.getColor(R.color.widgets_progress_bar_color)}));

        // Reset to default tab, if current profile has been deleted.
        if (!profileHelper.isValidProfile(mCurrentProfile)) {
            // inflate() can run before loadPreferences, so an invalid or unset profile falls back
            // here through setCurrentProfile(null).
            setCurrentProfile(null);
        }

        // Tells event bus subscribers about the freshly inflated views and their adapters.
        NewWidgetsPanelEvent.fire(service, this, mAllWidgetsPreviewView, mAllWidgetsAdapter, mWidgetsView, mWidgetsAdapter);
    }

    /**
     * Requires both a bound WidgetsActivity and the widgets tab being the active tab.
     */
    public boolean isActive() {
        return (mWidgetsActivity != null && (service.getMainView().getContentView().getTabView().isWidgetsTabActive()));
    }

    public boolean isAllWidgetsViewActive() {
        return (mPreviewMode);
    }

    public boolean areListItemsEditable() {
        return (mWidgetsView.areListItemsEditable());
    }

    /**
     * Sets or clears the widget in edit mode. A new target saves the list, rebuilds the toolbar
     * and reloads. Clearing turns off edit on the old widget and saves through saveAndView.
     * Calling twice with the same widget does nothing on the second call, and the device does not
     * vibrate.
     */
    public void setEditWidget(Widget widget) {
        Widget temp = mEditWidget;

        mEditWidget = widget;
        if (mEditWidget != null) {
            if (temp != mEditWidget) {

                List<Data> widgetList = getWidgets();

                // Save modified list
                if (mWidgetsActivity != null) {
                    // Saved before the reload so the stored order matches what the user sees.
                    mPreferences.saveWidgets(getPanelName(), widgetList);
                }

                updateFABButton();
                // Detaches before loading so the panel is rebuilt with the toolbar that
                // updateFABButton just inflated.
                detach();
                load(true);
            }
        } else {
            // Disable edit
            if (temp != null) {
                // Turns off edit on the previous target and redraws only that row.
                temp.enableEdit = false;
                refreshItem(temp);
            }

            // mEditWidget is always null here, so this saves when reorder mode was on, or when an
            // edit target was just cleared, even without reorder mode.
            if ((mEditWidget == null && mReorderMode) || temp != mEditWidget) {
                updateFABButton();
                saveAndView(true);
            }
        }
        if (temp != mEditWidget) {
            // Haptic feedback only when the edit target really changed.
            Vibrator vibe = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
            vibe.vibrate(HAPTIC_FEEDBACK_DURATION);
        }
    }

    /**
     * Returns a new list with only the TYPE_WIDGET entries of the adapter's refresh items. Callers
     * can add to or remove from this list freely; the adapter changes only when it gets the list
     * back through setItems. The elements are the same objects the adapter holds, so changing a
     * widget's fields shows up at once.
     */
    public List<Data> getWidgets() {
        List<Data> widgets = new ArrayList<>();
        List<Data> items = mWidgetsAdapter.getRefreshItems();
        Data data;
        for (int i = 0; i < items.size(); i++) {
            data = items.get(i);
            // Widget items
            if (data.getDataType() == Data.TYPE_WIDGET) {
                widgets.add(data);
            }
        }
        return (widgets);
    }

    /**
     * Same filter as getWidgets, but reads TYPE_WIDGET_PREVIEW entries from the shared preview
     * adapter.
     */
    public List<Data> getPreviewWidgets() {
        List<Data> previews = new ArrayList<>();
        List<Data> items = mAllWidgetsAdapter.getRefreshItems();
        Data data;
        for (int i = 0; i < items.size(); i++) {
            data = items.get(i);

            // Widget preview items
            if (data.getDataType() == Data.TYPE_WIDGET_PREVIEW) {
                previews.add(data);
            }
        }
        return (previews);
    }

    /**
     * Runs once per load cycle while an activity is bound. It seeds the adapter with an empty list
     * for the first profile in profileHelper, then does a full refresh that scrolls to the top.
     */
    public void loadWidgets() {
        if (mWidgetsActivity != null) {
            if (mFirstTime) {
                mWidgetsAdapter.setItemsNoRefresh(new ArrayList<Data>(), profileHelper.getProfiles().get(0));
                refresh(true);
                mFirstTime = false;
            }
        }
    }

    /**
     * Clears the loading flag, then passes this content, the panel name and the current previews
     * to WidgetsPreferences.loadWidgets to rebuild the saved panel.
     */
    public void finishLoadingWidgets() {
        mLoading = false;
        mPreferences.loadWidgets(this, getPanelName(), getPreviewWidgets());
    }

    public boolean isLoading() {
        return (mLoading);
    }

    /**
     * Estimates the panel height as a header margin plus rowSpan times the cell height in pixels
     * for each widget, and shows the swipe coach mark once if the panel is taller than the screen.
     * Example: header 48px, cell height 100dp and 200px give a ratio of 0.24 and a start of 24;
     * widgets spanning 2 and 3 rows add 1000, for 1024px. Before setDesktopReady both cell sizes
     * are 0, the ratio is Infinity or NaN, and the int cast of NaN gives 0.
     */
    public void checkForWidgetsOverflow(List<Data> widgetList) {

        int coachMarkHeight = Utilities.dpToPx(30);
        int screenHeight = service.getResources().getDisplayMetrics().heightPixels;
        float marginRatio = (service.getResources().getDimension(R.dimen.list_item_height_header) / WidgetsContent.getDesktopCellHeightPx());

        int widgetsViewHeight = (int) (WidgetsContent.getDesktopCellHeight() * marginRatio);

        for (int i = 0; i < widgetList.size(); i++) {

            // The cast assumes every TYPE_WIDGET entry is a Widget.
            Widget widget = (Widget) widgetList.get(i);
            widgetsViewHeight += (widget.getRowSpan() * WidgetsContent.getDesktopCellHeightPx());
        }

        if (mPreferences.isFirstWidgetOverflow()) {

            if (service.getMainView() != null && widgetsViewHeight > screenHeight) {

                // xstart is always exactly -x. Example: a 90px coach mark, 1000px content width
                // and 100px tab width give x = 135 - 500 - 50 = -415 and xstart = 415.
                int x = (int) (1.5 * coachMarkHeight) - (int) service.getMainView().getContentWidth() / 2 - (service.getMainView().getContentView().getTabView().getTabWidth() / 2);
                int xstart = -(int) (1.5 * coachMarkHeight) + (int) service.getMainView().getContentWidth() / 2 + (service.getMainView().getContentView().getTabView().getTabWidth() / 2);
                int y = 0;

                // The hint is placed using half the coach mark height and a quarter of the screen
                // height.
                service.getMainView().showHintAtPosition(service.getResources().getString(R.string.tutorial_widgets_slide_panels_coachmark), coachMarkHeight / 2, screenHeight / 4, true);
                service.getMainView().getContentView().swipeUpAndDownAnimations(x, xstart, y);
                // Cleared only after the hint is shown, so a panel that is not yet too tall keeps
                // the hint for later.
                mPreferences.setFirstWidgetOverflow(false);
            }
        }
    }

    /**
     * If no host view can be created, the widget is marked for restore, and the desktop restore
     * event fires only the first time, while the preview has no bitmap yet. If a host view is
     * created, the panel reloads.
     */
    public void bindWidget(Widget widget) {
        if (mWidgetsActivity != null) {
            AppWidgetHostView appWidgetHostView = mWidgetsActivity.createAppWidgetHostView(widget);
            if (appWidgetHostView == null) {
                widget.enableRestore = true;
                // Only update icon if first time
                if (widget.getWidgetPreview().getBitmapDrawable() == null) {
                    updateDesktopRestore();
                }
            } else {
                load(true);
            }
        }
    }

    /**
     * Logs the recreate for telemetry first, then lets the activity rebuild it under the first
     * profile.
     */
    public void recreateWidget(Widget widget) {
        if (mWidgetsActivity != null) {
            // Log that the widget is being recreated.
            WidgetChangeEvent.fire(service, "recreate", getPanelLabel(), widget.getComponentName().getPackageName(), widget.getComponentName().getClassName());
            mWidgetsActivity.recreateWidget(profileHelper.getProfiles().get(0), this, widget);
        }
    }

    /**
     * Appends the widget at the next position and may widen it to full width. It then writes the
     * adapter, logs telemetry, saves while an activity is bound, and refreshes with
     * scroll-to-bottom and the progress bar so the new widget comes into view.
     */
    public void addWidget(Profile profile, Widget widget) {

        List<Data> widgetList = getWidgets();

        widget.setPosition(mPosition);
        widgetList.add(widget);

        // Widens widgets of at least 3 columns, narrower than the desktop and taller than 2 rows,
        // if they can resize in some direction. If they can resize vertically, the rows scale by
        // columns/colSpan, with integer division. Example: 4 columns and a 3x3 widget become 4x4;
        // a 3x5 widget becomes 4 wide and 20/3 = 6 tall. The row span is computed first because
        // its formula reads the old column span.
        if (widget.getColumnSpan() >= 3 && widget.getColumnSpan() < WidgetsContent.getDesktopColumns() && widget.getRowSpan() > 2) {
            int resizeMode = widget.getProviderInfo().resizeMode;
            // A bitwise test of the provider's resize flags. Each flag is a single positive bit,
            // so "> 0" means the bit is set.
            if ((resizeMode & (AppWidgetProviderInfo.RESIZE_VERTICAL | AppWidgetProviderInfo.RESIZE_HORIZONTAL)) > 0) {
                if ((resizeMode & AppWidgetProviderInfo.RESIZE_VERTICAL) > 0) {
                    widget.setRowSpan((widget.getRowSpan() * WidgetsContent.getDesktopColumns()) / widget.getColumnSpan());
                }
                widget.setColumnSpan(WidgetsContent.getDesktopColumns());
            }
         }


        mWidgetsAdapter.setItems(widgetList, profile);
        WidgetChangeEvent.fire(service, "add", getPanelLabel(), widget.getComponentName().getPackageName(), widget.getComponentName().getClassName());

        if (mWidgetsActivity != null) {
            mPreferences.saveWidgets(getPanelName(), widgetList);
        }

        // Incremented after the save, so the saved widget keeps the value it had before this
        // increment.
        mPosition++;

        refresh(false, true, true, profile);
        checkForWidgetsOverflow(widgetList);

    }

    /**
     * Like addWidget, but with no resizing, no telemetry and no save. It ends with a full load
     * instead of an incremental refresh.
     */
    public void restoreWidget(Profile profile, Widget widget) {

        List<Data> widgetList = getWidgets();

        widget.setPosition(mPosition);
        widgetList.add(widget);

        mWidgetsAdapter.setItems(widgetList, profile);

        mPosition++;

        checkForWidgetsOverflow(widgetList);
        load(true);

    }

    /**
     * Writes the adapter's own widgets back to it for the first profile, saves them, opens the
     * drawer if a main view exists, and reloads from the top.
     */
    public synchronized void updateWidgets() {

        List<Data> widgetList = getWidgets();

        // Set the data
        mWidgetsAdapter.setItems(widgetList, profileHelper.getProfiles().get(0));

        // Save modified list
        if (mWidgetsActivity != null) {
            mPreferences.saveWidgets(getPanelName(), widgetList);
        }

        checkForWidgetsOverflow(widgetList);

        if (service.getMainView() != null) {
            service.getMainView().openDrawer();
        }

        load(true);
    }

    /**
     * Besides reporting a match, clears enableRestore on the first widget with this id. The loop
     * stops at that first match.
     */
    public synchronized boolean matchesExistingWidget(int appWidgetId) {

        boolean matchFound = false;

        List<Data> widgetList = getWidgets();

        for (int i = 0; i < widgetList.size(); i++) {

            Widget widget = (Widget) widgetList.get(i);

            if (widget.getAppWidgetId() == appWidgetId) {
                widget.enableRestore = false;
                matchFound = true;
                break;
            }
        }

        return (matchFound);
    }

    /**
     * Rebuilds a Widget from a stored id, user serial, pending preview and spans, then gives it to
     * the activity to restore under the first profile. Nothing happens without a bound activity.
     */
    public void loadWidget(int appWidgetId, long userSerialNumber, WidgetPreview pendingWidget, int columnSpan, int rowSpan) {

        Profile userProfile = profileHelper.getProfileFromSerialNumber(userSerialNumber);

        if (mWidgetsActivity != null) {
            Widget widget = new Widget.Builder(appWidgetId, pendingWidget.getAppWidgetProviderInfo())
                    .widgetPreview(pendingWidget)
                    .rowSpan(rowSpan)
                    .columnSpan(columnSpan)
                    .label(pendingWidget.getLabel())
                    .userSerialNumber(userSerialNumber)
                    .widgetsContent(this)
                    .profile(userProfile)
                    .build(service);

            mWidgetsActivity.restoreWidget(profileHelper.getProfiles().get(0), this, widget);
        }
    }

    /**
     * Gives the first widget holding the old id the new id, redraws it, and saves. The saved list
     * holds the same widget object, so the new id is stored.
     */
    public void onEventMainThread(WidgetIdRemapEvent mEvent) {

        List<Data> widgetList = getWidgets();

        for (int i = 0; i < widgetList.size(); i++) {
            Widget widget = (Widget) widgetList.get(i);
            if (widget.getAppWidgetId() == mEvent.oldId) {
                widget.setAppWidgetId(mEvent.newId);
                refreshItem(widget);
                if (mWidgetsActivity != null) {
                    mPreferences.saveWidgets(getPanelName(), widgetList);
                }
                break;
            }
        }
    }

    /**
     * A package name in the event wins over the component's package. With neither, every widget of
     * the event's user profile is removed; otherwise only that package's widgets for that user are
     * removed.
     */
    public void onEventMainThread(WidgetRemovedEvent mEvent) {

        long userSerialNumber;
        UserManager userManager = (UserManager) service.getSystemService(Context.USER_SERVICE);
        String packageName = null;

        userSerialNumber = userManager.getSerialNumberForUser(mEvent.userHandle);

        if (mEvent.componentName != null) {
            packageName = mEvent.componentName.getPackageName();
        }
        if (mEvent.packageName != null) {
            packageName = mEvent.packageName;
        }

        if (packageName == null) {
            deleteWidgetByProfile(profileHelper.getProfileFromSerialNumber(userSerialNumber));
        }

        if (packageName != null) {
            deleteWidgetByPackage(packageName, profileHelper.getProfileFromSerialNumber(userSerialNumber));
        }
    }

    /**
     * Removes every widget owned by the given profile. The package set is collected first so tab
     * icons are deleted once per package. Views are then cleared one widget per pass: each pass
     * removes one match and restarts, and the loop ends when a pass finds none, so three matches
     * take four passes. Removing inside the loop and then breaking avoids skipping the entry after
     * a removed one.
     */
    public void deleteWidgetByProfile(Profile profile) {

        List<Data> widgetList = getWidgets();
        HashMap<String, String> packages = new HashMap<String, String>();
        int cleared = 0;
        int i;

        // Collect all package information
        for (i = 0; i < widgetList.size(); i++) {
            Widget widget = (Widget) widgetList.get(i);
            if (widget.getSerialNumberForUser() == profile.userSerialNumber) {
                // The HashMap works as a set; key and value are the same package name.
                packages.put(widget.getComponentName().getPackageName(), widget.getComponentName().getPackageName());
            }
        }

        // Delete icon info
        if (service.getMainView() != null) {
            for (String packageName : packages.keySet()) {
                service.getMainView().getContentView().getTabView().deleteIconsByPackage(packageName);
            }
        }

        // Clear host views
        do {
            cleared = 0;
            for (i = 0; i < widgetList.size(); i++) {
                Widget widget = (Widget) widgetList.get(i);
                if (widget.getSerialNumberForUser() != profile.userSerialNumber) {
                    continue;
                } else {
                    // Each removed widget must still have a view holder, since its container is
                    // emptied before the holder is dropped.
                    widget.viewHolder.widgetContainer.removeAllViews();
                    widget.viewHolder = null;
                    widgetList.remove(widget);
                    if (mWidgetsActivity != null) {
                        mWidgetsActivity.removeWidget(widget);
                    }
                    cleared++;
                    break;
                }
            }
        } while (cleared > 0);

        // The adapter gets the shortened list. The removed widgets were also handed to the
        // activity.
        mWidgetsAdapter.setItems(widgetList, profile);

        checkForWidgetsOverflow(widgetList);

        if (mWidgetsActivity != null) {
            mPreferences.saveWidgets(getPanelName(), widgetList);
        }

        // Reloads only when a main view exists, scrolling to the top only if the drawer is open.
        if (service.getMainView() != null) {
            if (service.getMainView().isDrawerOpen()) {
                load(true);
            } else {
                load(false);
            }
        }
    }

    /**
     * Same pass-until-none loop as deleteWidgetByProfile, but it also matches the package. It has
     * no overflow check, and it still calls load(false) when no main view exists.
     */
    public void deleteWidgetByPackage(String packageName, Profile profile) {

        List<Data> widgetList = getWidgets();
        int cleared;
        int i;

        // Delete icon info
        if (service.getMainView() != null) {
            service.getMainView().getContentView().getTabView().deleteIconsByPackage(packageName);
        }

        // Clear host views
        do {
            cleared = 0;
            for (i = 0; i < widgetList.size(); i++) {
                Widget widget = (Widget) widgetList.get(i);
                if (widget.getSerialNumberForUser() != profile.userSerialNumber) {
                    continue;
                }
                if (widget.getComponentName().getPackageName().equals(packageName)) {
                    widget.viewHolder.widgetContainer.removeAllViews();
                    widget.viewHolder = null;
                    widgetList.remove(widget);
                    if (mWidgetsActivity != null) {
                        mWidgetsActivity.removeWidget(widget);
                    }
                    cleared++;
                    break;
                }
            }
        } while (cleared > 0);

        mWidgetsAdapter.setItems(widgetList, profile);

        if (mWidgetsActivity != null) {
            mPreferences.saveWidgets(getPanelName(), widgetList);
        }

        if (service.getMainView() != null && service.getMainView().isDrawerOpen()) {
            load(true);
        } else {
            load(false);
        }
    }

    /**
     * Sends a "delete" telemetry event for the widget's provider component.
     */
    public void reportDeleteWidget(Widget widget) {
        WidgetChangeEvent.fire(service, "delete", getPanelLabel(), widget.getComponentName().getPackageName(), widget.getComponentName().getClassName());
    }

    /**
     * Asks for confirmation before removing. Remove clears the view, updates the adapter, releases
     * the widget in the activity and logs telemetry. If widgets remain, it saves and reloads; if
     * none remain, saveAndView saves the empty list and resets the modes. Cancel marks a reload
     * and reloads the panel.
     */
    public void deleteWidget(Profile profile, Widget widget) {

        AlertDialog.Builder builder = new AlertDialog.Builder(service);
        builder.setPositiveButton(R.string.dialog_remove, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                List<Data> widgetList = getWidgets();

                // Dropping the holder after emptying its container keeps the host view from
                // staying in a recycled row.
                widget.viewHolder.widgetContainer.removeAllViews();
                widget.viewHolder = null;
                widgetList.remove(widget);

                mWidgetsAdapter.setItems(widgetList, profile);

                if (mWidgetsActivity != null) {
                    mWidgetsActivity.removeWidget(widget);
                }
                reportDeleteWidget(widget);

                // The empty case goes through saveAndView, which also clears edit and reorder
                // mode.
                if (widgetList.size() > 0) {

                    // Save modified list
                    if (mWidgetsActivity != null) {
                        mPreferences.saveWidgets(getPanelName(), widgetList);
                    }

                    checkForWidgetsOverflow(widgetList);
                    detach();
                    load(true);
                } else {
                    saveAndView(true);
                }
            }
        });
        builder.setTitle(R.string.remove_widget_title);
        builder.setMessage(R.string.remove_widget_description);
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Makes the next delayed refresh query instead of refreshing incrementally.
                mShouldReload = true;
                load(true);
            }
        });

        AlertDialog dialog = builder.create();
        // The builder uses the service context with no activity, so a system alert window type is
        // needed for the dialog to show.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Telemetry for a drag reorder, with the start and end positions.
     */
    public void reportRepositionWidget(Widget widget, int origPos, int reorderPos) {
        WidgetChangeEvent.fire(service, "reposition", getPanelLabel(), widget.getComponentName().getPackageName(), widget.getComponentName().getClassName(), origPos, reorderPos);
    }

    /**
     * Queues the preview and starts a 30 second timer. When the timer fires, a preview still in
     * the queue is dropped and a generic error dialog shows. A preview taken out earlier through
     * getPendingAddWidget produces no dialog. contains and remove use the preview's equals.
     */
    public synchronized void addPendingWidget(final WidgetPreview pendingWidget) {

        mPendingWidgetPreviews.add(pendingWidget);

        Runnable runnable = new Runnable() {
            public void run() {

                if (mPendingWidgetPreviews.contains(pendingWidget)) {

                    mPendingWidgetPreviews.remove(pendingWidget);

                    showAlertDialog(service.getResources().getString(R.string.pending_add_widget_title), service.getResources().getString(R.string.generic_error_alert_text));
                }
            }
        };

        Utilities.runDelayed(runnable, DELAY_WIDGET_BIND_TIMEOUT);
    }

    /**
     * Removes and returns the oldest pending preview, or null when none is queued.
     */
    public synchronized WidgetPreview getPendingAddWidget() {

        WidgetPreview pendingWidget = null;

        if (mPendingWidgetPreviews.size() > 0) {
            pendingWidget = mPendingWidgetPreviews.get(0);
            mPendingWidgetPreviews.remove(0);
        }

        return (pendingWidget);
    }

    /**
     * Returns the oldest pending preview without removing it, or null.
     */
    public synchronized WidgetPreview checkPendingAddWidget() {

        WidgetPreview pendingWidget = null;

        if (mPendingWidgetPreviews.size() > 0) {
            pendingWidget = mPendingWidgetPreviews.get(0);
        }

        return (pendingWidget);
    }

    /**
     * Returns true when an add is already pending. Only the first call shows the dialog. Later
     * calls return true without a new dialog until OK is pressed, and OK on the timeout dialog
     * also clears the flag.
     */
    public boolean warnPendingAddWidget() {
        boolean isPending = false;

        // Warn if a widget add is already pending
        if (mWarnPendingAdd) {
            isPending = true;
        } else {
            if (mWidgetsActivity != null) {
                WidgetPreview pendingWidget = checkPendingAddWidget();
                if (pendingWidget != null) {
                    mWarnPendingAdd = true;
                    isPending = true;
                    showAlertDialog(service.getResources().getString(R.string.pending_add_widget_title), service.getResources().getString(R.string.pending_add_widget_description));
                }
            }
        }
        return (isPending);
    }

    /**
     * Both warning and timeout dialogs come from here, so OK on either one clears mWarnPendingAdd.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(service);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mWarnPendingAdd = false;
                dialog.dismiss();
            }
        });
        builder.setTitle(title);
        builder.setMessage(message);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
    }

    /**
     * Starts the host activity in its own task, with no animation and kept out of recents.
     */
    public void startWidgetsActivity() {
        Intent intent = new Intent(service, WidgetsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        service.startActivityAsNewTask(new UserIntent(intent, null), "widgets", null, false);
    }

    /**
     * Binds or unbinds the host activity. Widgets without a host view are redrawn before the
     * activity field changes. If the desktop was already measured, the panel is accessible and a
     * new activity is given, a not-ready event is sent. The toolbar then follows the list's
     * visibility, preview mode is turned off, and the panel refreshes.
     */
    public void setWidgetsActivity(WidgetsActivity widgetsActivity) {

        if (!profileHelper.isValidProfile(mCurrentProfile)) {
            setCurrentProfile(null);
        }

        List<Data> widgetList = getWidgets();

        if (widgetsActivity != null && widgetList.size() > 0) {
            for (int i = 0; i < widgetList.size(); i++) {
                Widget widget = (Widget) widgetList.get(i);
                if (widget.getHostView() == null) {
                    refreshItem(widget);
                }
            }
        }

        if (mCellWidth > 0 && widgetsActivity != null && isPanelAccessible()) {
            updateDesktopNotReady();
        }

        // Stored only after the redraw and the not-ready event above, so those steps still see the
        // previous activity.
        mWidgetsActivity = widgetsActivity;

        if (widgetsActivity != null) {
            // Matching the list's alpha keeps the toolbar in step with any fade already applied to
            // the panel.
            mToolbar.setAlpha(mWidgetsView.getAlpha());
        } else {
            mToolbar.setAlpha(0.0f);
        }

        mPreviewMode = false;

        refresh(false);
    }

    /**
     * Does nothing while no activity is bound.
     */
    public void unbindWidget(Widget widget) {
        if (mWidgetsActivity != null) {
            mWidgetsActivity.unbindWidget(widget);
        }
    }

    /**
     * Unbinds each widget through the activity, then redraws its row.
     */
    public void unbindWidgets() {
        if (mWidgetsActivity != null) {
            List<Data> widgetList = getWidgets();
            for (int i = 0; i < widgetList.size(); i++) {
                Widget widget = (Widget) widgetList.get(i);
                mWidgetsActivity.unbindWidget((Widget) widgetList.get(i));
                refreshItem(widget);
            }
        }
    }

    /**
     * Ends the activity and removes its task. The reference is kept until clearWidgetsActivity.
     */
    public void closeWidgetsActivity() {
        if (mWidgetsActivity != null) {
            mWidgetsActivity.finishAndRemoveTask();
        }
    }

    /**
     * Drops the reference only; the activity itself is not finished.
     */
    public void clearWidgetsActivity() {
        mWidgetsActivity = null;
    }

    public WidgetsActivity getWidgetsActivity() {
        return (mWidgetsActivity);
    }

    /**
     * Always clears edit, reorder and reload. It enters preview mode only once the desktop is
     * measured and an activity is bound; otherwise only those flags change.
     */
    public void openWidgetsPreview() {

        mEditWidget = null;
        mReorderMode = false;
        mShouldReload = false;

        if (WidgetsContent.mCellWidth > 0 && mWidgetsActivity != null) {
            mPreviewMode = true;
            enableProgress(true);
            updateDesktopReady();
        }
    }

    /**
     * Sends a zero-cell desktop event, then refreshes. The refresh path attaches the placed-widget
     * panel, and performAttach turns preview mode off.
     */
    public void closeWidgetsPreview() {
        mEditWidget = null;
        mShouldReload = false;
        updateDesktopNotReady();
        refresh(true);
    }

    /**
     * Turns off editing and scrolling for the drag. saveAndView turns them back on.
     */
    public void startReorderMode() {

        // Disable temporarily
        mWidgetsView.setListItemsEditable(false);
        mWidgetsView.setListItemsScrollable(false);

        mEditWidget = null;
        mReorderMode = true;
        mShouldReload = true;
        load(true);

    }

    /**
     * Ends edit and reorder mode, turns list editing and scrolling back on, saves while an
     * activity is bound, and checks overflow. Only with showPanel does it mark a reload, detach
     * and reload.
     */
    public void saveAndView(boolean showPanel) {

        List<Data> widgetList = getWidgets();

        mEditWidget = null;
        mReorderMode = false;

        mWidgetsView.setListItemsEditable(true);
        mWidgetsView.setListItemsScrollable(true);

        if (mWidgetsActivity != null) {
            mPreferences.saveWidgets(getPanelName(), widgetList);
        }

        checkForWidgetsOverflow(widgetList);

        if (showPanel) {
            mShouldReload = true;
            detach();
            load(true);
        }
    }

    /**
     * The first profile and the current activity are captured now, so the runnable uses them even
     * if the activity changes later.
     */
    public AddWidgetsRunnable getAddWidgetsRunnable(WidgetPreview pendingWidget) {
        return (new AddWidgetsRunnable(profileHelper.getProfiles().get(0), this, mWidgetsActivity, pendingWidget));
    }

    /**
     * The activity argument is passed but not stored. run() deletes using the widget's own
     * profile.
     */
    public DeleteWidgetRunnable getDeleteWidgetRunnable(Widget widget) {
        return (new DeleteWidgetRunnable(service, profileHelper.getProfiles().get(0), this, mWidgetsActivity, widget));
    }

    /**
     * reset() stops running loaders before reload queries again.
     */
    public void load(boolean scrollToTop) {
        if (isEnabled()) {
            reset();
            reload(scrollToTop);
        }
    }

    /**
     * The first reload, while the list has no adapter, optionally detaches the other tabs and
     * attaches this one, then sets the adapter and queries. Later reloads only query again. query
     * acts only on the first profile, so the loop loads that profile alone.
     */
    public void reload(boolean scrollToTop) {

        if (isEnabled()) {
            if (mWidgetsView.getAdapter() != mWidgetsAdapter) {
                if (scrollToTop) {
                    service.getMainView().getContentView().getTabView().detachTabs();
                    attach();
                }
                setupQueries(scrollToTop);
                // Reset to default tab, if current profile has been deleted.
                if (!profileHelper.isValidProfile(mCurrentProfile)) {
                    setCurrentProfile(null);
                }
                service.registerProfileListener(this);
            } else {
                for (Profile profile : profileHelper.getProfiles()) {
                    query(profile, scrollToTop);
                }
            }
            mShouldReload = false;
        }
    }

    /**
     * Setting the adapter here is what reload and refresh later use to tell that the panel is set
     * up.
     */
    public void setupQueries(boolean scrollToTop) {

        mWidgetsView.setAdapter(mWidgetsAdapter);
        for (Profile profile : profileHelper.getProfiles()) {
            query(profile, scrollToTop);
        }
    }

    /**
     * Immediate refresh of the first profile with no progress bar.
     */
    public void refresh(boolean scrollToTop) {
        refresh(scrollToTop, false, false, profileHelper.getProfiles().get(0));
    }

    /**
     * Passes a delay of 0, so this refresh runs at once.
     */
    public void refresh(boolean scrollToTop, boolean enableProgress) {
         refresh(scrollToTop, false, enableProgress, 0, profileHelper.getProfiles().get(0));
    }

    public void refresh(boolean scrollToTop, boolean scrollToBottom, boolean enableProgress, Profile profile) {
        refresh(scrollToTop, scrollToBottom, enableProgress, 0, profile);
    }

    /**
     * A length above 0 delays the refresh and counts a retry; the sixth delayed call in a row
     * queries instead. Example: with mRefreshRetries at 5, the increment gives 6, which is more
     * than 5, so it queries. Only a call with length 0 resets the counter, so delayed calls keep
     * querying until then.
     */
    public void refresh(boolean scrollToTop, boolean scrollToBottom, boolean enableProgress, int length, Profile profile) {
        if (isEnabled()) {
            // Reset to the default tab in case profile no longer exists.
            if (!profileHelper.isValidProfile(mCurrentProfile)) {
                setCurrentProfile(null);
            }

            // While neither view has its adapter yet, nothing is attached. In that case the panel
            // shown attaches and does a full load instead of an incremental refresh.
            if (mAllWidgetsPreviewView.getAdapter() != mAllWidgetsAdapter && mWidgetsView.getAdapter() != mWidgetsAdapter && !mPermissionsNeeded
                    && service.getMainView().getContentView().getTabView().getCurrentTab() != null
                    && service.getMainView().getContentView().getTabView().getCurrentTab().content == this) {
                service.getMainView().getContentView().getTabView().detachTabs();
                attach();
                load(true);
            } else {
                // ContentRefresher needs the outer instance, which "this" inside the Runnable
                // would not give.
                final WidgetsContent content = this;
                Runnable refreshStartRunnable = new Runnable() {
                    public void run() {

                        // Delayed reload if needed
                        if (shouldReload()) {
                            query(profileHelper.getProfiles().get(0), true);
                            mShouldReload = false;
                        } else {
                            enableProgress(enableProgress);
                            startRefresh(new ContentRefresher(content, service, profileHelper, mWidgetsAdapter, scrollToTop, scrollToBottom));
                        }
                    }
                };
                // Check if a delay is set or not
                if (length > 0) {
                    mRefreshRetries++;
                    if (mRefreshRetries > REFRESH_WIDGETS_MAX_RETRIES) {
                        // Too many retries, reload the widgets once
                        query(profileHelper.getProfiles().get(0), true);

                    } else {
                        Utilities.runDelayed(refreshStartRunnable, length);
                    }
                } else {
                    mRefreshRetries = 0;
                    refreshStartRunnable.run();
                }
            }
        }
    }

    public boolean shouldReload() {
        return (mShouldReload);
    }

    /**
     * Starts the widgets loader only for the first profile; any other profile is ignored.
     */
    public void query(final Profile queryProfile, boolean scrollToTop) {
        if (queryProfile == profileHelper.getProfiles().get(0)) {
            if (mWidgetsAdapter != null) {
                startLoader(queryProfile, mFactory.getWidgetsLoader(this, service, queryProfile, mWidgetsAdapter, scrollToTop));
            } else {
                Log.w(TAG, "Null data adapter during query().");
            }
        }
    }

    /**
     * Stores the main area size and derives cell sizes by dividing by the resource column and row
     * counts and truncating. Example: 360 by 640 with 4 columns and 5 rows gives cells of 90 by
     * 128, then converted to pixels. The fields are static, so every instance sees the new grid.
     */
    public synchronized void setDesktopReady(int mMainWidth, int mMainHeight) {

        mWidth = mMainWidth;
        mWidthPx = Utilities.dpToXPx(mMainWidth);
        mHeight = mMainHeight;
        mHeightPx = Utilities.dpToYPx(mMainHeight);

        mColumns = service.getResources().getInteger(R.integer.config_number_of_desktop_columns);
        mCellWidth = (int) (((float) mWidth) / mColumns);
        mCellWidthPx = Utilities.dpToXPx(mCellWidth);

        mRows = service.getResources().getInteger(R.integer.config_number_of_desktop_rows);
        mCellHeight = (int) (((float) mHeight) / mRows);
        mCellHeightPx = Utilities.dpToYPx(mCellHeight);
    }

    /**
     * Sends the real cell size so listeners treat the desktop as ready. Each of these three
     * variants does nothing until the cell width is above 0.
     */
    public synchronized void updateDesktopReady() {
        if (WidgetsContent.mCellWidth > 0) {
            DesktopUIReadyEvent.fire(service, profileHelper.getProfiles().get(0), mCurrentProfile, this, mWidth, mHeight, mCellWidth, mCellHeight);
        }
    }

    /**
     * Same event with zero cell sizes, the "not ready" form.
     */
    public synchronized void updateDesktopNotReady() {
        if (WidgetsContent.mCellWidth > 0) {
            DesktopUIReadyEvent.fire(service, profileHelper.getProfiles().get(0), mCurrentProfile, this, mWidth, mHeight, 0, 0);
        }
    }

    /**
     * Same event with the cell width negated, the form used when a widget needs restoring (see
     * bindWidget).
     */
    public synchronized void updateDesktopRestore() {
        if (WidgetsContent.mCellWidth > 0) {
            DesktopUIReadyEvent.fire(service, profileHelper.getProfiles().get(0), mCurrentProfile, this, mWidth, mHeight, -mCellWidth, mCellHeight);
        }
    }

    /**
     * The static getters return 0 until setDesktopReady has run.
     */
    public static int getDesktopCellWidth() {
        return (WidgetsContent.mCellWidth);
    }

    public static int getDesktopCellWidthPx() {
        return (WidgetsContent.mCellWidthPx);
    }

    public static int getDesktopCellHeight() {
        return (WidgetsContent.mCellHeight);
    }

    public static int getDesktopCellHeightPx() {
        return (WidgetsContent.mCellHeightPx);
    }


    public static int getDesktopColumns() {
        return (WidgetsContent.mColumns);
    }

    public static int getDesktopRows() {
        return (WidgetsContent.mRows);
    }

    /**
     * Stops loaders and clears the toolbar's profiles and actions. Each adapter resets its
     * profiles only when it reports that it needs to.
     */
    @Override
    public void reset() {
        stopLoaders();

        mProfileToolbarController.clearProfiles();
        mProfileToolbarController.clearRunnables();

        if (mAllWidgetsAdapter.shouldResetProfiles()) {
            mAllWidgetsAdapter.resetProfiles();
        }

        if (mWidgetsAdapter.shouldResetProfiles()) {
            mWidgetsAdapter.resetProfiles();
        }
    }

    /**
     * Clears the given profile's items from both adapters and sets the loading and first-time
     * flags, so the next loadWidgets seeds and loads from scratch.
     */
    public void clearData(Long profileNumber) {
        mWidgetsAdapter.clearRefreshItems(profileHelper.getProfileFromSerialNumber(profileNumber));
        mAllWidgetsAdapter.clearRefreshItems(profileHelper.getProfileFromSerialNumber(profileNumber));
        // Only the data agent refills the previews, so the shown ones are rebuilt from those kept.
        mAllWidgetsAdapter.updateRefreshItems();
        mLoading = true;
        mFirstTime = true;
    }

    /**
     * Leaves preview mode and adds the list and progress views only if they have no parent. The
     * toolbar is added without a check because updateFABButton has just inflated a new one that
     * has no parent.
     */
    @Override
    protected void performAttach() {

        mPreviewMode = false;

        if (mWidgetsView.getParent() == null) {
            contentView.addView(mWidgetsView);
        }

        // Reset translation set on detach.
        mWidgetsView.setTranslationX(0);

        updateFABButton();

        mProgressBarView.setVisibility(View.GONE);
        if (mProgressBarView.getParent() == null) {
            contentView.addView(mProgressBarView);
        }
        contentView.addView(mToolbar);
    }

    /**
     * Picks the toolbar action: "done", which ends reorder or edit; "back", which ends preview and
     * uses a mirrored icon in right-to-left layouts; or "add", which opens the preview grid. The
     * else-if condition is the exact opposite of the first test, so one of the three is always
     * chosen. The new toolbar is not added here; callers add it to contentView.
     */
    public void updateFABButton() {

        mProfileToolbarController.clearProfiles();
        mProfileToolbarController.clearRunnables();
        contentView.removeView(mToolbar);
        mToolbar = (ViewGroup) layoutInflater.inflate(R.layout.content_floating_toolbar, rootView, false);
        if (mReorderMode || mEditWidget != null) {
            mProfileToolbarController.initialize(mToolbar, layoutInflater, resources, service.getPackageManager(), mClickListener, null, new RunnableData(R.drawable.ic_done_white_24dp, R.color.widgets, null));
            mProfileToolbarController.addRunnable(new RunnableData(R.drawable.ic_done_white_24dp, R.color.widgets, new EndReorderEditWidgetsRunnable(this)));
        } else if (!mReorderMode && mEditWidget == null) {
            if (mPreviewMode) {
                int backIcon=R.drawable.ic_back_white_24dp;
                Configuration config = resources.getConfiguration();
                if(config.getLayoutDirection()==View.LAYOUT_DIRECTION_RTL)
                    backIcon=R.drawable.ic_back_rtl_white_24dp;
                mProfileToolbarController.initialize(mToolbar, layoutInflater, resources, service.getPackageManager(), mClickListener, null, new RunnableData(backIcon, R.color.widgets, null));
                mProfileToolbarController.addRunnable(new RunnableData(backIcon, R.color.widgets, new EndWidgetsPreviewRunnable(this)));
            } else {
                mProfileToolbarController.initialize(mToolbar, layoutInflater, resources, service.getPackageManager(), mClickListener, null, new RunnableData(R.drawable.ic_add_white_24dp, R.color.widgets, null));
                mProfileToolbarController.addRunnable(new RunnableData(R.drawable.ic_add_white_24dp, R.color.widgets, new WidgetsPreviewRunnable(this)));
            }
        }
        mProfileToolbarController.configureProfiles();
    }

    /**
     * Shows the preview grid with its adapter pointed at this content. scrollToTop acts on the
     * grid only when mPreviewMode is already set.
     */
    protected void performAllWidgetsAttach() {
        mAllWidgetsPreviewView.setAdapter(mAllWidgetsAdapter);
        mAllWidgetsAdapter.updateForContent(this);
        if (mAllWidgetsPreviewView.getParent() == null) {
            contentView.addView(mAllWidgetsPreviewView);
        }

        scrollToTop();
        updateFABButton();

        mProgressBarView.setVisibility(View.GONE);
        contentView.addView(mProgressBarView);

        contentView.addView(mToolbar);
    }

    /**
     * Gives the overlay and the wanted state to an EnableProgressBar and runs it.
     */
    protected void performEnableProgress(boolean enableProgress) {
        EnableProgressBar loader = new EnableProgressBar(this, mProgressBarView, enableProgress);
        loader.execute();
    }

    /**
     * The placed-widget list stays in contentView but is pushed off screen by twice the content
     * width, and performAttach moves it back. The preview grid and progress overlay are removed.
     */
    protected void performDetach() {
        contentView.removeView(mToolbar);
        mWidgetsView.setTranslationX(2 * service.getMainView().getContentWidth());
        contentView.removeView(mAllWidgetsPreviewView);
        contentView.removeView(mProgressBarView);
    }

    /**
     * Fades toolbar, list and grid together.
     */
    public void setAlpha(float alpha) {
        mToolbar.setAlpha(alpha);
        mWidgetsView.setAlpha(alpha);
        mAllWidgetsPreviewView.setAlpha(alpha);
    }

    /**
     * Scroll and fling requests go to whichever view mPreviewMode says is showing.
     */
    public void scrollBy(int dx, int dy) {
        if (!mPreviewMode) {
            mWidgetsView.safeScrollBy(dx, dy);
        } else {
            mAllWidgetsPreviewView.safeScrollBy(dx, dy);
        }
    }

    public void scrollToTop() {
        if (!mPreviewMode) {
            mWidgetsView.scrollToPosition(0);
        } else {
            mAllWidgetsPreviewView.scrollToPosition(0);
        }
    }

    /**
     * Scrolls the list by the same height estimate as checkForWidgetsOverflow. For example, 1024px
     * for the two-widget case, which is at least enough to reach the end.
     */
    public void scrollToBottom() {
        if (!mPreviewMode) {

            List<Data> widgetList = getWidgets();
            int screenHeight = service.getResources().getDisplayMetrics().heightPixels;
            float marginRatio = (service.getResources().getDimension(R.dimen.list_item_height_header) / WidgetsContent.getDesktopCellHeightPx());

            int widgetsViewHeight = (int) (WidgetsContent.getDesktopCellHeight() * marginRatio);

            // Estimate the scroll offset from the widget row spans
            for (int i = 0; i < widgetList.size(); i++) {
                Widget widget = (Widget) widgetList.get(i);
                widgetsViewHeight += (widget.getRowSpan() * WidgetsContent.getDesktopCellHeightPx());
            }
            mWidgetsView.safeScrollBy(0, widgetsViewHeight);
        } else {
            // Scroll to bottom by an arbitrarily large number of pixels.
            mAllWidgetsPreviewView.safeScrollBy(0, 100000);
        }
    }

    /**
     * The safe variants of the view calls are used for both views.
     */
    public void fling(int vX, int vY) {
        if (!mPreviewMode) {
            mWidgetsView.safeFling(vX, vY);
        } else {
            mAllWidgetsPreviewView.safeFling(vX, vY);
        }
    }

    /**
     * Redraws the item through whichever adapter mPreviewMode selects.
     */
    public void refreshItem(Data data) {
        if (!mPreviewMode) {
            mWidgetsAdapter.refreshItem(data);
        } else {
            mAllWidgetsAdapter.refreshItem(data);
        }
    }

    /**
     * Clicks are handled by mClickListener and the toolbar actions, not by this method.
     */
    public void onClick(View v) {
    }

    /**
     * Called by the adapter when a drag handle is pressed.
     */
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Inflates the views again so they pick up the new locale's resources, and marks a reload so
     * the next refresh queries. Detaching and attaching are done only if the panel was attached.
     */
    public void localeChanged() {

        boolean wasAttached = isAttached();
        if (wasAttached) {
            detach();
        }

        inflate();

        mShouldReload = true;

        if (wasAttached) {
            attach();
        }
    }

    /**
     * A stored value of -1 means no saved profile, so the first profile is used, or null when
     * there are none. Otherwise the profile is looked up by serial number. The result is written
     * back through setCurrentProfile.
     */
    private void loadPreferences() {
        long userProfile = mPreferences.getViewUserProfile();
        if (userProfile == -1) {
            if (profileHelper.getProfiles().size() > 0) {
                mCurrentProfile = profileHelper.getProfiles().get(0);
            } else {
                mCurrentProfile = null;
            }
        } else {
            mCurrentProfile = profileHelper.getProfileFromSerialNumber(userProfile);
        }

        setCurrentProfile(mCurrentProfile);
    }

    /**
     * Stores the selection and pushes it to both adapters, including the shared preview adapter.
     */
    private void setCurrentProfile(Profile newProfile) {
        mCurrentProfile = newProfile;
        mPreferences.setViewUserProfile(newProfile);
        mWidgetsAdapter.setCurrentProfile(mCurrentProfile);
        mAllWidgetsAdapter.setCurrentProfile(mCurrentProfile);
    }

    /**
     * Makes two passes. The first counts distinct provider packages; the second fills labels in
     * first-seen order, removing each package from the map so it appears once. Slot 0 is the
     * "Widgets" entry. Example: previews from packages A, B, A give ["Widgets", labelA, labelB]. A
     * package whose label cannot be found leaves a null slot at the end.
     */
    public String[] getWidgetAppNames() {
        List<Data> previewList = getPreviewWidgets();
        int count = 0;
        int i ;
        HashMap<String, String> packages = new HashMap<String, String>();

        for (i = 0; i < previewList.size(); i++) {

            WidgetPreview widgetPreview = (WidgetPreview) previewList.get(i);
            String packageName = widgetPreview.getAppWidgetProviderInfo().provider.getPackageName();

            if (packages.get(packageName) == null) {
                packages.put(packageName, packageName);
                count++;
            }
        }

        // One extra slot for the leading "Widgets" entry.
        String[] appNames = new String[count+1];
        count = 0;
        appNames[count] = "Widgets";
        count++;

        for (i = 0; i < previewList.size(); i++) {

            WidgetPreview widgetPreview = (WidgetPreview) previewList.get(i);
            String packageName = widgetPreview.getAppWidgetProviderInfo().provider.getPackageName();

            if (packages.get(packageName) != null && packages.get(packageName).equals(packageName)) {
                packages.remove(packageName);
                try {
                    appNames[count] = (String) service.getPackageManager().getApplicationLabel(service.getPackageManager().getApplicationInfo(packageName, 0));
                    count++;
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore
                }
            }
        }

        return (appNames);
    }

    /**
     * Same two-pass walk as getWidgetAppNames, in the same first-seen order, with an empty string
     * in slot 0 in place of the "Widgets" label.
     */
    public String[] getWidgetPackages() {
        List<Data> previewList = getPreviewWidgets();
        int count = 0;
        int i ;
        HashMap<String, String> packages = new HashMap<String, String>();

        for (i = 0; i < previewList.size(); i++) {

            WidgetPreview widgetPreview = (WidgetPreview) previewList.get(i);
            String packageName = widgetPreview.getAppWidgetProviderInfo().provider.getPackageName();

            if (packages.get(packageName) == null) {
                packages.put(packageName, packageName);
                count++;
            }
        }

        String[] packageNames = new String[count+1];
        count = 0;
        packageNames[count] = "";
        count++;

        for (i = 0; i < previewList.size(); i++) {

            WidgetPreview widgetPreview = (WidgetPreview) previewList.get(i);
            String packageName = widgetPreview.getAppWidgetProviderInfo().provider.getPackageName();

            if (packages.get(packageName) != null && packages.get(packageName).equals(packageName)) {
                packages.remove(packageName);
                packageNames[count] = packageName;
                count++;
            }
        }

        return (packageNames);
    }

    /**
     * Same walk again, building tab icons. Slot 0 is the widgets icon. The calendar package gets
     * the icon for the current day, and any other package gets its app icon through
     * Utilities.getIcon, with the widgets icon as the fallback.
     */
    public Drawable[] getWidgetIconDrawables() {
        List<Data> previewList = getPreviewWidgets();
        int count=0;
        int i;
        HashMap<String, String> packages = new HashMap<String, String>();
        Drawable iconDrawable;

        for (i = 0; i < previewList.size(); i++) {

            WidgetPreview widgetPreview = (WidgetPreview) previewList.get(i);
            String packageName = widgetPreview.getAppWidgetProviderInfo().provider.getPackageName();

            if (packages.get(packageName) == null) {
                packages.put(packageName, packageName);
                count++;
            }
        }

        Drawable[] widgetsIcons = new Drawable[count+1];
        count=0;
        // The null theme loads the drawable without theme attributes.
        iconDrawable=service.getResources().getDrawable(R.drawable.ic_edge_widgets_icon_48dp_selected,null);
        widgetsIcons[count] = Utilities.createTabIconBitmap(iconDrawable, service);
        count++;

        for (i = 0 ; i < previewList.size(); i++) {

            WidgetPreview widgetPreview = (WidgetPreview) previewList.get(i);
            String packageName = widgetPreview.getAppWidgetProviderInfo().provider.getPackageName();

            if (packages.get(packageName) != null && packages.get(packageName).equals(packageName)) {
                packages.remove(packageName);

                //CHECK FOR CALENDAR BECAUSE ICON RESOURCE CHANGES DYNAMICALLY
                if (packageName.equals("com.garrobex.calendar")) {
                    iconDrawable = service.getResources().getDrawable(CalendarContent.getCurrentDayIconResourceId());
                } else {
                    iconDrawable = Utilities.getIcon(service, packageName, R.drawable.ic_edge_widgets_icon_48dp_selected);
                }
                widgetsIcons[count] = Utilities.createTabIconBitmap(iconDrawable, service);
                count++;

            }
        }

        return (widgetsIcons);
    }

    /**
     * Toolbar "add" action: opens the preview grid.
     */
    private static class WidgetsPreviewRunnable implements Runnable {

        private final WidgetsContent mWidgetsContent;

        WidgetsPreviewRunnable(WidgetsContent widgetsContent) {
            this.mWidgetsContent = widgetsContent;
        }

        public void run() {
            mWidgetsContent.openWidgetsPreview();
        }
    }

    /**
     * Toolbar "back" action in preview mode: closes the grid.
     */
    private static class EndWidgetsPreviewRunnable implements Runnable {

        private final WidgetsContent mWidgetsContent;

        EndWidgetsPreviewRunnable(WidgetsContent widgetsContent) {
            this.mWidgetsContent = widgetsContent;
        }

        public void run() {
            mWidgetsContent.closeWidgetsPreview();
        }
    }

    /**
     * Toolbar "done" action: saves and leaves edit or reorder mode.
     */
    private static class EndReorderEditWidgetsRunnable implements Runnable {

        private final WidgetsContent mWidgetsContent;

        EndReorderEditWidgetsRunnable(WidgetsContent widgetsContent) {
            this.mWidgetsContent = widgetsContent;
        }

        public void run() {
            mWidgetsContent.saveAndView(true);
        }
    }

    /**
     * Holds the profile, content, activity and pending preview from when it was created, and hands
     * the add to that activity when run.
     */
    private static class AddWidgetsRunnable implements Runnable {

        private final WidgetsContent mWidgetsContent;
        private final Profile mProfile;
        private final WidgetsActivity mWidgetsActivity;
        WidgetPreview mPendingWidget;

        AddWidgetsRunnable(Profile profile, WidgetsContent widgetsContent, WidgetsActivity widgetsactivity, WidgetPreview widgetPreview) {
            this.mWidgetsContent = widgetsContent;
            this.mProfile = profile;
            this.mWidgetsActivity = widgetsactivity;
            this.mPendingWidget = widgetPreview;
        }

        public void run() {
            // Clear the close callback before adding the widget
            mWidgetsContent.service.getMainView().setCloseCallback(null);
            mWidgetsActivity.addWidget(mProfile, mWidgetsContent, mPendingWidget);

        }
    }


    /**
     * Vibrates and then opens the delete confirmation dialog for the widget.
     */
    private static class DeleteWidgetRunnable implements Runnable {

        private final WidgetsContent mWidgetsContent;
        private final Profile mProfile;
        Widget mWidget;
        private final EdgeService mService;

        DeleteWidgetRunnable(EdgeService service, Profile profile, WidgetsContent widgetsContent, WidgetsActivity widgetsactivity, Widget widget) {
            this.mWidgetsContent = widgetsContent;
            this.mProfile = profile;
            this.mWidget = widget;
            this.mService = service;
        }

        public void run() {
            Vibrator vibe = (Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE);
            vibe.vibrate(HAPTIC_FEEDBACK_DURATION);

            // Uses the widget's own profile, not mProfile.
            mWidgetsContent.deleteWidget(mWidget.getProfile(),mWidget);

        }
    }
}
