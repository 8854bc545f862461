/*
 * Builds a fixed set of content panels (settings first, then calendar, messages, tasks, contacts
 * and four widget panels), wraps each in a TabInfo with its own tab button, and shows them as a
 * vertical column of tabs at the screen edge. Settings sits alone in a top container, and the
 * accessible content tabs sit below it in a second container, ordered by panel position.
 * updateTabs drives the refresh path: it rebuilds the active list, saves preferences, refreshes
 * icons, re-adds buttons, then updates the edge side and the vertical positions. setCurrentTab
 * switches the selected tab, moves the one shared highlight view behind it, fires a telemetry
 * event and adjusts the main view's spacers. Dragging on a tab icon scrolls the current content,
 * and a long press while an open widgets tab is shown clears the widget being edited.
 */
package com.garrobex.productivityedge;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.PanelsPreferences;
import com.garrobex.productivityedge.content.calendar.CalendarContent;
import com.garrobex.productivityedge.content.contacts.ContactsContent;
import com.garrobex.productivityedge.content.intro.IntroContent;
import com.garrobex.productivityedge.content.message.MessageContent;
import com.garrobex.productivityedge.content.settings.SettingsContent;
import com.garrobex.productivityedge.content.task.TaskContent;
import com.garrobex.productivityedge.content.widgets.Widget;
import com.garrobex.productivityedge.content.widgets.WidgetsActivity;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.TabChangeEvent;
import com.garrobex.productivityedge.telemetry.events.WidgetChangeEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Displays and updates the Edge tabs;
 */
public class TabView extends FrameLayout {
    private static final long DELAY_UPDATE_TABS_AFTER_CHECK = 500;

    /**
     * Scale applied only to the settings tab icon, the first tab added in addContentTab.
     */
    private static final float TAB_SETTINGS_ICON_SCALE = 0.80f;
    /**
     * Scale applied in the constructor to the shared back view and again to its icon, so that icon
     * ends at 0.75 × 0.75 = 0.5625 of its size.
     */
    private static final float TAB_ICON_SCALE = 0.75f;

    /**
     * Fraction of mTabPadding used for the settings icon's start padding and for the settings
     * tab's shift in right-to-left layouts; with a padding of 16 px it gives 4 px.
     */
    private static final float SETTINGS_TAB_PADDING_ADJUSTMENT = 0.25f;

    /**
     * Width of the widest active tab, rebuilt by updateActiveTabs and 0 when no tab is active;
     * onMeasure uses it as the width spec and it sets the widget desktop width.
     */
    private int mTabWidth;
    /**
     * Pixel dimensions read once in the constructor and truncated to int; they drive tab padding,
     * spacing and all vertical placement math below.
     */
    private int mTabsMargin;
    private int mTabsTopMargin;
    private int mTabOffset;
    private int mTabPadding;
    private int mTabSpacing;
    /**
     * Extra vertical offset added to the back view's Y in getTabBackPosition for both settings and
     * content tabs.
     */
    private int mTabBackOffset;
    /**
     * Full size of one tab container; each tab's width is this minus the icon left offset.
     */
    private int mTabContainerSize;

    /**
     * Holds only the settings tab button, added once in addContentTab.
     */
    private LinearLayout mTopTabContainer;
    /**
     * Holds the buttons of the active content tabs in active order; updateTabs empties and refills
     * it.
     */
    private LinearLayout mTabContainer;

    /**
     * Every tab in creation order with settings at index 0, which is why most loops start at 1 and
     * the getTabPanel arrays have size() - 1 slots.
     */
    private List<TabInfo> mTabs;
    /**
     * Accessible non-settings tabs sorted by panel position; replaced by a new list on each
     * updateActiveTabs call.
     */
    private List<TabInfo> mActiveTabs;

    /**
     * Kept so isFullyVisible can read its leftMargin.
     */
    private FrameLayout.LayoutParams mLayoutParams;

    /**
     * Null until the first setCurrentTab call.
     */
    private TabInfo mCurrentTab;
    /**
     * The content tab that was current before the last switch; getNextDefaultTab returns it while
     * it stays accessible.
     */
    private TabInfo mLastContentTab = null;
    /**
     * Created only while the intro is not complete and set to null by finishIntro; it is never
     * added to mTabs, so it never counts as a content tab.
     */
    private TabInfo mIntroTab;
    public SettingsContent mSettingsContent = null;
    private TabInfo mSettingsTab;
    private CalendarContent mCalendarContent = null;
    private MessageContent mMessageContent = null;
    private TaskContent mTaskContent = null;
    private ContactsContent mContactsContent = null;
    private WidgetsContent mWidgetsContent = null;
    private WidgetsContent mWidgets1Content = null;
    private WidgetsContent mWidgets2Content = null;
    private WidgetsContent mWidgets3Content = null;
    /**
     * The four widget tabs, each taken as the tab just appended; isWidgetsTabActive compares
     * mCurrentTab against all of them.
     */
    private TabInfo mWidgetsTab;
    private TabInfo mWidgets1Tab;
    private TabInfo mWidgets2Tab;
    private TabInfo mWidgets3Tab;

    /**
     * Loads and saves each panel's stored settings by panel name; taken from the settings content.
     */
    private PanelsPreferences mPanelPreferences;

    /**
     * Y translation of the content tab container, computed by updateTabPositions and used as the
     * base for the back view position.
     */
    private int mTabsY;
    /**
     * mTabSpacing times the number of active tabs, rebuilt in updateActiveTabs and used to clamp
     * the tab column on screen.
     */
    private int mTabsHeight = 0;

    private EdgeService mService;

    /**
     * Fed every touch seen by onInterceptTouchEvent so that a long press over any child reaches
     * mGestureListener.
     */
    private GestureDetector mGestureDetector;

    private GestureDetector.OnGestureListener mGestureListener;
    private IntroContent mIntroContent = null;

    /**
     * Creates an instance of TabView;
     *
     * @param context Application Context;
     */
    TabView(EdgeService context, ViewGroup rootView) {
        super(context);

        // The service is the view's context and gives access to preferences, resources and the
        // main view for the life of this object.
        mService = context;

        mTabsMargin = (int) getResources().getDimension(R.dimen.edge_tabs_margin);
        mTabsTopMargin = (int) getResources().getDimension(R.dimen.edge_settings_tabs_margin);
        mTabOffset = (int) getResources().getDimension(R.dimen.edge_tabs_offset);
        mTabPadding = (int) getResources().getDimension(R.dimen.edge_tab_padding);
        mTabSpacing = (int) getResources().getDimension(R.dimen.edge_tabs_spacing);
        mTabBackOffset = (int) getResources().getDimension(R.dimen.edge_tabs_back_offset);
        mTabContainerSize = (int) getResources().getDimension(R.dimen.tab_container_size);

        mTabs = new ArrayList<>();
        mActiveTabs = new ArrayList<>();

        LayoutInflater layoutInflater = (LayoutInflater)mService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ContentResolver contentResolver = mService.getContentResolver();
        Resources resources = getResources();

        // Same instance kept in mLayoutParams; the view is as wide as its content and fills the
        // parent's height.
        mLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(mLayoutParams);

        // The intro panel exists only while preferences say it is unfinished; its TabInfo has no
        // button or icons because it is never placed in a container.
        if (!context.getPreferences().isIntroComplete()) {
            mIntroContent = new IntroContent(mService, contentResolver, layoutInflater, resources, rootView);
            mIntroContent.setPanelName(resources.getString(R.string.panel_name_intro));
            mIntroContent.setPanelLabel(resources.getString(R.string.panel_label_intro));
            mIntroContent.setPanelTitle(resources.getString(R.string.panel_label_intro));
            mIntroContent.setPanelAccessible(true);
            mIntroTab = new TabInfo(mIntroContent, null, null, null, R.string.intro_title);
        }

        // Shared by the three children added below; they are added as back view, top container,
        // tab container, so both containers draw above the highlight.
        FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // TabInfo.tabBackView is static, so one highlight view serves every tab and is moved to
        // the active tab's Y by animateActiveTab and updateTabPositions.
        TabInfo.tabBackView = new FrameLayout(context);
        inflate(context, R.layout.content_tab, TabInfo.tabBackView);

        ImageView tabIconView = (ImageView)TabInfo.tabBackView.findViewById(R.id.tabIcon);

        TabInfo.tabBackView.setScaleX(TAB_ICON_SCALE);
        TabInfo.tabBackView.setScaleY(TAB_ICON_SCALE);
        tabIconView.setScaleX(TAB_ICON_SCALE);
        tabIconView.setScaleY(TAB_ICON_SCALE);

        addView(TabInfo.tabBackView, containerLayoutParams);

        mTopTabContainer = new LinearLayout(context);
        mTopTabContainer.setOrientation(LinearLayout.VERTICAL);

        addView(mTopTabContainer, containerLayoutParams);

        mTabContainer = new LinearLayout(context);
        mTabContainer.setOrientation(LinearLayout.VERTICAL);

        addView(mTabContainer, containerLayoutParams);

        // Settings is built first because the panel preferences used by every other panel come
        // from it.
        mSettingsContent = new SettingsContent(mService.getPreferences(), mService, contentResolver, layoutInflater,
                resources, rootView, this);
        mSettingsContent.setPanelName(resources.getString(R.string.panel_name_settings));
        mSettingsContent.setPanelLabel(resources.getString(R.string.panel_label_settings));
        mSettingsContent.setPanelTitle(resources.getString(R.string.panel_label_settings));
        mSettingsContent.setPanelAccessible(true);
        // An empty icon package makes getTabIcon load the icon by resource id from the app's own
        // resources.
        mSettingsContent.setPanelIconPackage("");
        mSettingsContent.setPanelIconResourceId(R.drawable.ic_settings_white_48dp);
        mSettingsContent.setPanelSelectedIconPackage("");
        mSettingsContent.setPanelSelectedIconResourceId(R.drawable.ic_settings_selected_48dp);
        mPanelPreferences = mSettingsContent.getPanelPreferences();

        // Task and calendar contents refer to each other: the calendar gets the task content at
        // construction and the task content gets the calendar through a setter afterwards.
        mTaskContent = new TaskContent(mService, contentResolver, layoutInflater, resources, rootView);
        mCalendarContent = new CalendarContent(mService, contentResolver, layoutInflater, resources, rootView, mTaskContent);
        mTaskContent.setCalendarContent(mCalendarContent);
        mMessageContent = new MessageContent(mService, contentResolver, layoutInflater, resources, rootView);
        mContactsContent = new ContactsContent(mService, contentResolver, layoutInflater, resources, rootView);
        mWidgetsContent = new WidgetsContent(mService, contentResolver, layoutInflater, resources, rootView);
        mWidgets1Content = new WidgetsContent(mService, contentResolver, layoutInflater, resources, rootView);
        mWidgets2Content = new WidgetsContent(mService, contentResolver, layoutInflater, resources, rootView);
        mWidgets3Content = new WidgetsContent(mService, contentResolver, layoutInflater, resources, rootView);

        // Added while mTabs is empty, so addContentTab gives it the settings scale and padding and
        // puts it in the top container; that is also why mTabs.get(0) is the settings tab.
        addContentTab(mSettingsContent, R.string.settings_title,
                mSettingsContent.getPanelIconPackage(), mSettingsContent.getPanelIconResourceId(), mSettingsContent.getPanelIconResourceId(),
                mSettingsContent.getPanelSelectedIconPackage(), mSettingsContent.getPanelSelectedIconResourceId(), mSettingsContent.getPanelSelectedIconResourceId());
        mSettingsTab = mTabs.get(0);
        mService.setSettingsTab(mSettingsTab);

        // Each panel's stored settings are loaded before its tab is added, so the icon getters
        // passed to addContentTab already return the saved values.
        mPanelPreferences.loadPanel(mCalendarContent, resources.getString(R.string.panel_name_calendar));
        addContentTab(mCalendarContent, R.string.panel_name_calendar,
                mCalendarContent.getPanelIconPackage(), mCalendarContent.getPanelIconResourceId(), R.drawable.ic_launcher_calendar,
                mCalendarContent.getPanelSelectedIconPackage(), mCalendarContent.getPanelSelectedIconResourceId(), R.drawable.ic_launcher_calendar);

        mPanelPreferences.loadPanel(mMessageContent, resources.getString(R.string.panel_name_messages));
        addContentTab(mMessageContent, R.string.panel_name_messages,
                mMessageContent.getPanelIconPackage(), mMessageContent.getPanelIconResourceId(), R.drawable.ic_launcher_hub,
                mMessageContent.getPanelSelectedIconPackage(), mMessageContent.getPanelSelectedIconResourceId(), R.drawable.ic_launcher_hub);

        mPanelPreferences.loadPanel(mTaskContent, resources.getString(R.string.panel_name_tasks));
        addContentTab(mTaskContent, R.string.panel_name_tasks,
                mTaskContent.getPanelIconPackage(), mTaskContent.getPanelIconResourceId(), R.drawable.ic_launcher_tasks,
                mTaskContent.getPanelSelectedIconPackage(), mTaskContent.getPanelSelectedIconResourceId(), R.drawable.ic_launcher_tasks);

        mPanelPreferences.loadPanel(mContactsContent, resources.getString(R.string.panel_name_contacts));
        addContentTab(mContactsContent, R.string.panel_name_contacts,
                mContactsContent.getPanelIconPackage(), mContactsContent.getPanelIconResourceId(), R.drawable.ic_contacts_white_48dp,
                mContactsContent.getPanelSelectedIconPackage(), mContactsContent.getPanelSelectedIconResourceId(), R.drawable.ic_launcher_contacts);

        mPanelPreferences.loadPanel(mWidgetsContent, resources.getString(R.string.panel_name_widgets));
        addContentTab(mWidgetsContent, R.string.panel_name_widgets,
                mWidgetsContent.getPanelIconPackage(), mWidgetsContent.getPanelIconResourceId(), R.drawable.ic_edge_widgets_icon_48dp,
                mWidgetsContent.getPanelSelectedIconPackage(), mWidgetsContent.getPanelSelectedIconResourceId(), R.drawable.ic_edge_widgets_icon_48dp_selected);
        // size() - 1 picks the tab addContentTab has just appended.
        mWidgetsTab = mTabs.get(mTabs.size() - 1);

        // The extra widget panels are stored under the widgets name plus a digit, keeping their
        // saved settings apart from the first widgets panel.
        mPanelPreferences.loadPanel(mWidgets1Content, resources.getString(R.string.panel_name_widgets) + "1");
        addContentTab(mWidgets1Content, R.string.panel_name_widgets,
                mWidgets1Content.getPanelIconPackage(), mWidgets1Content.getPanelIconResourceId(), R.drawable.ic_edge_widgets_icon_48dp,
                mWidgets1Content.getPanelSelectedIconPackage(), mWidgets1Content.getPanelSelectedIconResourceId(), R.drawable.ic_edge_widgets_icon_48dp_selected);
        mWidgets1Tab = mTabs.get(mTabs.size() - 1);

        mPanelPreferences.loadPanel(mWidgets2Content, resources.getString(R.string.panel_name_widgets) + "2");
        addContentTab(mWidgets2Content, R.string.panel_name_widgets,
                mWidgets2Content.getPanelIconPackage(), mWidgets2Content.getPanelIconResourceId(), R.drawable.ic_edge_widgets_icon_48dp,
                mWidgets2Content.getPanelSelectedIconPackage(), mWidgets2Content.getPanelSelectedIconResourceId(), R.drawable.ic_edge_widgets_icon_48dp_selected);
        mWidgets2Tab = mTabs.get(mTabs.size() - 1);

        mPanelPreferences.loadPanel(mWidgets3Content, resources.getString(R.string.panel_name_widgets) + "3");
        addContentTab(mWidgets3Content, R.string.panel_name_widgets,
                mWidgets3Content.getPanelIconPackage(), mWidgets3Content.getPanelIconResourceId(), R.drawable.ic_edge_widgets_icon_48dp,
                mWidgets3Content.getPanelSelectedIconPackage(), mWidgets3Content.getPanelSelectedIconResourceId(), R.drawable.ic_edge_widgets_icon_48dp_selected);
        mWidgets3Tab = mTabs.get(mTabs.size() - 1);

        // Builds the active list first because checkVisibleTabs compares its size with the count
        // that fits on screen before showing the tabs.
        updateActiveTabs();
        checkVisibleTabs();

        // Intro and settings are loaded here; content tabs are loaded through reload in
        // updateActiveTabs when they first become active.
        if (mIntroTab != null) {
            mIntroTab.content.load(false);
        }
        mSettingsTab.content.load(false);

        mSettingsContent.updateContentSettings();

        ((WidgetsContent)mWidgetsTab.content).setDesktopReady(
                Utilities.xpxToDp(getResources().getDisplayMetrics().widthPixels - (int) (mTabWidth * 1.5)),
                Utilities.ypxToDp(getResources().getDisplayMetrics().heightPixels));
        ((WidgetsContent)mWidgetsTab.content).updateDesktopNotReady();
        // A long press on an open widgets tab clears the widget being edited
        mGestureListener = new GestureDetector.SimpleOnGestureListener() {
            // Acts only when one of the four widget tabs is current and the main view's drawer is
            // open.
            public void onLongPress(MotionEvent e) {
                if (isWidgetsTabActive()) {
                    if (mService.getMainView().isDrawerOpen()) {
                        ((WidgetsContent)mCurrentTab.content).setEditWidget(null);
                    }
                }
            }
        };

        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
    }

    /**
     * Returns a tab icon bitmap: with a null or empty package the icon id is loaded from the app's
     * resources and never desaturated; otherwise the calendar package string checked below gets
     * the current-day calendar icon, any other package goes through Utilities.getIcon with
     * iconDefault, and saturation turns that icon gray.
     */
    public Drawable getTabIcon(String iconPackage, int icon, int iconDefault, boolean saturation) {
        Drawable drawable = null;
        ColorMatrix tabIconMatrix = new ColorMatrix();
        // A saturation of 0 turns the matrix into a grayscale filter.
        tabIconMatrix.setSaturation(0);
        ColorMatrixColorFilter tabFilter = new ColorMatrixColorFilter(tabIconMatrix);

        if (iconPackage == null || iconPackage.length() == 0) {
            drawable = mService.getResources().getDrawable(icon, null);
        }
        else if (iconPackage.length() > 0) {
            if (iconPackage.equals("com.garrobex.calendar")) {
                drawable = mService.getResources().getDrawable(CalendarContent.getCurrentDayIconResourceId());
            } else {
                drawable = Utilities.getIcon(mService, iconPackage, iconDefault);
            }
            if (saturation) {
                // mutate keeps the color filter from changing other drawables that share the same
                // constant state.
                drawable.mutate();
                drawable.setColorFilter(tabFilter);
            }
        }

        return Utilities.createTabIconBitmap(drawable, mService);
    }

    /**
     * The unselected icon is built grayscale (saturation true) and the selected icon keeps its
     * colors.
     */
    private void addContentTab(BaseContent content, int description, String iconPackage, int icon, int iconDefault, String selectedIconPackage, int selectedIcon, int selectedIconDefault) {
        Drawable drawable = getTabIcon(iconPackage, icon, iconDefault, true);
        Drawable selectedDrawable = getTabIcon(selectedIconPackage, selectedIcon, selectedIconDefault, false);
        addContentTab(content, drawable, selectedDrawable, description);
    }

    /**
     * Adds a tab to the the tabs panel;
     *
     * @param content Content that will be displayed for the specified tab;
     */
    private void addContentTab(BaseContent content, final Drawable drawable, final Drawable selectedDrawable, int description) {
        // Creates the tab button, its TabInfo and its touch handling; only the settings button is
        // placed in a container here.
        Context context = mService;

        final FrameLayout buttonRoot = new FrameLayout(context);

        inflate(context, R.layout.content_tab, buttonRoot);

        final Resources resources = getResources();

        final TabInfo tabInfo = new TabInfo(content, buttonRoot, drawable, selectedDrawable, description);

        tabInfo.tabIconView.setImageDrawable(drawable);
        // The description comes from a string resource id stored on the TabInfo so localeChanged
        // can re-read it.
        tabInfo.tabIconView.setContentDescription(resources.getString(description));

        int tabIconLeftOffset = (int) getResources().getDimension(R.dimen.edge_tab_icon_left_offset);
        int tabIconTopOffset = (int) getResources().getDimension(R.dimen.edge_tab_icon_top_offset);

        // An empty mTabs means this is the settings tab; with mTabPadding 16 its start padding is
        // 4 + left offset + tab offset.
        if (mTabs.size() == 0) {
            tabInfo.tabIconView.setScaleX(TAB_SETTINGS_ICON_SCALE);
            tabInfo.tabIconView.setScaleY(TAB_SETTINGS_ICON_SCALE);
            tabInfo.tabIconView.setPaddingRelative((int) ((float) mTabPadding * SETTINGS_TAB_PADDING_ADJUSTMENT) + tabIconLeftOffset + mTabOffset,
                                                     mTabPadding + tabIconTopOffset, mTabOffset, mTabPadding);
        } else {
            // Content tabs use half the padding at the start plus the icon left offset for the end
            // and bottom.
            tabInfo.tabIconView.setPaddingRelative((mTabPadding / 2) + tabIconLeftOffset + mTabOffset,
                    mTabPadding + tabIconTopOffset, tabIconLeftOffset, tabIconLeftOffset);
        }

        tabInfo.tabRootView.setBackgroundResource(R.drawable.edge_tab_empty);

        // Clicking the tab that is already current does nothing; otherwise the tab is selected and
        // its content refreshed with true.
        tabInfo.tabIconView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignore click if this tab is active;
                if (tabInfo != mCurrentTab) {
                    setCurrentTab(tabInfo);
                    mCurrentTab.content.refresh(true);
                }
            }

        });

        // Touches on a tab icon scroll the current content vertically; the listener returns false
        // so the view still gets the events and its click listener still runs.
        tabInfo.tabIconView.setOnTouchListener(new OnTouchListener() {

            private int mLastX;
            private int mLastY;
            private int mStartX;
            private int mStartY;
            private long mStartMillis;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retValue = false;
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are stored so positions stay comparable while the
                        // gesture moves over other views.
                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();
                        mLastX = (int) event.getRawX();
                        mLastY = (int) event.getRawY();
                        mStartMillis = new Date().getTime();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        int endX = (int) event.getRawX();
                        int endY = (int) event.getRawY();
                        int deltaX = endX - mStartX;
                        int deltaY = endY - mStartY;
                        int distance = ((endX - mStartX) * (endX - mStartX)) + ((endY - mStartY) * (endY - mStartY));

                        break;
                    case MotionEvent.ACTION_MOVE:
                        endX = (int) event.getRawX();
                        endY = (int) event.getRawY();
                        deltaX = endX - mStartX;
                        deltaY = endY - mStartY;
                        distance = ((endX - mStartX) * (endX - mStartX)) + ((endY - mStartY) * (endY - mStartY));

                        // The delta is taken from the last event, not the start, so each move
                        // scrolls only its increment; from Y 500 to 520 this calls
                        // scrollContentBy(0, -20).
                        deltaY = endY - mLastY;
                        mService.getMainView().getContentView().scrollContentBy(0, -deltaY);

                        // Updated after scrolling so the next move event measures from here.
                        mLastX = endX;
                        mLastY = endY;
                        break;
                }
                return retValue;
            }
        });

        // Content tab buttons are not added here; updateTabs adds them to mTabContainer in active
        // order.
        if (mTabs.size() == 0) {
            mTopTabContainer.addView(buttonRoot);
        }
        mTabs.add(tabInfo);

        buttonRoot.requestLayout();
    }

    /**
     * Walks panel positions 0 to mTabs.size() - 1 and, for each, takes the first non-settings tab
     * in mTabs holding that position, adding it only if accessible. A second tab with the same
     * position, or a position outside that range, is never picked. Tabs not in the previous active
     * list are reloaded.
     */
    public synchronized void updateActiveTabs() {
        int tabIconLeftOffset = (int) getResources().getDimension(R.dimen.edge_tab_icon_left_offset);
        // The old list is kept to spot newly activated tabs, then cleared at the end once
        // mActiveTabs points to the new list.
        List<TabInfo> removePanels = mActiveTabs;
        mActiveTabs = new ArrayList<TabInfo>();

        mTabWidth = 0;
        mTabsHeight = 0;
        // With calendar at 0, tasks at 1 and messages at 2, all accessible, the result is
        // calendar, tasks, messages and mTabsHeight becomes 3 × mTabSpacing.
        for (int count = 0; count < mTabs.size(); count++) {
            for (TabInfo tab : mTabs) {
                if (tab.content.getPanelPosition() == count && tab != mSettingsTab) {
                    if (tab.content.isPanelAccessible() && tab != mSettingsTab) {
                        mActiveTabs.add(tab);
                        // Every tab gets the same width, so mTabWidth is that width when any tab
                        // is active and stays 0 otherwise.
                        int tabWidth = mTabContainerSize - tabIconLeftOffset;
                        if (tabWidth > mTabWidth) {
                            mTabWidth = tabWidth;
                        }
                        mTabsHeight += mTabSpacing;
                        if (!removePanels.contains(tab)) {
                            tab.content.reload(false);
                        }
                    }
                    // The break ends the search for this position even when the matching tab is
                    // not accessible.
                    break;
                }
            }
        }
        removePanels.clear();
    }

    /**
     * Update the tabs view with the currently activated content
     */
    public synchronized void updateTabs() {
        updateActiveTabs();

        // All buttons are removed and re-added so tabs that left the active list disappear and the
        // rest follow the new order.
        mTabContainer.removeAllViews();

        // Starting at 1 skips settings; every content panel is saved, accessible or not.
        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            mPanelPreferences.savePanel(tab.content);
            if (tab.content.isPanelAccessible()) {
                updateTabIcon(tab.content);
            }
        }

        for (int count = 0; count < mActiveTabs.size(); count++) {
            mTabContainer.addView(mActiveTabs.get(count).tabRootView);
        }

        // The null check lets this run from the constructor path, before the main view exists.
        if (mService.getMainView() != null) {
            mService.getMainView().getContentView().updateTabWidth();
        }
        // Side and gravity are set before vertical positions are computed.
        updateTabAffinity();
        updateTabPositions();

        ((WidgetsContent) mWidgetsTab.content).setDesktopReady(
                Utilities.xpxToDp(getResources().getDisplayMetrics().widthPixels - (int) (mTabWidth * 1.5)),
                Utilities.ypxToDp(getResources().getDisplayMetrics().heightPixels));

        // A current tab that is no longer accessible is replaced by the default tab with a forced
        // refresh; otherwise the same tab is selected again, which redraws the icons, and
        // refreshed with false.
        if (mCurrentTab != null) {
            if (!mCurrentTab.content.isPanelAccessible()) {
                setCurrentTab(getNextDefaultTab());
                mCurrentTab.content.refresh(true);
            } else {
                setCurrentTab(mCurrentTab);
                mCurrentTab.content.refresh(false);
            }
        }
    }

    /**
     * Only widgets and calendar contents get their icons rebuilt here; the search starts at 1, so
     * settings is never matched, and nothing happens if the content is not found or not
     * accessible.
     */
    public synchronized void updateTabIcon(BaseContent content) {
        TabInfo updateTab = null;
        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            if (tab.content == content) {
                updateTab = tab;
                break;
            }
        }
        if (updateTab != null) {
            ColorMatrix tabIconMatrix = new ColorMatrix();
            tabIconMatrix.setSaturation(0);
            ColorMatrixColorFilter tabFilter = new ColorMatrixColorFilter(tabIconMatrix);
            if (content.isPanelAccessible()) {
                if (content instanceof WidgetsContent || content instanceof CalendarContent) {
                    // With no icon package both icons come from the app's resources unfiltered;
                    // with a package only the unselected icon is grayed.
                    if (content.getPanelIconPackage().length() == 0) {
                        updateTab.selectedIcon = mService.getResources().getDrawable(content.getPanelSelectedIconResourceId(), null);
                        updateTab.icon = mService.getResources().getDrawable(content.getPanelIconResourceId(), null);
                    } else if (content.getPanelIconPackage().length() > 0) {
                        if (content.getPanelIconPackage().equals("com.garrobex.calendar")) {
                            updateTab.selectedIcon = mService.getResources().getDrawable(CalendarContent.getCurrentDayIconResourceId());
                            updateTab.icon =  mService.getResources().getDrawable(CalendarContent.getCurrentDayIconResourceId());
                        } else {
                            updateTab.selectedIcon = Utilities.getIcon(mService, content.getPanelIconPackage(), content.getPanelSelectedIconResourceId());
                            updateTab.icon = Utilities.getIcon(mService, content.getPanelIconPackage(), content.getPanelIconResourceId());
                        }
                        updateTab.icon.mutate();
                        updateTab.icon.setColorFilter(tabFilter);
                    }
                    // The unselected icon is shown; animateActiveTab sets the selected one when
                    // this tab is selected.
                    updateTab.tabIconView.setImageDrawable(updateTab.icon);
                }
            }
        }
    }

    /**
     * Widget tabs whose custom icon came from the given package fall back to the default widget
     * icons; updateTabs then saves that choice and redraws. An empty packageName never matches
     * because of the length check.
     */
    public void deleteIconsByPackage(String packageName) {
        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            if (tab.content instanceof WidgetsContent) {
                if (tab.content.getPanelIconPackage().length() > 0 && tab.content.getPanelIconPackage().equals(packageName)) {
                    tab.content.setPanelSelectedIconPackage("");
                    tab.content.setPanelSelectedIconResourceId(R.drawable.ic_edge_widgets_icon_48dp_selected);
                    tab.content.setPanelIconPackage("");
                    tab.content.setPanelIconResourceId(R.drawable.ic_edge_widgets_icon_48dp);
                }
            }
        }
        updateTabs();
    }

    /**
     * Like the other getTabPanel methods, returns one entry per content tab in mTabs order, not
     * panel position: entry i is mTabs index i + 1, skipping settings.
     */
    public synchronized String[] getTabPanelNames() {
        String[] panelNames = new String[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelNames[count - 1] = tab.content.getPanelName();
        }
        return panelNames;
    }

    /**
     * Labels in the same mTabs order as getTabPanelNames.
     */
    public synchronized String[] getTabPanelLabels() {
        String[] panelLabels = new String[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelLabels[count - 1] = tab.content.getPanelLabel();
        }
        return panelLabels;
    }

    /**
     * An empty title is replaced by a placeholder string followed by the label in parentheses, so
     * a titleless panel labelled "Widgets" reads as the placeholder plus " (Widgets)".
     */
    public synchronized String[] getTabPanelDisplayLabels() {
        String[] panelLabels = new String[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelLabels[count - 1] = tab.content.getPanelTitle();
            if (panelLabels[count - 1].length() == 0) {
                panelLabels[count - 1] = mService.getResources().getString(R.string.settings_widgets_settings_title_empty);
                panelLabels[count - 1] += " (" + tab.content.getPanelLabel() + ")";
            }
        }
        return panelLabels;
    }

    /**
     * Titles exactly as stored, including empty ones, in mTabs order.
     */
    public synchronized String[] getTabPanelTitles() {
        String[] panelTitles = new String[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelTitles[count - 1] = tab.content.getPanelTitle();
        }
        return panelTitles;
    }

    /**
     * Panel positions in mTabs order; they may include duplicates or values outside the range
     * updateActiveTabs uses.
     */
    public synchronized int[] getTabPanelPositions() {
        int[] panelPositions = new int[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelPositions[count - 1] = tab.content.getPanelPosition();
        }
        return panelPositions;
    }

    /**
     * Accessibility flags in mTabs order, for active and hidden tabs alike.
     */
    public synchronized boolean[] getTabPanelAccessible() {
        boolean[] panelAccessible = new boolean[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelAccessible[count - 1] = tab.content.isPanelAccessible();
        }
        return panelAccessible;
    }

    /**
     * Icon packages in mTabs order; an empty string means an app resource icon.
     */
    public synchronized String[] getTabPanelIconPackages() {
        String[] panelIconPackages = new String[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelIconPackages[count - 1] = tab.content.getPanelIconPackage();
        }
        return panelIconPackages;
    }

    /**
     * Unselected icon resource ids in mTabs order.
     */
    public synchronized int[] getTabPanelIconResourceIds() {
        int[] panelIcons = new int[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelIcons[count - 1] = tab.content.getPanelIconResourceId();
        }
        return panelIcons;
    }

    /**
     * Selected icon packages in mTabs order.
     */
    public synchronized String[] getTabPanelSelectedIconPackages() {
        String[] panelSelectedIconPackages = new String[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelSelectedIconPackages[count - 1] = tab.content.getPanelSelectedIconPackage();
        }
        return panelSelectedIconPackages;
    }

    /**
     * Selected icon resource ids in mTabs order.
     */
    public synchronized int[] getTabPanelSelectedIconResourceIds() {
        int[] panelSelectedIcons = new int[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelSelectedIcons[count - 1] = tab.content.getPanelSelectedIconResourceId();
        }
        return panelSelectedIcons;
    }

    /**
     * Content objects themselves in mTabs order, without settings.
     */
    public synchronized BaseContent[] getTabPanelContent() {
        BaseContent[] panelsContent = new BaseContent[mTabs.size() - 1];

        for (int count = 1; count < mTabs.size(); count++) {
            TabInfo tab = mTabs.get(count);
            panelsContent[count - 1] = tab.content;
        }
        return panelsContent;
    }

    /**
     * Only active tabs are loaded; settings and hidden tabs are skipped.
     */
    public void loadAllTabs() {
        for (TabInfo tabInfo : mActiveTabs) {
            tabInfo.content.load(false);
        }
    }

    /**
     * Reload counterpart of loadAllTabs, again limited to active tabs.
     */
    public void reloadAllTabs() {
        for (TabInfo tabInfo : mActiveTabs) {
            tabInfo.content.reload(false);
        }
    }

    /**
     * When more tabs are active than fit, shows a dialog and waits; its button turns off every
     * active tab beyond the limit (the highest positions) and then calls updateTabs. Otherwise
     * updateTabs runs at once.
     */
    public void checkVisibleTabs() {
        final int maxTabCount = getMaxTabCount();
        if (mActiveTabs.size() > maxTabCount) {
            AlertDialog.Builder maxErrorBuilder = new AlertDialog.Builder(mService);
            maxErrorBuilder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (int count = 0; count < mActiveTabs.size(); count++) {
                        TabInfo tab = mActiveTabs.get(count);
                        if (count >= maxTabCount) {
                            tab.content.setPanelAccessible(false);
                        }
                    }
                    updateTabs();
                }
            });
            maxErrorBuilder.setTitle(getResources().getString(R.string.app_name));
            maxErrorBuilder.setMessage(getResources().getString(R.string.settings_tabs_configchange_error));
            AlertDialog maxErrorDialog = maxErrorBuilder.create();
            // The dialog is built on the service context, so its window gets a system alert type
            // to appear without an activity.
            maxErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            maxErrorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // With cancel and outside touches disabled, the button is the only way out, so the
            // extra tabs are always turned off when the dialog closes.
            maxErrorDialog.setCancelable(false);
            maxErrorDialog.setCanceledOnTouchOutside(false);
            maxErrorDialog.show();
        } else {
            updateTabs();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // mTabWidth is passed as a raw measure spec; its mode bits are zero, so it reads as
        // UNSPECIFIED with a size of mTabWidth.
        super.onMeasure(mTabWidth, heightMeasureSpec);
    }

    /**
     * Get the width of all the tabs.
     *
     * @return Tab width
     */
    public int getTabWidth() {
        return mTabWidth;
    }

    /**
     * Get the current active tab;
     *
     * @return Currently active tab;
     */
    public TabInfo getCurrentTab() {
        return mCurrentTab;
    }

    /**
     * Setup the callback for the widget activity for each tab
     *
     * @param widgetsActivity Reference to the widget activity
     */
    public void registerWidgetsActivity(WidgetsActivity widgetsActivity) {
        // Every widgets panel gets the same activity reference.
        for (TabInfo checkTab : mTabs) {
            if (checkTab.content instanceof WidgetsContent) {
                ((WidgetsContent) checkTab.content).setWidgetsActivity(widgetsActivity);
            }
        }
    }

    /**
     * Closes widget activity
     */
    public void closeWidgetsActivity() {
        // Only the first widgets content found in mTabs, the first widgets panel, is asked to
        // close because of the break.
        for (TabInfo checkTab : mTabs) {
            if (checkTab.content instanceof WidgetsContent) {
                ((WidgetsContent) checkTab.content).closeWidgetsActivity();
                break;
            }
        }
    }

    /**
     * Sets the current active tab, displays the appropriate tab content view
     * and removes the previous tab content.
     *
     * @param tab Tab to activate;
     */
    public void setCurrentTab(TabInfo tab) {
        // Every tab is drawn unselected first so only the new tab ends up with its selected icon.
        for (TabInfo resetTab : mTabs) {
            animateActiveTab(resetTab, false);
        }

        // Selecting the tab that is already current only redraws it, through the else branch.
        if (mCurrentTab != tab) {
            if (tab == mIntroTab) {
                mService.getMainView().getContentView().setTabsVisible(false);
            } else {
                mService.getMainView().getContentView().setTabsVisible(true);
            }
            // The previous tab is remembered only if it was a content tab, so settings and the
            // intro are never returned by getNextDefaultTab.
            if (isContentActive()) {
                mLastContentTab = mCurrentTab;
            }
            // Runs before mCurrentTab is replaced, since it saves the widgets panel being left
            // while its drawer is open.
            if (isWidgetsTabActive() && mService.getMainView().isDrawerOpen()) {
                WidgetsContent lastWidgetsContent = (WidgetsContent) mCurrentTab.content;
                lastWidgetsContent.saveAndView(false);
            }
            TabInfo oldTab = mCurrentTab;
            mCurrentTab = tab;
            if (mCurrentTab != null) {
                animateActiveTab(mCurrentTab, true);
            }
            if (oldTab != mCurrentTab) {
                // The telemetry event carries the old and new panel labels, with null where a tab
                // is missing.
                TabChangeEvent.fire(mService, "change", oldTab == null ? null : oldTab.content.getPanelLabel(), mCurrentTab != null ? mCurrentTab.content.getPanelLabel() : null);
            }
            // Settings hides both spacers and refreshes the settings content; the intro tab takes
            // neither branch and only hides the tabs.
            if (isSettingsTabActive()) {
                mService.getMainView().updateTabVisuals(mService.getMainView().getTabAffinity(), true);
                mService.getMainView().getContentView().hideStatusSpacer(true);
                mService.getMainView().getContentView().hideHandleSpacer(true);
                mSettingsContent.updateContentSettings();
            } else if (!isIntroTabActive()) {
                mService.getMainView().updateTabVisuals(mService.getMainView().getTabAffinity(), false);
                mService.getMainView().getContentView().hideHandleSpacer(false);
                // From API N on, an open widgets tab hides the status spacer only when it has no
                // widgets or its title is empty or equals its label; before N it always hides it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (isWidgetsTabActive() && mService.getMainView().isDrawerOpen() &&
                            (((WidgetsContent) mCurrentTab.content).getWidgets().size() == 0 ||
                                    ((WidgetsContent)mCurrentTab.content).getPanelTitle().equals(((WidgetsContent) mCurrentTab.content).getPanelLabel()) ||
                                    ((WidgetsContent) mCurrentTab.content).getPanelTitle().length() == 0)) {
                        mService.getMainView().getContentView().hideStatusSpacer(true);
                    } else {
                        mService.getMainView().getContentView().hideStatusSpacer(false);
                    }
                } else if (isWidgetsTabActive() && mService.getMainView().isDrawerOpen()) {
                    mService.getMainView().getContentView().hideStatusSpacer(true);
                } else {
                    mService.getMainView().getContentView().hideStatusSpacer(false);
                }
                // An open widgets tab starts its widgets activity after the spacers are set.
                if (isWidgetsTabActive() && mService.getMainView().isDrawerOpen()) {
                    ((WidgetsContent) mCurrentTab.content).startWidgetsActivity();
                }
            }
        } else {
            animateActiveTab(mCurrentTab, true);
        }
    }

    /**
     * Returns false once the intro is complete; otherwise selects the intro tab and loads it with
     * true.
     */
    public boolean showIntro() {
        boolean shown = false;

        if (mIntroTab != null) {
            setCurrentTab(mIntroTab);
            mIntroTab.content.load(true);
            shown = true;
        }

        return shown;
    }

    public boolean isIntroComplete() {
        return mIntroTab == null;
    }

    /**
     * Persists completion, then clears and drops the intro tab. mCurrentTab still points to the
     * old intro tab, which is neither content nor intro any more, so showContent(true) switches to
     * the default tab.
     */
    public void finishIntro() {
        mService.getPreferences().setIntroComplete(true);
        mService.hideContent(true);

        if (mIntroTab != null) {
            mIntroTab.content.reset();
            mIntroTab.content.detach();
            mIntroTab = null;
        }

        showContent(true);
    }

    /**
     * Is the given tab a content tab;
     *
     * @return True if the tab is a content tab;
     */
    public boolean isContentTab(TabInfo tab) {
        // The intro tab and null both give false, since neither is in mTabs.
        return mTabs.contains(tab) && tab != mSettingsTab;
    }

    public boolean isContentActive() {
        return isContentTab(mCurrentTab);
    }

    public boolean isSettingsTabActive() {
        return mCurrentTab == mSettingsTab;
    }

    public SettingsContent getSettingsContent() {
        return mSettingsContent;
    }

    /**
     * True only while settings is current and its web view is attached.
     */
    public boolean isWebViewActive() {
        return mCurrentTab == mSettingsTab && ((SettingsContent)mSettingsTab.content).isWebViewAttached();
    }

    public boolean isWidgetsTabActive() {
        return mCurrentTab == mWidgetsTab || mCurrentTab == mWidgets1Tab ||
               mCurrentTab == mWidgets2Tab || mCurrentTab == mWidgets3Tab;
    }

    public boolean isIntroTabActive() {
        // The null check stops this from being true when both mCurrentTab and mIntroTab are null.
        return mCurrentTab == mIntroTab && mIntroTab != null;
    }

    /**
     * From settings or with no tab selected, leaves an attached settings web view, switches to the
     * default tab and forces a refresh; content alpha is restored unless the intro is showing.
     */
    public void showContent(boolean refresh) {
        if (!isContentActive() && !isIntroTabActive()) {
            if (isSettingsTabActive() && getSettingsContent().isWebViewAttached()) {
                getSettingsContent().returnToSettings();
            }
            setCurrentTab(getNextDefaultTab());
            refresh = true;
        }
        if (!isIntroTabActive()) {
            setAlpha(1f);
        }
        if (isContentActive()) {
            getCurrentTab().content.refresh(refresh, true);
        }
    }

    /**
     * Forgets the remembered tab if it was hidden, then falls back to the first active tab; with
     * no active tabs get(0) throws IndexOutOfBoundsException.
     */
    public TabInfo getNextDefaultTab() {
        if (mLastContentTab != null && !mLastContentTab.content.isPanelAccessible()) {
            mLastContentTab = null;
        }
        return mLastContentTab == null ? mActiveTabs.get(0) : mLastContentTab;
    }

    /**
     * Set the alpha of the currently active content view
     *
     * @param alpha Alpha value to set
     */
    public void setAlpha(float alpha) {
        // Overrides View.setAlpha, so calls on this view change the current content's alpha and
        // not the view's own; it needs mCurrentTab to be set.
        mCurrentTab.content.setAlpha(alpha);
    }

    /**
     * Set the alpha to 0 for all content views
     */
    public void hideContent() {
        // Settings and hidden tabs are left as they are.
        for (TabInfo tabInfo : mActiveTabs) {
            tabInfo.content.setAlpha(0f);
        }
    }

    /**
     * Scrolls the content panel
     *
     * @param scrollX Horizontal scroll amount
     * @param scrollY Vertical scroll amount
     */
    public void scrollContentBy(int scrollX, int scrollY) {
        // Forwards to the current content; needs mCurrentTab to be set.
        mCurrentTab.content.scrollBy(scrollX, scrollY);
    }

    /**
     * Refresh item in the current content panel
     *
     * @param item Item to refresh
     */
    public void refreshItem(Data item) {
        mCurrentTab.content.refreshItem(item);
        // Resizing a widget also fires a telemetry event with the panel label and the widget's
        // package and class names.
        if (item instanceof Widget) {
            Widget widget = (Widget) item;
            WidgetChangeEvent.fire(mService, "resize", mCurrentTab.content.getPanelLabel(), widget.getComponentName().getPackageName(), widget.getComponentName().getClassName());
        }
    }

    /**
     * Flings the content panel
     *
     * @param velocityX Horizontal fling velocity
     * @param velocityY Vertical fling velocity
     */
    public void flingContent(int velocityX, int velocityY) {
        // Forwards to the current content; needs mCurrentTab to be set.
        mCurrentTab.content.fling(velocityX, velocityY);
    }

    /**
     * Gets the position of the tab back view;
     *
     * @param tab Current tab;
     * @return Current tab back view position;
     */
    public int getTabBackPosition(TabInfo tab) {
        // For a content tab the Y is mTabsY + mTabBackOffset + mTabSpacing × its index in
        // mActiveTabs, with index 0 if it is not there; mTabsY 300, offset 10, spacing 120 and
        // index 2 give 550.
        int retValue = 0;

        if (tab != mSettingsTab) {
            for (int count = 0; count < mActiveTabs.size(); count++) {
                if (mActiveTabs.get(count) == tab) {
                    retValue = count;
                    break;
                }
            }
            retValue = mTabsY + mTabBackOffset + (mTabSpacing * retValue);

        } else {
            // Settings sits in the top container, so its highlight depends only on the top margin.
            retValue = mTabsTopMargin + mTabBackOffset;
        }

        return retValue;
    }

    /**
     * Picks the left or right highlight shape for the edge side (mirrored in right-to-left
     * layouts), moves the highlight to the current tab, swaps this tab's icon and makes its
     * content opaque when active.
     */
    private void animateActiveTab(TabInfo tab, boolean active) {
        int layoutDirection = mService.getMainView().getContentView().getLayoutDirection();
        TabAffinity affinity = mService.getMainView().getTabAffinity();
        Resources resources = mService.getResources();

        // Check Side is LTR
        if (layoutDirection == LAYOUT_DIRECTION_LTR) {
            if (affinity == TabAffinity.Right) {
                TabInfo.tabBackView.setBackgroundResource(R.drawable.edge_tab_right);
            } else {
                TabInfo.tabBackView.setBackgroundResource(R.drawable.edge_tab_left);
            }
        } else {
            if (affinity == TabAffinity.Left) {
                TabInfo.tabBackView.setBackgroundResource(R.drawable.edge_tab_right);
            } else {
                TabInfo.tabBackView.setBackgroundResource(R.drawable.edge_tab_left);
            }
        }
        if (mCurrentTab != null) {
            TabInfo.tabBackView.setTranslationY(getTabBackPosition(mCurrentTab));
        }
        // Tabs that are neither active nor settings keep whatever icon they had.
        if (mActiveTabs.indexOf(tab) != -1 || tab == mSettingsTab) {

            tab.tabIconView.setImageDrawable(active ? tab.selectedIcon : tab.icon);

            if (active && isFullyVisible()) {}
        }
        if (active) {
            tab.content.setAlpha(1f);
        }
    }

    /**
     * Aligns the highlight and the tab buttons to the edge the tabs sit on; needs the main view,
     * and the buttons and gravity are only set once a tab has been selected.
     */
    public void updateTabAffinity() {
        if (mService.getMainView() != null) {
            int layoutDirection = mService.getMainView().getContentView().getLayoutDirection();
            TabAffinity affinity = mService.getMainView().getTabAffinity();

            // Check Side is LTR
            if (layoutDirection == LAYOUT_DIRECTION_LTR) {
                if (affinity == TabAffinity.Right) {
                    TabInfo.tabBackView.setBackgroundResource(R.drawable.edge_tab_right);
                } else {
                    TabInfo.tabBackView.setBackgroundResource(R.drawable.edge_tab_left);
                }
                if (affinity == TabAffinity.Right) {
                    // In left-to-right layouts the highlight shifts by mTabPadding toward the
                    // right edge, or away from it on the left.
                    TabInfo.tabBackView.setTranslationX(mTabPadding);
                } else {
                    TabInfo.tabBackView.setTranslationX(-mTabPadding);
                }
            } else {
                if (affinity == TabAffinity.Left) {
                    TabInfo.tabBackView.setBackgroundResource(R.drawable.edge_tab_right);
                } else {
                    TabInfo.tabBackView.setBackgroundResource(R.drawable.edge_tab_left);
                }
                if (affinity == TabAffinity.Left) {
                    TabInfo.tabBackView.setTranslationX(0);
                } else {
                    TabInfo.tabBackView.setTranslationX(0);
                }
            }

            if (mCurrentTab != null) {
                if (layoutDirection == LAYOUT_DIRECTION_LTR) {
                    if (affinity == TabAffinity.Right) {
                        mSettingsTab.tabRootView.setTranslationX(mTabPadding);
                    } else {
                        // On the left side the settings tab shifts further than content tabs: with
                        // padding 16 it moves -24 px instead of -16 px.
                        mSettingsTab.tabRootView.setTranslationX((int) (-(float) mTabPadding * 1.5));
                    }

                    for (TabInfo tab : mActiveTabs) {
                        if (affinity == TabAffinity.Right) {
                            tab.tabRootView.setTranslationX(mTabPadding);
                        } else {
                            tab.tabRootView.setTranslationX(-mTabPadding);
                        }
                    }
                } else {
                    if (affinity == TabAffinity.Right) {
                        mSettingsTab.tabRootView.setTranslationX((int) ((float) mTabPadding * SETTINGS_TAB_PADDING_ADJUSTMENT));
                    } else {
                        mSettingsTab.tabRootView.setTranslationX((int) ((float) mTabPadding * SETTINGS_TAB_PADDING_ADJUSTMENT));
                    }

                    for (TabInfo tab : mActiveTabs) {
                        if (affinity == TabAffinity.Left) {
                            tab.tabRootView.setTranslationX(0);
                        } else {
                            tab.tabRootView.setTranslationX(0);
                        }
                    }
                }

                // Both containers are aligned to the edge the tabs sit on, mirrored for
                // right-to-left layouts.
                if (layoutDirection == LAYOUT_DIRECTION_LTR) {
                    if (mService.getMainView().getTabAffinity() == TabAffinity.Right) {
                        mTopTabContainer.setGravity(Gravity.RIGHT);
                        mTabContainer.setGravity(Gravity.RIGHT);
                    } else {
                        mTopTabContainer.setGravity(Gravity.LEFT);
                        mTabContainer.setGravity(Gravity.LEFT);
                    }
                } else {
                    if (mService.getMainView().getTabAffinity() == TabAffinity.Left) {
                        mTopTabContainer.setGravity(Gravity.RIGHT);
                        mTabContainer.setGravity(Gravity.RIGHT);
                    } else {
                        mTopTabContainer.setGravity(Gravity.LEFT);
                        mTabContainer.setGravity(Gravity.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Sets the content tab column's Y: at least the top container height or half the column
     * height, whichever is larger, plus the top margin, then the handle offset pulled into that
     * range. The upper limit is the screen height minus mTabsMargin and the column height, and it
     * is applied last, so it wins when the two limits overlap.
     */
    public void updateTabPositions() {
        // Before the first layout pass this height is 0, so the half-column floor applies.
        mTabsY = mTopTabContainer.getHeight();
        if (mTabsY < (mTabsHeight / 2)) {
            mTabsY = mTabsHeight / 2;
        }

        mTabsY += mTabsTopMargin;

        int handleVerticalOffset = Utilities.dpToPx(mService.getPreferences().getHandleVerticalOffset());
        int verticalPos = handleVerticalOffset;
        // With a 2000 px screen, margin 100 and a 600 px column, the limit is 1300; a lower bound
        // of 340 turns a 200 px handle offset into 340 and a 1500 px one into 1300.
        if (verticalPos < mTabsY) {
            verticalPos = mTabsY;
        }
        int disHeight = getResources().getDisplayMetrics().heightPixels;
        int bottomMargin = disHeight - mTabsMargin;
        if (verticalPos > (bottomMargin - mTabsHeight)) {
            verticalPos = bottomMargin - mTabsHeight;
        }
        mTabsY = verticalPos;

        // Update top tab position
        mTopTabContainer.setTranslationY(mTabsTopMargin);

        // Update other tab positions
        mTabContainer.setTranslationY(mTabsY);

        // Update Back Tab position;
        if (mCurrentTab != null) {
            TabInfo.tabBackView.setTranslationY(getTabBackPosition(mCurrentTab));
        }
    }

    /**
     * Counts how many position slots fit below the top margin, one mTabSpacing each. With a 2000
     * px screen, margin 100, top margin 40 and spacing 200, free height is 1660, enough for 8
     * tabs; the count is also capped by how many positions a non-settings tab holds, accessible or
     * not.
     */
    public int getMaxTabCount() {
        int disHeight = getResources().getDisplayMetrics().heightPixels;
        int bottomMargin = disHeight - mTabsMargin;
        int freeHeight = bottomMargin - mTabsTopMargin - mTabSpacing;
        int retValue = 0;
        for (int count = 0; count < mTabs.size(); count++) {
            for (TabInfo tab : mTabs) {
                if (tab.content.getPanelPosition() == count && tab != mSettingsTab) {
                    if (freeHeight >= mTabSpacing) {
                        retValue++;
                        freeHeight -= mTabSpacing;
                    }
                    break;
                }
            }
        }
        return retValue;
    }

    /**
     * Is the tab view fully visible
     *
     * @return True if the tab view fully visible, false otherwise
     */
    public boolean isFullyVisible() {
        // True when the leftMargin of the layout params set in the constructor is zero.
        return mLayoutParams.leftMargin == 0;
    }

    /**
     * Clear all content views and detach from window
     */
    public void clearTabs() {
        // Covers every tab in mTabs, settings and hidden tabs included, but not the intro.
        for (TabInfo tabInfo : mTabs) {
            tabInfo.content.detach();
            tabInfo.content.disable();
        }
    }

    public void detachTabs() {
        for (TabInfo tabInfo : mTabs) {
            // Detaches every tab without disabling it, unlike clearTabs.
            tabInfo.content.detach();
        }
    }

    /**
     * Should be called when the locale has changed;
     */
    public void localeChanged() {
        // While the intro exists only the intro is updated; otherwise every panel's stored
        // settings are reloaded first, then settings and active tabs update, and only active tabs
        // get new content descriptions.
        if (mIntroTab != null) {
            mIntroTab.content.localeChanged();
        } else {
            for (TabInfo tabInfo : mTabs) {
                mPanelPreferences.loadPanel(tabInfo.content, tabInfo.content.getPanelName());
            }
            mSettingsTab.content.localeChanged();
            for (TabInfo tabInfo : mActiveTabs) {
                tabInfo.tabIconView.setContentDescription(mService.getString(tabInfo.contentDescriptionResourceId));
                tabInfo.content.localeChanged();
            }
        }
    }

    public void forceReload() {
        // Uses load rather than reload, and only on active tabs.
        loadAllTabs();
    }

    public String[] getWidgetAppNames() {
        // These widget queries use only the first widgets panel.
        return mWidgetsContent.getWidgetAppNames();
    }

    public String[] getWidgetPackages() {
        return mWidgetsContent.getWidgetPackages();
    }

    public Drawable[] getWidgetIconDrawables() {
        return mWidgetsContent.getWidgetIconDrawables();
    }

    public MessageContent getMessageContent() {
        return mMessageContent;
    }

    public TabInfo getSettingsTab() {
        return mSettingsTab;
    }

    public TabInfo getWidgetsTab() {
        return mWidgetsTab;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch over the view reaches the gesture detector so long presses work over child
        // views; the result of super is returned, so interception is unchanged.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mGestureDetector.onTouchEvent(event);
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

}
