/*
 * Shows the edge drawer's settings panel and turns each control into a stored setting. The layout
 * is inflated once, and its seek bars, buttons and rows all report back to this object. Each
 * interaction becomes a Preferences write, a message-filter setter on the message content, or a
 * setter on one of the panels' BaseContent objects. updateContentSettings pulls parallel per-panel
 * arrays from TabView, which the click handlers, dialogs and mViewPanelIndexMap all index by the
 * same panel index; it also creates the list selectors, so it must run before the panel or message
 * rows are clicked. The licence and terms pages replace the settings layout with a WebView and the
 * floating toolbar, and the toolbar's back runnable calls returnToSettings.
 */
package com.garrobex.productivityedge.content.settings;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrobex.productivityedge.Preferences;
import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.TabAffinity;
import com.garrobex.productivityedge.TabView;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.ContentClickListener;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileToolbarController;
import com.garrobex.productivityedge.content.RunnableData;
import com.garrobex.productivityedge.content.UserIntent;
import com.garrobex.productivityedge.content.message.MessagePreferences;
import com.garrobex.productivityedge.content.reorderlist.OnStartDragListener;
import com.garrobex.productivityedge.content.reorderlist.RecyclerListAdapter;
import com.garrobex.productivityedge.content.reorderlist.SimpleItemTouchHelperCallback;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.telemetry.events.TabChangeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance handles seek-bar progress, clicks, touches on the bars, preference changes and drag
 * starts from the reorder list. Each handler dispatches by comparing the source view against the
 * stored view fields by identity, so a view looked up again by inflate only works once it has been
 * wired to this listener.
 */
public class SettingsContent extends BaseContent implements SeekBar.OnSeekBarChangeListener, View.OnClickListener,
        View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener, OnStartDragListener {

    /**
     * Source and store of the handle settings: alignment, vertical offset, height and
     * transparency. load registers this object on it for change callbacks and reset unregisters
     * it.
     */
    private final Preferences mPreferences;
    /**
     * Supplies the per-panel arrays, the message content and the tab icons; updateTabs is called
     * on it after any panel change so the edge tabs follow.
     */
    private final TabView mTabView;

    /**
     * Fraction of the screen height used as top and bottom padding of the rename field; on a
     * 2000-pixel tall screen 0.02 gives 40 pixels.
     */
    private static final double EDIT_TEXT_MARGIN_HEIGHT_PERCENT = 0.02;
    /**
     * Fraction of the screen width used as side padding of the rename field; on a 1080-pixel wide
     * screen 1080 * 0.06 = 64.8, which the int cast truncates to 64 pixels.
     */
    private static final double EDIT_TEXT_MARGIN_WIDTH_PERCENT = 0.06;

    /**
     * One of the two addresses the WebView client keeps loading in place; any other address is
     * opened through an ACTION_VIEW intent instead.
     */
    private static final String URL_EULA = "https://eula.example/en/legal/android-eula";
    /**
     * Matched with contains, like the terms address, so links inside this page that include the
     * address stay in the WebView.
     */
    private static final String URL_OSS_LICENSES = "file:///android_res/raw/licenses.html";
    /**
     * Prefix and suffix wrapped around the localized loading string to form the placeholder page
     * loaded into a new WebView before the real page replaces it.
     */
    private static final String HTML_LOADING_START = "<html><body><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><div align=\"center\"><em>";
    private static final String HTML_LOADING_END = "</em></div><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/><br/></body></html>";
    /**
     * Loaded in performDetach before the WebView is destroyed.
     */
    private static final String HTML_CLEAR="about:blank";

    /**
     * Returned by getLogName and passed to ContentClickListener.
     */
    public static final String TAG = "SettingsContent";

    private Button mAlignLeftButton;
    private Button mAlignRightButton;

    private View mSetPermissionsButton;

    private View mRemoveButton;

    /**
     * Progress is the vertical offset itself; its max is recomputed by updatePositionMax whenever
     * the handle height changes.
     */
    private SeekBar mPositionBar;
    /**
     * Progress is the handle height minus the minimum height, so progress 0 stands for the minimum
     * height.
     */
    private SeekBar mSizeBar;
    /**
     * Progress is the transparency in hundredths; the stored value is progress / 100.
     */
    private SeekBar mTransparencyBar;
    /**
     * Replaced by every rename dialog; WidgetsPanelTitleClickListener reads whichever field was
     * created last.
     */
    private EditText mEditText;

    private FrameLayout mSettingsView;
    private RelativeLayout mWebViewContainer;
    /**
     * Non-null only while a licence or terms page is shown; performDetach destroys it and sets it
     * back to null.
     */
    public WebView mWebView;

    private ViewGroup mToolbar;
    private final ContentClickListener mClickListener;
    /**
     * Rebuilt on every getProfileToolbarController call, which updateContentSettings makes each
     * time it runs.
     */
    private ProfileToolbarController mProfileToolbarController;

    private LinearLayout mPanelsView;
    private LinearLayout mMessageView;
    private LinearLayout mTasksView;

    private LinearLayout mUnreadVisibleMessagesView;
    private TextView     mUnreadVisibleMessagesTextView;

    private LinearLayout mReadVisibleMessagesView;
    private TextView     mReadVisibleMessagesTextView;

    private LinearLayout mFlaggedVisibleMessagesView;
    private TextView     mFlaggedVisibleMessagesTextView;

    private LinearLayout mViewMessageTypesView;

    private LinearLayout mShowTasksView;

    private LinearLayout mWidgetsView;

    private LinearLayout mWidgetsPanelView;
    private TextView mWidgetsPanelTitleTextView;
    private ImageView mWidgetsPanelIconView;

    private LinearLayout mWidgets1PanelView;
    private TextView mWidgets1PanelTitleTextView;
    private ImageView mWidgets1PanelIconView;

    private LinearLayout mWidgets2PanelView;
    private TextView mWidgets2PanelTitleTextView;
    private ImageView mWidgets2PanelIconView;

    private LinearLayout mWidgets3PanelView;
    private TextView mWidgets3PanelTitleTextView;
    private ImageView mWidgets3PanelIconView;

    /**
     * True between performWebViewAttach and the next performDetach or performAttach; read through
     * isWebViewAttached.
     */
    private boolean mWebViewAttached = false;

    /**
     * Panel objects indexed by panel index, in the same order as every mPanel* array below; the
     * click handlers write panel changes through them.
     */
    private BaseContent[] mPanelContentList;

    private HashMap<ImageView, String> mSelectedWidgetPanelIconPackages = new HashMap<>();
    private String[] mPanelNamesList = null;
    private String[] mPanelTitlesList = null;
    private String[] mPanelLabelsList = null;
    private String[] mPanelDisplayLabelsList = null;

    /**
     * For each panel index, the panel's slot on the edge. updateContentSettings and the reorder
     * handler use it to turn a slot back into a panel index.
     */
    private int[]  mPanelPositionsList = null;
    private String[] mPanelSelectedIconPackagesList = null;
    private int[]  mPanelIconsList = null;
    private int[]  mPanelSelectedIconsList = null;
    /**
     * panelsListOkClickHandler compares each entry with the panel's current accessibility and
     * applies it, so whatever this array holds when OK is pressed becomes the shown tab set.
     */
    private boolean[] mSelectedPanelItemStatus = null;
    /**
     * Display labels of the panels whose accessibility flag is true, rebuilt from scratch on each
     * updateContentSettings.
     */
    private List<String> mSelectedPanelItems = new ArrayList<>();

    /**
     * These initializers run after the BaseContent constructor returns and before the rest of this
     * constructor. Index 0, 1 and 2 correspond to today-and-yesterday, all and none, the order
     * that onClick and the three message item handlers rely on. localeChanged overwrites the
     * entries in place, so the reference stays final while the strings change.
     */
    final String[] mVisibleMessagesItems = new String[] {
            service.getString(R.string.settings_visible_messages_today_yesterday_only),
            service.getString(R.string.settings_visible_messages_all),
            service.getString(R.string.settings_visible_messages_off)
    };

    private String mSelectedUnreadVisibleMessages;
    private String mSelectedReadVisibleMessages;
    private String mSelectedFlaggedVisibleMessages;

    private List<String> mViewMessageTypesSelectedItems = new ArrayList<>();
    private List<String> mViewMessageTimeRangeSelectedItems = new ArrayList<>();
    private boolean[] mViewMessageTypesItemsStatus = new boolean[3];

    /**
     * All three selectors are null until the first updateContentSettings and are replaced on every
     * later call, so label changes reach the next dialog.
     */
    private ListSelector mPanelsListSelector;
    private ListSelector mVisibleMessagesListSelector;
    private ListSelector mShowTasksListSelector;

    /**
     * Entries are overwritten in place by localeChanged, as with mVisibleMessagesItems.
     */
    final String[] mShowTasksOptions = new String[] {
            service.getString(R.string.settings_visible_tasks_all),
            service.getString(R.string.settings_visible_tasks_today_tomorrow),
            service.getString(R.string.settings_visible_tasks_none)
    };

    private String mSelectedTasksTimeRange;
    /**
     * Set by localeChanged and cleared by load.
     */
    private boolean mShouldReload;

    /**
     * Builds the toolbar and the whole settings layout eagerly; the panel data is not read until
     * updateContentSettings runs. mToolbar and mClickListener must be assigned before
     * getProfileToolbarController, because the controller is built from both. mViewPanelIndexMap
     * is created here because its declaration has no initializer.
     */
    public SettingsContent(final Preferences preferences,
                           final EdgeService contentService,
                           final ContentResolver resolver,
                           final LayoutInflater inflater,
                           final Resources resources,
                           final ViewGroup rootView,
                           final TabView tabView) {
        super(contentService, resolver, inflater, resources, rootView, null);
        this.mPreferences = preferences;
        mTabView = tabView;
        mViewPanelIndexMap = new HashMap<>();

        // Inflated without attaching to rootView; performWebViewAttach adds it to contentView only
        // while a page is shown.
        mToolbar = (ViewGroup) inflater.inflate(R.layout.content_floating_toolbar, rootView, false);
        mClickListener = new ContentClickListener(contentService, null, null, TAG);

        getProfileToolbarController();
        inflate();
    }

    /**
     * Creates a fresh toolbar controller with a settings-coloured entry and a second
     * messages-coloured entry carrying a ReturnToSettingsRunnable, then configures its profiles.
     * The back arrow drawable is chosen from the layout direction.
     */
    private void getProfileToolbarController() {
        int drawable = R.drawable.ic_back_white_24dp;
        Configuration configuration = resources.getConfiguration();
        // Right-to-left layouts get the mirrored back arrow, so the arrow points toward the start
        // edge.
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            drawable = R.drawable.ic_back_rtl_white_24dp;
        }

        mProfileToolbarController =
                new ProfileToolbarController(
                        mToolbar,
                        layoutInflater,
                        resources,
                        service.getPackageManager(),
                        mClickListener,
                        null,
                        new RunnableData(drawable, R.color.settings, null));
        mProfileToolbarController.addRunnable(
                new RunnableData(
                        drawable,
                        R.color.messages,
                        new ReturnToSettingsRunnable(this)));

        mProfileToolbarController.configureProfiles();
    }

    /**
     * Runs detach and then attach to rebuild the content, then refreshes the tab visuals with
     * true. performWebViewAttach passes false instead, so the two calls switch the tab look
     * between page view and settings view.
     */
    public void returnToSettings() {
        detach();
        attach();
        service.getMainView().updateTabVisuals(service.getMainView().getTabAffinity(), true);
    }

    /**
     * Static nested runnable that holds an explicit reference and forwards run to returnToSettings
     * on the instance it was built with.
     */
    private static class ReturnToSettingsRunnable implements Runnable {

        private final SettingsContent mSettingsContent;

        ReturnToSettingsRunnable(final SettingsContent settingsContent) {
            mSettingsContent = settingsContent;
        }
        @Override
        public void run() {
            mSettingsContent.returnToSettings();
        }
    }

    /**
     * Inflates the settings layout without attaching it (performAttach adds it), looks up every
     * control and makes this object their listener. localeChanged calls it again, which replaces
     * every view field with a fresh view; the widget rows' text, icons and listeners then come
     * back only when updateContentSettings runs.
     */
    private void inflate() {
        mSettingsView = (FrameLayout) layoutInflater.inflate(R.layout.content_holder_settings, contentView, false);
        mSettingsView.setVerticalScrollBarEnabled(false);
        mPositionBar = (SeekBar) mSettingsView.findViewById(R.id.tabPosition);
        // Runs right after the position bar is found because updatePositionMax reads mPositionBar
        // and mSettingsView, both of which must be assigned first.
        updatePositionMax();
        mSizeBar = (SeekBar) mSettingsView.findViewById(R.id.tabHeight);
        // Offsets the size range so progress 0 is the minimum height; for example, a minimum of 40
        // and a maximum of 120 give a max of 80, and progress 30 means a height of 70.
        mSizeBar.setMax(mPreferences.getMaxHandleHeight() - mPreferences.getMinHandleHeight());
        mTransparencyBar = (SeekBar) mSettingsView.findViewById(R.id.transparency);

        mAlignLeftButton    = (Button) mSettingsView.findViewById(R.id.tabAlignLeft);
        mAlignRightButton   = (Button) mSettingsView.findViewById(R.id.tabAlignRight);
        mSetPermissionsButton  = mSettingsView.findViewById(R.id.setPermissions);

        mRemoveButton       = mSettingsView.findViewById(R.id.remove);

        // Each bar gets both listeners: the touch listener locks the drawer during the drag, and
        // the change listener writes the preference.
        mPositionBar.setOnSeekBarChangeListener(this);
        mPositionBar.setOnTouchListener(this);
        mSizeBar.setOnSeekBarChangeListener(this);
        mSizeBar.setOnTouchListener(this);
        mTransparencyBar.setOnSeekBarChangeListener(this);
        mTransparencyBar.setOnTouchListener(this);

        mAlignLeftButton.setOnClickListener(this);
        mAlignRightButton.setOnClickListener(this);
        mRemoveButton.setOnClickListener(this);

        // Tab selection
        mPanelsView = (LinearLayout) mSettingsView.findViewById(R.id.settings_chooseTabsLayout);
        mPanelsView.setOnClickListener(this);

        // Tab Reorder
        mTabOrderView = (LinearLayout) mSettingsView.findViewById(R.id.settings_TabOrderLayout);
        mTabOrderView.setOnClickListener(this);

        // Message settings...
        mMessageView = (LinearLayout) mSettingsView.findViewById(R.id.settings_MessagesLayout);

        // Message types filters
        mViewMessageTypesView = (LinearLayout) mSettingsView.findViewById(R.id.settings_VisibleMessagesTypesLayout);
        mViewMessageTypesView.setOnClickListener(this);

        // Unread
        mUnreadVisibleMessagesView = (LinearLayout) mSettingsView.findViewById(R.id.settings_UnreadVisibleMessagesLayout);
        mUnreadVisibleMessagesView.setOnClickListener(this);
        mUnreadVisibleMessagesTextView = (TextView) mSettingsView.findViewById(R.id.settings_UnreadVisibleMessagesDescription);

        // Read
        mReadVisibleMessagesView = (LinearLayout) mSettingsView.findViewById(R.id.settings_ReadVisibleMessagesLayout);
        mReadVisibleMessagesView.setOnClickListener(this);
        mReadVisibleMessagesTextView = (TextView) mSettingsView.findViewById(R.id.settings_ReadVisibleMessagesDescription);

        // Flagged
        mFlaggedVisibleMessagesView = (LinearLayout) mSettingsView.findViewById(R.id.settings_FlaggedVisibleMessagesLayout);
        mFlaggedVisibleMessagesView.setOnClickListener(this);
        mFlaggedVisibleMessagesTextView = (TextView) mSettingsView.findViewById(R.id.settings_FlaggedVisibleMessagesDescription);

        // Keep the message settings visible
        mMessageView.setVisibility(View.VISIBLE);
        mViewMessageTypesView.setVisibility(View.VISIBLE);
        mUnreadVisibleMessagesView.setVisibility(View.VISIBLE);
        mReadVisibleMessagesView.setVisibility(View.VISIBLE);
        mFlaggedVisibleMessagesView.setVisibility(View.VISIBLE);

        // Tasks...
        mTasksView = (LinearLayout) mSettingsView.findViewById(R.id.settings_TasksLayout);
        mTasksView.setVisibility(View.GONE);

        mShowTasksView = (LinearLayout) mSettingsView.findViewById(R.id.settings_ShowTasksLayout);
        mShowTasksView.setOnClickListener(this);

        // Widgets...
        mWidgetsView = (LinearLayout) mSettingsView.findViewById(R.id.settings_WidgetsLayout);

        mWidgetsPanelView = (LinearLayout) mSettingsView.findViewById(R.id.settings_WidgetsPanelLayout);
        mWidgetsPanelTitleTextView = (TextView) mSettingsView.findViewById(R.id.widgetsPanelTitle);
        mWidgetsPanelIconView = (ImageView) mSettingsView.findViewById(R.id.widgetsPanelIcon);

        // Widget panel settings stay hidden until updateContentSettings finds the panel accessible
        mWidgetsView.setVisibility(View.VISIBLE);
        mWidgetsPanelView.setVisibility(View.VISIBLE);
        mWidgetsPanelView.setVisibility(View.GONE);

        mWidgets1PanelView = (LinearLayout) mSettingsView.findViewById(R.id.settings_Widgets1PanelLayout);
        mWidgets1PanelTitleTextView = (TextView) mSettingsView.findViewById(R.id.widgets1PanelTitle);
        mWidgets1PanelIconView = (ImageView) mSettingsView.findViewById(R.id.widgets1PanelIcon);
        mWidgets1PanelView.setVisibility(View.GONE);

        mWidgets2PanelView = (LinearLayout) mSettingsView.findViewById(R.id.settings_Widgets2PanelLayout);
        mWidgets2PanelTitleTextView = (TextView) mSettingsView.findViewById(R.id.widgets2PanelTitle);
        mWidgets2PanelIconView = (ImageView) mSettingsView.findViewById(R.id.widgets2PanelIcon);
        mWidgets2PanelView.setVisibility(View.GONE);

        mWidgets3PanelView = (LinearLayout) mSettingsView.findViewById(R.id.settings_Widgets3PanelLayout);
        mWidgets3PanelTitleTextView = (TextView) mSettingsView.findViewById(R.id.widgets3PanelTitle);
        mWidgets3PanelIconView = (ImageView) mSettingsView.findViewById(R.id.widgets3PanelIcon);
        mWidgets3PanelView.setVisibility(View.GONE);

        mSetPermissionsButton  = mSettingsView.findViewById(R.id.setPermissions);
        mSetPermissionsButton.setOnClickListener(this);

        //Open Source Licenses
        mOpenSourceLicensesView = (LinearLayout) mSettingsView.findViewById(R.id.settings_openSourceLayout);
        mOpenSourceLicensesView.setOnClickListener(this);

        //Terms of Use
        mTermsOfUseView = (LinearLayout) mSettingsView.findViewById(R.id.settings_TermsOfUseLayout);
        mTermsOfUseView.setOnClickListener(this);

    }

    /**
     * Reloads every panel-derived array from TabView and brings the message rows and widget rows
     * in line with it. It is called after every dialog that changes a panel or message setting, so
     * the next dialog opens on current values. Each call also rebuilds the toolbar controller and
     * replaces the three list selectors.
     */
    public void updateContentSettings() {
        getProfileToolbarController();
        mPanelContentList = mTabView.getTabPanelContent();
        mPanelNamesList = mTabView.getTabPanelNames();
        mPanelLabelsList = mTabView.getTabPanelLabels();
        mPanelDisplayLabelsList = mTabView.getTabPanelDisplayLabels();
        mPanelTitlesList = mTabView.getTabPanelTitles();
        mPanelPositionsList = mTabView.getTabPanelPositions();
        mPanelSelectedIconPackagesList = mTabView.getTabPanelSelectedIconPackages();
        mPanelIconsList = mTabView.getTabPanelIconResourceIds();
        mPanelSelectedIconsList = mTabView.getTabPanelSelectedIconResourceIds();
        mSelectedPanelItemStatus = mTabView.getTabPanelAccessible();

        // Widget apps offered as panel icons
        mWidgetsPanelIconItems = mTabView.getWidgetAppNames();
        mWidgetsPanelIconPackages = mTabView.getWidgetPackages();
        mWidgetsPanelIconImages = mTabView.getWidgetIconDrawables();

        // Display labels ordered by panel position
        mWidgetsPanelReorderListItems = new String[mPanelLabelsList.length];

        // Places each label at its edge slot; if panel 0 sits at slot 2 and panel 2 at slot 0,
        // panel 0's label lands at index 2. The positions must be a permutation of 0..n-1, because
        // a slot at or beyond the label count throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < mPanelLabelsList.length; i++){
            mWidgetsPanelReorderListItems[mPanelPositionsList[i]] = mPanelDisplayLabelsList[i];
        }

        // Start from scratch so no entry is added twice
        mSelectedPanelItems.clear();

        // Labels are added in panel-index order, not edge order.
        for(int i = 0; i < mPanelLabelsList.length; i++){
            if(mSelectedPanelItemStatus[i]) {
                mSelectedPanelItems.add(mPanelDisplayLabelsList[i]);
            }
        }

        // Built with the display labels and the description string; it is recreated on every
        // refresh so a locale change reaches the dialog.
        mPanelsListSelector = new ListSelector(
                service,
                mPanelDisplayLabelsList,
                null,
                null,
                null,
                service.getString(R.string.settings_choose_tabs_description));

        int unreadVisibleMessages = mTabView.getMessageContent().getUnreadVisibleMessages();
        // Any value other than the three constants matches no case and leaves the description text
        // from before unchanged; the read and flagged switches below behave the same way.
        switch (unreadVisibleMessages) {
            case MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY:
                this.mUnreadVisibleMessagesTextView.setText(
                        service.getString(R.string.settings_visible_messages_today_yesterday_only));
                break;
            case MessagePreferences.VISIBLE_MESSAGES_ALL:
                this.mUnreadVisibleMessagesTextView.setText(
                        service.getString(R.string.settings_visible_messages_all));
                break;
            case MessagePreferences.VISIBLE_MESSAGES_NONE:
                this.mUnreadVisibleMessagesTextView.setText(
                        service.getString(R.string.settings_visible_messages_off));
                break;
        }

        int readVisibleMessages = mTabView.getMessageContent().getReadVisibleMessages();
        switch (readVisibleMessages) {
            case MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY:
                this.mReadVisibleMessagesTextView.setText(
                        service.getString(R.string.settings_visible_messages_today_yesterday_only));
                break;
            case MessagePreferences.VISIBLE_MESSAGES_ALL:
                this.mReadVisibleMessagesTextView.setText(
                        service.getString(R.string.settings_visible_messages_all));
                break;
            case MessagePreferences.VISIBLE_MESSAGES_NONE:
                this.mReadVisibleMessagesTextView.setText(
                        service.getString(R.string.settings_visible_messages_off));
                break;
        }

        int flaggedVisibleMessages = mTabView.getMessageContent().getFlaggedVisibleMessages();
        switch (flaggedVisibleMessages) {
            case MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY:
                this.mFlaggedVisibleMessagesTextView.setText(
                        service.getString(R.string.settings_visible_messages_today_yesterday_only));
                break;
            case MessagePreferences.VISIBLE_MESSAGES_ALL:
                this.mFlaggedVisibleMessagesTextView.setText(
                        service.getString(R.string.settings_visible_messages_all));
                break;
            case MessagePreferences.VISIBLE_MESSAGES_NONE:
                this.mFlaggedVisibleMessagesTextView.setText(
                        service.getString(R.string.settings_visible_messages_off));
                break;
        }

        mVisibleMessagesListSelector = new ListSelector(
                service,
                null,
                mVisibleMessagesItems,
                null,
                null,
                service.getString(R.string.settings_visible_messages_description));

        mShowTasksListSelector = new ListSelector(
                service,
                null,
                mShowTasksOptions,
                null,
                null,
                service.getString(R.string.settings_showtasks_description));

        mShowTasksView.setOnClickListener(this);

        // Widget panels and their settings views
        for (int i = 0; i <  mPanelNamesList.length; i++) {

            if (mPanelNamesList[i].equals(service.getString(R.string.panel_name_widgets))) {
                mViewPanelIndexMap.put(mWidgetsPanelTitleTextView, new Integer(i));
                mViewPanelIndexMap.put(mWidgetsPanelIconView, new Integer(i));

                // Titles must be non-null; an empty title shows placeholder text on screen while
                // mPanelTitlesList keeps the empty string.
                if (mPanelTitlesList[i].length() == 0) {
                    mWidgetsPanelTitleTextView.setText(R.string.settings_widgets_settings_title_empty);
                } else {
                    mWidgetsPanelTitleTextView.setText(mPanelTitlesList[i]);
                }

                // The icon comes from the panel's selected icon package and resource id, with the
                // selected widgets drawable also passed to getTabIcon.
                mWidgetsPanelIconView.setImageDrawable(mTabView.getTabIcon(
                        mPanelSelectedIconPackagesList[i],
                        mPanelSelectedIconsList[i],
                        R.drawable.ic_edge_widgets_icon_48dp_selected, false));

                // Listeners are attached only for accessible panels and cleared for the rest, so a
                // hidden row cannot open a rename or icon dialog.
                if (mPanelContentList[i].isPanelAccessible()) {
                    mWidgetsPanelView.setVisibility(View.VISIBLE);
                    mWidgetsPanelTitleTextView.setOnClickListener(this);
                    mWidgetsPanelIconView.setOnClickListener(this);
                    // The icon's content description repeats the title text shown beside it,
                    // placeholder included.
                    mWidgetsPanelIconView.setContentDescription(mWidgetsPanelTitleTextView.getText());
                } else {
                    // panel is not available so remove from view
                    mWidgetsPanelView.setVisibility(View.GONE);
                    mWidgetsPanelTitleTextView.setOnClickListener(null);
                    mWidgetsPanelIconView.setOnClickListener(null);
                }
            }

            // Same steps as the widgets panel above, for the slot whose name ends in 1.
            if (mPanelNamesList[i].equals(service.getString(R.string.panel_name_widgets) + "1")) {
                mViewPanelIndexMap.put(mWidgets1PanelTitleTextView, new Integer(i));
                mViewPanelIndexMap.put(mWidgets1PanelIconView, new Integer(i));

                if (mPanelTitlesList[i].length() == 0) {
                    mWidgets1PanelTitleTextView.setText(R.string.settings_widgets_settings_title_empty);
                } else {
                    mWidgets1PanelTitleTextView.setText(mPanelTitlesList[i]);
                }

                mWidgets1PanelIconView.setImageDrawable(mTabView.getTabIcon(
                        mPanelSelectedIconPackagesList[i],
                        mPanelSelectedIconsList[i],
                        R.drawable.ic_edge_widgets_icon_48dp_selected, false));

                if (mPanelContentList[i].isPanelAccessible()) {
                    mWidgets1PanelView.setVisibility(View.VISIBLE);
                    mWidgets1PanelTitleTextView.setOnClickListener(this);
                    mWidgets1PanelIconView.setOnClickListener(this);
                    mWidgets1PanelIconView.setContentDescription(mWidgets1PanelTitleTextView.getText());
                } else {
                    // panel is not available so remove from view
                    mWidgets1PanelView.setVisibility(View.GONE);
                    mWidgets1PanelTitleTextView.setOnClickListener(null);
                    mWidgets1PanelIconView.setOnClickListener(null);
                }
            }

            // Same steps for the slot whose name ends in 2.
            if (mPanelNamesList[i].equals(service.getString(R.string.panel_name_widgets) + "2")) {
                mViewPanelIndexMap.put(mWidgets2PanelTitleTextView, new Integer(i));
                mViewPanelIndexMap.put(mWidgets2PanelIconView, new Integer(i));

                if (mPanelTitlesList[i].length() == 0) {
                    mWidgets2PanelTitleTextView.setText(R.string.settings_widgets_settings_title_empty);
                } else {
                    mWidgets2PanelTitleTextView.setText(mPanelTitlesList[i]);
                }

                mWidgets2PanelIconView.setImageDrawable(mTabView.getTabIcon(
                        mPanelSelectedIconPackagesList[i],
                        mPanelSelectedIconsList[i],
                        R.drawable.ic_edge_widgets_icon_48dp_selected, false));

                if (mPanelContentList[i].isPanelAccessible()) {
                    mWidgets2PanelView.setVisibility(View.VISIBLE);
                    mWidgets2PanelTitleTextView.setOnClickListener(this);
                    mWidgets2PanelIconView.setOnClickListener(this);
                    mWidgets2PanelIconView.setContentDescription(mWidgets2PanelTitleTextView.getText());
                } else {
                    // panel is not available so remove from view
                    mWidgets2PanelView.setVisibility(View.GONE);
                    mWidgets2PanelTitleTextView.setOnClickListener(null);
                    mWidgets2PanelIconView.setOnClickListener(null);
                }
            }

            // Same steps for the slot whose name ends in 3.
            if (mPanelNamesList[i].equals(service.getString(R.string.panel_name_widgets) + "3")) {
                mViewPanelIndexMap.put(mWidgets3PanelTitleTextView, new Integer(i));
                mViewPanelIndexMap.put(mWidgets3PanelIconView, new Integer(i));

                if (mPanelTitlesList[i].length() == 0) {
                    mWidgets3PanelTitleTextView.setText(R.string.settings_widgets_settings_title_empty);
                } else {
                    mWidgets3PanelTitleTextView.setText(mPanelTitlesList[i]);
                }

                mWidgets3PanelIconView.setImageDrawable(mTabView.getTabIcon(
                        mPanelSelectedIconPackagesList[i],
                        mPanelSelectedIconsList[i],
                        R.drawable.ic_edge_widgets_icon_48dp_selected, false));

                if (mPanelContentList[i].isPanelAccessible()) {
                    mWidgets3PanelView.setVisibility(View.VISIBLE);
                    mWidgets3PanelTitleTextView.setOnClickListener(this);
                    mWidgets3PanelIconView.setOnClickListener(this);
                    mWidgets3PanelIconView.setContentDescription(mWidgets3PanelTitleTextView.getText());
                } else {
                    // panel is not available so remove from view
                    mWidgets3PanelView.setVisibility(View.GONE);
                    mWidgets3PanelTitleTextView.setOnClickListener(null);
                    mWidgets3PanelIconView.setOnClickListener(null);
                }
            }
        }
        mSetPermissionsButton.setOnClickListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes made elsewhere come back through the same update paths as user drags. Those
        // paths write only when the value or the bar differs, so when both already match nothing
        // is written again.
        if ("tab_affinity".equals(key)) {
            updateTabAffinity(mPreferences.getTabAffinity());
        } else if ("pedge_offset_vertical".equals(key)) {
            // Example: the offset changes to 100 while the bar shows 90, so update stores 100 and
            // moves the bar. setProgress then calls onProgressChanged with 100, and the second
            // update finds both values equal and stops.
            update(mPositionBar, mPreferences.getHandleVerticalOffset());
        } else if ("pedge_height".equals(key)) {
            update(mSizeBar, mPreferences.getHandleHeight());
        } else if ("pedge_transparency".equals(key)) {
            update(mTransparencyBar, mPreferences.getHandleTransparency());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls land here too, since fromUser is not checked; the
        // equality checks in update end that loop.
        if (seekBar == mPositionBar) {
            update(seekBar, progress);
        } else if (seekBar == mSizeBar) {
            // Adds the minimum back, turning bar progress into a real height before it is compared
            // with the stored one.
            update(seekBar, progress + mPreferences.getMinHandleHeight());
        } else if (seekBar == mTransparencyBar) {
            // Dividing by 100f makes the argument a float, which selects the float overload;
            // progress 50 becomes 0.5.
            update(seekBar, progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Locks the drawer while a bar is pressed or dragged, so the drag adjusts the bar instead of
     * moving the drawer. Only ACTION_UP or ACTION_CANCEL unlocks it. Returning false leaves the event to the
     * SeekBar.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Stop the drawer from opening/closing
                service.getMainView().lockDrawer();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Enable open/close on drawer
                service.getMainView().unlockDrawer();
                break;
        }

        // Do not consume, we only observe, the view will take what it need.
        return false;
    }

    /**
     * Highlights the chosen side with the active arrow and the value colour, and draws the other
     * side's arrow and text in white. The preference is written only when it differs, so a call
     * made from onSharedPreferenceChanged or query stores nothing.
     */
    private void updateTabAffinity(TabAffinity tabAffinity) {
        if (tabAffinity == TabAffinity.Left) {
            // The relative variant puts the left button's arrow at the start edge and the right
            // button's arrow at the end edge, both following the layout direction.
            mAlignLeftButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_arrow_left_active_24dp, 0, 0, 0);
            mAlignLeftButton.setTextColor(service.getResources().getColor(R.color.button_value_color, null));
            mAlignRightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_24dp, 0);
            mAlignRightButton.setTextColor(Color.WHITE);
        } else {
            mAlignLeftButton.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_arrow_left_24dp, 0, 0, 0);
            mAlignLeftButton.setTextColor(Color.WHITE);
            mAlignRightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right_active_24dp, 0);
            mAlignRightButton.setTextColor(service.getResources().getColor(R.color.button_value_color, null));
        }

        if (tabAffinity != mPreferences.getTabAffinity()) {
            mPreferences.setTabAffinity(tabAffinity);
        }
    }

    /**
     * Writes an integer bar setting only when the given value differs from the stored value or
     * from what the bar shows, then moves the bar to match. Bars other than position and size are
     * ignored by this overload.
     */
    private void update(SeekBar seekBar, int progress) {
        boolean update = false;

        if (seekBar == mPositionBar) {
            // The second condition still moves the bar when the preference already holds the value
            // but the bar lags behind.
            update = progress != mPreferences.getHandleVerticalOffset() || progress != mPositionBar.getProgress();
            if (update) {
                mPreferences.setHandleVerticalOffset(progress);
                mPositionBar.setProgress(progress);
            }
        } else if (seekBar == mSizeBar) {
            // The bar side is compared after adding the minimum, because the bar stores height
            // minus minimum.
            update = progress != mPreferences.getHandleHeight() || progress != mSizeBar.getProgress() + mPreferences.getMinHandleHeight();
            if (update) {
                // Moves the offset up by half the growth to keep the handle centred: a height
                // change from 80 to 100 gives a difference of 20, so an offset of 300 becomes 290.
                // Integer division drops the odd pixel, so a difference of 15 moves the offset by
                // 7.
                int heightDiff = progress - mPreferences.getHandleHeight();
                mPreferences.setHandleHeight(progress);
                mPreferences.setHandleVerticalOffset(mPreferences.getHandleVerticalOffset() - heightDiff / 2);
                mSizeBar.setProgress(progress - mPreferences.getMinHandleHeight());
                // A taller handle leaves less room below, so the position range must shrink after
                // every height change.
                updatePositionMax();
            }
        }
    }

    /**
     * Sets the position bar's max from the screen height less the handle height and the status bar
     * height, converted through the Utilities helpers. The progress is clamped before setMax so it
     * never exceeds the new max.
     */
    private void updatePositionMax() {
        int maxValue = Utilities.pxToDp(resources.getDisplayMetrics().heightPixels - Utilities.dpToPx(mPreferences.getHandleHeight()) - Utilities.getStatusBarHeight(mSettingsView.getResources()));
        if (maxValue < mPositionBar.getProgress()) {
            mPositionBar.setProgress(maxValue);
        }
        mPositionBar.setMax(maxValue);
    }

    /**
     * Writes the transparency only when the float differs from the stored value or the bar's
     * hundredths differ. The int cast truncates, so 0.509 shows as 50 on the bar while 0.509 is
     * stored.
     */
    private void update(SeekBar seekBar, float progress) {
        boolean update = false;
        if (seekBar == mTransparencyBar) {
            int intProgress = (int)(progress * 100f);
            update = progress != mPreferences.getHandleTransparency() || intProgress != mTransparencyBar.getProgress();
            if (update) {
                mPreferences.setHandleTransparency(progress);
                mTransparencyBar.setProgress(intProgress);
            }
        }
    }

    /**
     * Asks for confirmation before service.disableService runs; the negative button has no
     * listener, so cancelling only closes the dialog.
     */
    private void disableService() {

        AlertDialog.Builder alert = new AlertDialog.Builder(service);
        alert.setPositiveButton(R.string.dialog_remove, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                service.disableService();
            }
        });

        alert.setTitle(R.string.settings_remove_title);
        alert.setMessage(R.string.settings_remove_description);
        alert.setNegativeButton(R.string.dialog_cancel, null);

        // Now warn that you're going to disable this
        AlertDialog dialog = alert.create();
        // The dialog is built on the service context rather than an activity, so it needs a system
        // alert window type to be shown at all. Clearing the dim flag leaves the edge content
        // behind it undimmed.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        // The dialog is handed to the service like every dialog this class builds itself.
        service.setAlertDailog(dialog);
    }

    @Override
    public String getLogName() {
        return TAG;
    }

    /**
     * Brings the controls in line with the preferences through query before registering for change
     * callbacks, then clears the reload flag that localeChanged sets.
     */
    @Override
    public void load(boolean scrollToTop) {
        query(null, scrollToTop);
        if (scrollToTop) {
            scrollToTop();
        }
        mPreferences.registerListener(this);
        mShouldReload = false;
    }

    @Override
    public void refresh(boolean clearData) {
        // Always passes true, so every refresh detaches the tabs and re-attaches this content;
        // clearData only decides whether the view also scrolls to the top.
        query(null, true);
        if (clearData) {
            scrollToTop();
        }
    }

    /**
     * The profile argument is not used. The four update calls compare before writing, so repeated
     * queries store nothing while the controls and the preferences agree.
     */
    @Override
    protected void query(Profile profile, boolean scrollToTop) {
        updateTabAffinity(mPreferences.getTabAffinity());
        update(mPositionBar, mPreferences.getHandleVerticalOffset());
        update(mSizeBar, mPreferences.getHandleHeight());
        update(mTransparencyBar, mPreferences.getHandleTransparency());
        if (scrollToTop) {
            // Tabs are detached from TabView before this content attaches itself.
            mTabView.detachTabs();
            attach();
        }
    }

    @Override
    public void reset() {
        // Ends the callbacks started in load; without it, preference changes would keep moving
        // these bars after the content is reset.
        mPreferences.unregisterListener(this);
    }

    @Override
    public void clearData(Long contentFlags) {
        // Nothing to clear
    }

    @Override
    protected void performAttach() {
        // Only the settings layout is added; the toolbar and the web container are added by
        // performWebViewAttach.
        contentView.addView(mSettingsView);
        mWebViewAttached = false;
    }

    /**
     * Shows a page view in place of the settings layout. The container is created once and reused.
     * The WebView is rebuilt after every performDetach, because that method destroys it and sets
     * it to null. The container goes into contentView first and the toolbar last, so the toolbar
     * comes after the page in child order.
     */
    protected void performWebViewAttach() {

        // create the WebView container once
        if (mWebViewContainer == null) {
            mWebViewContainer = new RelativeLayout(service);
            // Called once, together with the first container creation, before any WebView exists.
            WebView.enableSlowWholeDocumentDraw();
        }
        if (mWebView == null) {
            // create and configure the WebView, showing a loading placeholder; other links open in the browser
            mWebView = new WebView(service);
            mWebView.setWebViewClient(new WebViewClient() {
                // Always returns true, so the WebView never follows a link by itself. The two
                // known pages are loaded explicitly with loadUrl; any other address hides the
                // content and starts an external activity for it as a new task.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.contains(URL_OSS_LICENSES) || (url.contains(URL_EULA))) {
                        view.loadUrl(url);
                    } else {
                        Intent browserLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        service.hideContent(true);
                        service.startActivityAsNewTask(new UserIntent(browserLaunch, null), "browser", null, false);
                    }
                    return true;
                }
            });
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().getDomStorageEnabled();

            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(true);
            mWebView.setBackgroundColor(Color.WHITE);
            // The placeholder stays until onClick calls loadUrl on the new WebView.
            mWebView.loadData(HTML_LOADING_START + service.getResources().getString(R.string.widget_loading) + HTML_LOADING_END, "text/html", null);

            mWebViewContainer.addView(mWebView);
        }

        // A fresh MATCH_PARENT layout is set first so that getLayoutParams returns RelativeLayout
        // params, which the cast on the next line and the margin setters need.
        mWebViewContainer.setLayoutParams(new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mWebViewContainer.getLayoutParams();
        // thin margins at either side
        int margin = (int)service.getResources().getDimension(R.dimen.list_item_padding_horizontal_thin);
        lp.setMarginStart(margin);
        lp.setMarginEnd(margin);
        mWebViewContainer.setLayoutParams(lp);
        contentView.addView(mWebViewContainer);
        // re-add the toolbar to the view
        contentView.addView(mToolbar);

        // Passes false, where returnToSettings passes true, to switch the tab visuals for the page
        // view.
        service.getMainView().updateTabVisuals(service.getMainView().getTabAffinity(), false);
        mWebViewAttached = true;
    }

    /**
     * Removes the settings layout, the toolbar and the page view. The WebView is taken out of its
     * container and then destroyed and nulled, so the next performWebViewAttach builds a new one.
     * The container object itself is kept for reuse.
     */
    @Override
    protected void performDetach() {
        contentView.removeView(mSettingsView);
        contentView.removeView(mToolbar);
        if(mWebView != null) {
            mWebView.clearCache(true);
            mWebView.loadUrl(HTML_CLEAR);
            // leave the loading placeholder in place of the page
            mWebView.loadData(HTML_LOADING_START + service.getResources().getString(R.string.widget_loading) + HTML_LOADING_END, "text/html", null);
            mWebViewContainer.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        if(mWebViewContainer != null) {
            contentView.removeView(mWebViewContainer);
        }
        mWebViewAttached = false;
    }

    public boolean isWebViewAttached() {
        return mWebViewAttached;
    }

    /**
     * Fades the settings layout and the toolbar; the web container is not touched.
     */
    @Override
    public void setAlpha(float alpha) {
        mSettingsView.setAlpha(alpha);
        mToolbar.setAlpha(alpha);
    }

    @Override
    public void scrollBy(int dx, int dy) {
        mSettingsView.scrollBy(dx, dy);
    }

    @Override
    public void scrollToTop() {
        // Scrolls up by a large fixed delta through scrollBy instead of jumping with scrollTo.
        scrollBy(0, -10000);
    }

    /**
     * The first if chain handles the alignment buttons, the remove button, permissions, the panel
     * chooser, the message rows, the tasks row and the widget rows. A separate chain below handles
     * the tab order, licence and terms rows, so a click is tested against both chains. The panel
     * chooser and the single-choice rows need the selectors that updateContentSettings creates.
     */
    @Override
    public void onClick(View view) {
        if (view == mAlignLeftButton) {
            updateTabAffinity(TabAffinity.Left);
        } else if (view == mAlignRightButton) {
            updateTabAffinity(TabAffinity.Right);
        } else if (view == mRemoveButton) {
            disableService();
        } else if (view == mSetPermissionsButton) {
            permissionHelper.openAppSettings();
        } else if (view == mPanelsView) {

            // The panel dialog requires between 1 and the tab view's max tab count selections and
            // shows the given error strings outside that range.
            mPanelsListSelector.getMultiSelectionData(
                    service.getString(R.string.settings_choose_tabs_dialog_title),
                    mSelectedPanelItems,
                    mSelectedPanelItemStatus,
                    panelsListOkClickHandler,
                    panelsListCancelClickHandler,
                    panelsListDismissClickHandler,
                    1,
                    service
                            .getMainView()
                            .getContentView()
                            .getTabView()
                            .getMaxTabCount(),
                    service.getString(R.string.settings_choose_tabs_min_error),
                    service.getString(R.string.settings_choose_tabs_max_error));

        } else if (view == mUnreadVisibleMessagesView) {
            // Turns the stored setting into its label so the dialog can preselect it. An unknown
            // value keeps the label chosen on the previous open, or null the first time; the read
            // and flagged rows below do the same.
            int unreadVisibleMessages = mTabView.getMessageContent().getUnreadVisibleMessages();
            switch (unreadVisibleMessages) {
                case MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY:
                    mSelectedUnreadVisibleMessages = mVisibleMessagesItems[0];
                    break;
                case MessagePreferences.VISIBLE_MESSAGES_ALL:
                    mSelectedUnreadVisibleMessages = mVisibleMessagesItems[1];
                    break;
                case MessagePreferences.VISIBLE_MESSAGES_NONE:
                    mSelectedUnreadVisibleMessages = mVisibleMessagesItems[2];
                    break;
            }

            mVisibleMessagesListSelector.getSingleSelectionData(
                    service.getString(R.string.settings_visible_messages_unread),
                    mSelectedUnreadVisibleMessages,
                    unreadVisibleMessagesItemClickHandler);
        } else if (view == mReadVisibleMessagesView) {
            int readVisibleMessages = mTabView.getMessageContent().getReadVisibleMessages();
            switch (readVisibleMessages) {
                case MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY:
                    mSelectedReadVisibleMessages = mVisibleMessagesItems[0];
                    break;
                case MessagePreferences.VISIBLE_MESSAGES_ALL:
                    mSelectedReadVisibleMessages = mVisibleMessagesItems[1];
                    break;
                case MessagePreferences.VISIBLE_MESSAGES_NONE:
                    mSelectedReadVisibleMessages = mVisibleMessagesItems[2];
                    break;
            }

            mVisibleMessagesListSelector.getSingleSelectionData(
                    service.getString(R.string.settings_visible_messages_read),
                    mSelectedReadVisibleMessages,
                    readVisibleMessagesItemClickHandler);
        } else if (view == mFlaggedVisibleMessagesView) {

            int flaggedVisibleMessages = mTabView.getMessageContent().getFlaggedVisibleMessages();
            switch (flaggedVisibleMessages) {
                case MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY:
                    mSelectedFlaggedVisibleMessages = mVisibleMessagesItems[0];
                    break;
                case MessagePreferences.VISIBLE_MESSAGES_ALL:
                    mSelectedFlaggedVisibleMessages = mVisibleMessagesItems[1];
                    break;
                case MessagePreferences.VISIBLE_MESSAGES_NONE:
                    mSelectedFlaggedVisibleMessages = mVisibleMessagesItems[2];
                    break;
            }

            mVisibleMessagesListSelector.getSingleSelectionData(
                    service.getString(R.string.settings_visible_messages_flagged),
                    mSelectedFlaggedVisibleMessages,
                    flaggedVisibleMessagesItemClickHandler);

        } else if (view == mShowTasksView) {
            mShowTasksListSelector.getSingleSelectionData(
                    service.getString(R.string.settings_showtasks_title),
                    mSelectedTasksTimeRange,
                    showTasksItemClickHandler);
        }
        // Each widget panel's title and icon views map to the panel's index
        else if ((view == mWidgetsPanelTitleTextView) || (view == mWidgets1PanelTitleTextView) || (view == mWidgets2PanelTitleTextView) || (view == mWidgets3PanelTitleTextView)) {
            // Only views registered in mViewPanelIndexMap by updateContentSettings get this
            // listener, so the lookup finds an index; an unregistered view would make intValue
            // throw NullPointerException.
            int index = mViewPanelIndexMap.get(view).intValue();
            String enteredTitle = mPanelTitlesList[index];
            // Each widget panel title is stored and refreshed independently
            getEnteredDataItem(service.getResources().getString(R.string.settings_widgets_rename_title),
                    enteredTitle, new WidgetsPanelTitleClickListener((TextView) view),
                    widgetsTitleCancelClickHandler);
        }
        else if((view == mWidgetsPanelIconView) || (view == mWidgets1PanelIconView)|| (view == mWidgets2PanelIconView)|| (view == mWidgets3PanelIconView))
        {
            int index = mViewPanelIndexMap.get(view).intValue();
            // Records which widget package the panel currently uses, so the icon dialog can mark
            // it. If no package matches, whatever this view had recorded earlier stays.
            for (int i = 0; i < mWidgetsPanelIconPackages.length; i++) {
                if (mWidgetsPanelIconPackages[i].equals(mPanelSelectedIconPackagesList[index])) {
                    mSelectedWidgetPanelIconPackages.put((ImageView)view,
                            mWidgetsPanelIconPackages[i]);
                }
            }
            // Whether the icons are shown as a list or a grid
            boolean isList = false;
            getSingleSelectionItemwithIcon(service.getString(R.string.settings_widgets_tab_icon_title),
                    mSelectedWidgetPanelIconPackages,new WidgetsPanelIconClickListener((ImageView)view), isList,(ImageView)view);

        }
        if(view==mTabOrderView){

            // The cancel button reuses the rename dialog's empty handler, so cancelling leaves the
            // order unchanged.
            getTabOrder(widgetsReorderListOkClickHandler, widgetsTitleCancelClickHandler);
        }
        else if (view == mOpenSourceLicensesView) {
            // Tears down the settings layout before building the page view; loadUrl then replaces
            // the loading placeholder.
            performDetach();
            performWebViewAttach();
            mWebView.loadUrl(URL_OSS_LICENSES);
        } else if (view == mTermsOfUseView) {
            performDetach();
            performWebViewAttach();
            mWebView.loadUrl(URL_EULA);
        }
    }

    /**
     * For each panel whose accessibility changes, fires a show or hide TabChangeEvent with the
     * panel label, then stores the flag for every panel. updateContentSettings runs after all the
     * setters, so the arrays it reloads reflect the new state before the tabs are rebuilt.
     */
    public DialogInterface.OnClickListener panelsListOkClickHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            for (int i = 0; i < mSelectedPanelItemStatus.length; i++) {
                if (mPanelContentList[i].isPanelAccessible() != mSelectedPanelItemStatus[i]) {
                    if (mSelectedPanelItemStatus[i]) {
                        TabChangeEvent.fire(
                                service,
                                "show",
                                mPanelContentList[i].getPanelLabel());
                    } else {
                        TabChangeEvent.fire(
                                service,
                                "hide",
                                mPanelContentList[i].getPanelLabel());
                    }
                }
                mPanelContentList[i].setPanelAccessible(mSelectedPanelItemStatus[i]);
            }
            updateContentSettings();
            mTabView.updateTabs();
        }
    };
    /**
     * Cancel and dismiss both reload the panel arrays from TabView, so the next dialog starts from
     * the panels' stored accessibility.
     */
    public DialogInterface.OnClickListener panelsListCancelClickHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            updateContentSettings();
        }
    };

    public DialogInterface.OnDismissListener panelsListDismissClickHandler = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            updateContentSettings();
        }
    };

    /**
     * Item indexes follow mVisibleMessagesItems: 0 today and yesterday, 1 all, 2 none. Any other
     * index changes nothing, but the dialog still closes and the rows are refreshed, which
     * rewrites the row's description. The read and flagged handlers below follow the same mapping.
     */
    public DialogInterface.OnClickListener unreadVisibleMessagesItemClickHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            // map the chosen item to its visible messages setting
            switch(item) {
                case 0:
                    mTabView.getMessageContent().setUnreadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY);
                    break;
                case 1:
                    mTabView.getMessageContent().setUnreadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_ALL);
                    break;

                case 2:
                    mTabView.getMessageContent().setUnreadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_NONE);
                    break;
            }
            // clear down after any of these selections
            dialog.dismiss();

            updateContentSettings();
        }
    };
    public DialogInterface.OnClickListener readVisibleMessagesItemClickHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            // map the chosen item to its visible messages setting
            switch(item) {
                case 0:
                    mTabView.getMessageContent().setReadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY);
                    break;
                case 1:
                    mTabView.getMessageContent().setReadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_ALL);
                    break;

                case 2:
                    mTabView.getMessageContent().setReadVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_NONE);
                    break;
            }
            // clear down after any of these selections
            dialog.dismiss();

            updateContentSettings();
        }
    };
    public DialogInterface.OnClickListener flaggedVisibleMessagesItemClickHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            // map the chosen item to its visible messages setting
            switch(item) {
                case 0:
                    mTabView.getMessageContent().setFlaggedVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_TODAY_YESTERDAY_ONLY);
                    break;
                case 1:
                    mTabView.getMessageContent().setFlaggedVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_ALL);
                    break;

                case 2:
                    mTabView.getMessageContent().setFlaggedVisibleMessages(MessagePreferences.VISIBLE_MESSAGES_NONE);
                    break;
            }
            // clear down after any of these selections
            dialog.dismiss();

            updateContentSettings();
        }
    };
    public DialogInterface.OnClickListener showTasksItemClickHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {

            // clear down after any of these selections
            dialog.dismiss();
        }
    };

    /**
     * Created by getSingleSelectionItemwithIcon and dismissed by WidgetsPanelIconClickListener, so
     * it must exist before an item in the icon dialog can be clicked.
     */
    AlertDialog mAlertSelectIcon;

    /**
     * Bound to one widget icon view; its index in mViewPanelIndexMap decides which panel an icon
     * choice updates.
     */
    public class WidgetsPanelIconClickListener implements
            RecyclerGridAdapter.ItemClickListener {

        private ImageView mImageView;

        WidgetsPanelIconClickListener(ImageView imageView) {
            mImageView = imageView;
        }
        /**
         * Closes the dialog and shows the chosen drawable at once, then updates the panel.
         * Position 0 clears both icon packages and restores the built-in widget drawables. Any
         * other position stores that app's package as both the selected and the normal icon
         * package, with ic_edge_widgets_icon_48dp as both resource ids. The package at that
         * position is recorded for this view, a changeIcon event is fired, and the settings and
         * tabs are refreshed.
         */
        public void onItemClick(View view, int position) {
            mAlertSelectIcon.dismiss();
            setSelectedWidgetsPanelIcon(mImageView, position);
            int index = mViewPanelIndexMap.get(mImageView).intValue();
            if (position == 0) {
                mPanelContentList[index].setPanelSelectedIconPackage("");
                mPanelContentList[index].setPanelSelectedIconResourceId(R.drawable.ic_edge_widgets_icon_48dp_selected);
                mPanelContentList[index].setPanelIconPackage("");
                mPanelContentList[index].setPanelIconResourceId(R.drawable.ic_edge_widgets_icon_48dp);
            } else {
                mPanelContentList[index].setPanelSelectedIconPackage(mWidgetsPanelIconPackages[position]);
                mPanelContentList[index].setPanelSelectedIconResourceId(R.drawable.ic_edge_widgets_icon_48dp);
                mPanelContentList[index].setPanelIconPackage(mWidgetsPanelIconPackages[position]);
                mPanelContentList[index].setPanelIconResourceId(R.drawable.ic_edge_widgets_icon_48dp);
            }
            mSelectedWidgetPanelIconPackages.put(mImageView, mWidgetsPanelIconPackages[position]);
            TabChangeEvent.fire(
                    service,
                    "changeIcon",
                    mPanelContentList[index].getPanelLabel());
            updateContentSettings();
            mTabView.updateTabs();
        }
    }

    /**
     * Bound to the title view whose rename dialog was opened. It reads the shared mEditText, which
     * holds the field of the most recent dialog.
     */
    public class WidgetsPanelTitleClickListener implements DialogInterface.OnClickListener {
        private TextView mTextView;

        WidgetsPanelTitleClickListener(TextView textView) {
            mTextView = textView;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Trims the entry, so "  Work  " is stored as "Work". An all-blank entry stores an
            // empty title and the view shows the placeholder text, as updateContentSettings also
            // does for empty titles.
            mWidgetsTitle = mEditText.getText().toString().trim();
            if (mWidgetsTitle.trim().length() > 0) {
                mTextView.setText(mWidgetsTitle);
            } else {
                mTextView.setText(R.string.settings_widgets_settings_title_empty);
            }
            int index = mViewPanelIndexMap.get(mTextView).intValue();
            mPanelContentList[index].setPanelTitle(mWidgetsTitle);

            TabChangeEvent.fire(
                    service,
                    "changeTitle",
                    mPanelContentList[index].getPanelLabel());
            // Refreshes the settings before the tabs so that mPanelTitlesList already holds the
            // new title.
            updateContentSettings();
            mTabView.updateTabs();
        }
    }
    /**
     * Empty handler shared by the rename dialog and the tab order dialog; the button alone closes
     * the dialog.
     */
    public DialogInterface.OnClickListener widgetsTitleCancelClickHandler = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
    };

    /**
     * Creates a dialog to select an icon from a list or a grid. The onClickListener parameter is used to handle
     * clicks on the items of the dialog.
     *
     * @param dialogTitle        the title of the dialog to be presented
     * @param selectedItems      the selected icon package per icon view
     * @param onClickListener    the listener of click events
     * @param isList             whether items are presented as a list or a grid
     * @param imageView          the icon view whose selection is shown
     **/
    public void getSingleSelectionItemwithIcon(String dialogTitle,HashMap<ImageView, String> selectedItems,
                                               RecyclerGridAdapter.ItemClickListener onClickListener, boolean isList, ImageView imageView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(service);
        builder.setTitle(dialogTitle);
        String selectedItem = null;
        // The selected item is specific to the given icon view
        if (selectedItems != null) {
            // Looks up the package recorded for this view so the adapter can mark the current
            // choice; with no entry the value stays null.
            selectedItem = selectedItems.get(imageView);
        }
        LayoutInflater inflater = (LayoutInflater) service.getSystemService(service.LAYOUT_INFLATER_SERVICE);
        // Borrows the reorder list layout for its RecyclerView.
        View dialogView = inflater.inflate(R.layout.view_reorder_list, null, false);
        RecyclerGridAdapter adapter =
                new RecyclerGridAdapter(mWidgetsPanelIconItems,mWidgetsPanelIconPackages,mWidgetsPanelIconImages,isList,service,selectedItem);
        adapter.setClickListener(onClickListener);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
        if(isList){
            recyclerView.setLayoutManager(new LinearLayoutManager(service));
        }
        else{
            // Grid with 4 columns
            recyclerView.setLayoutManager(new GridLayoutManager(service,4));
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        builder.setView(dialogView);
        mAlertSelectIcon = builder.create();
        mAlertSelectIcon.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlertSelectIcon.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mAlertSelectIcon.show();
        service.setAlertDailog(mAlertSelectIcon);
    }
    private AlertDialog mEditTextDialog;

    /**
     * Shows a single-line text dialog prefilled with enteredText, sending OK to onClickListener
     * and Cancel to the second listener. Each call creates a new EditText and a new dialog.
     * requestFocus runs after mEditTextDialog is assigned, because the focus listener reads
     * mEditTextDialog.
     */
    public void getEnteredDataItem(String dialogTitle, String enteredText,
                                   DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onDismissListener) {
        if (mEditTextDialog != null) {
            mEditTextDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(service);
        builder.setTitle(dialogTitle);
        mEditText = new EditText(service);
        mEditText.setSingleLine();
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Forces the soft keyboard visible whenever the hardware keyboard is not
                    // reported as exposed, so typing is possible without one.
                    if (service.getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
                        mEditTextDialog.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        mEditText.setFocusable(true);
        // Side padding is 6% of the screen width and top and bottom padding 2% of the screen
        // height.
        mEditText.setPadding((int) (service.getResources().getDisplayMetrics().widthPixels * EDIT_TEXT_MARGIN_WIDTH_PERCENT),
                (int) (service.getResources().getDisplayMetrics().heightPixels * EDIT_TEXT_MARGIN_HEIGHT_PERCENT),
                (int) (service.getResources().getDisplayMetrics().widthPixels * EDIT_TEXT_MARGIN_WIDTH_PERCENT),
                (int) (service.getResources().getDisplayMetrics().heightPixels * EDIT_TEXT_MARGIN_HEIGHT_PERCENT));
        // A null text leaves the field empty.
        if (enteredText != null) {
            mEditText.setText(enteredText);
        }
        builder.setView(mEditText);
        builder.setPositiveButton(R.string.dialog_ok, onClickListener);
        builder.setNegativeButton(R.string.dialog_cancel, onDismissListener);
        mEditTextDialog = builder.create();
        mEditTextDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mEditTextDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mEditTextDialog.show();
        mEditText.requestFocus();
        service.setAlertDailog(mEditTextDialog);
    }

     RecyclerListAdapter mRecyclerAdapter;
     private ItemTouchHelper mItemTouchHelper;
     private LinearLayout mTabOrderView;
     private LinearLayout mOpenSourceLicensesView;
     private LinearLayout mTermsOfUseView;
     Drawable[] mWidgetsPanelIconImages = null;
     Drawable[] mWidgetsPanelReorderListIcons = null;

    String[] mWidgetsPanelIconPackages = null;
    String[] mWidgetsPanelIconItems = null;
    /**
     * Display labels ordered by edge slot, rebuilt by updateContentSettings and by the reorder OK
     * handler.
     */
    String[] mWidgetsPanelReorderListItems = null;
    // Key: widget panel title or icon view, Value: Panel Index
    private HashMap<View, Integer> mViewPanelIndexMap;
    /**
     * Last title entered in a rename dialog, already trimmed.
     */
    private String mWidgetsTitle;

    /**
     * Shows the panels in a draggable list and hands OK and Cancel to the given listeners. The
     * icon array is allocated on first use and refilled from the panels' selected icons on each
     * call. The adapter gets this object as its drag-start listener, and the adapter is kept in
     * mRecyclerAdapter for the OK handler to read the new order.
     */
    public void getTabOrder(DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(service);

        LayoutInflater inflater = (LayoutInflater) service.getSystemService(service.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.view_reorder_list, null, false);
        builder.setTitle(R.string.settings_reorder_tabs);

        if(mWidgetsPanelReorderListIcons == null) {
            mWidgetsPanelReorderListIcons = new Drawable[mPanelNamesList.length];
        }
        for (int i = 0; i < mPanelNamesList.length; i++) {
            // The selected icon resource id is passed twice to getTabIcon, as the icon and again
            // as the third argument.
            mWidgetsPanelReorderListIcons[i] = mTabView.getTabIcon(mPanelSelectedIconPackagesList[i], mPanelSelectedIconsList[i], mPanelSelectedIconsList[i], false);
        }

        mRecyclerAdapter = new RecyclerListAdapter(this, service, mPanelDisplayLabelsList, mWidgetsPanelReorderListIcons, mPanelPositionsList);

        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(service.getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mRecyclerAdapter);
        // Attaching the ItemTouchHelper is what makes rows movable; onStartDrag forwards drag
        // starts from the adapter to it.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mRecyclerAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.dialog_ok, onClickListener);
        builder.setNegativeButton(R.string.dialog_cancel, onDismissListener);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        service.setAlertDailog(dialog);
    }
    /**
     * Reads the new order from the adapter and stores it on the panels. getItemPosition(i) is
     * treated as the former edge slot of the row now at i.
     */
    public DialogInterface.OnClickListener widgetsReorderListOkClickHandler = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int pos) {

            // Rebuilds the position-ordered label list from the adapter's rows.
            mWidgetsPanelReorderListItems = new String[mPanelTitlesList.length];
            for(int i = 0; i < mPanelTitlesList.length; i++){
                mWidgetsPanelReorderListItems[i] = mRecyclerAdapter.getItemLabel(mRecyclerAdapter.getItemPosition(i));
            }
            // For each row i, finds the panel j whose old slot equals that row's former slot and
            // moves it to slot i. With slots [0,1,2] and getItemPosition giving [2,0,1], panel 2
            // moves to 0, panel 0 to 1 and panel 1 to 2, and all three fire reposition. Matching
            // uses mPanelPositionsList as loaded by the last updateContentSettings, which runs
            // again afterwards.
            for(int i = 0; i < mPanelPositionsList.length; i++){
                int oldEdgePosition = mRecyclerAdapter.getItemPosition(i);
                for(int j = 0; j < mPanelPositionsList.length; j++) {
                    if (mPanelPositionsList[j] == oldEdgePosition) {
                        mPanelContentList[j].setPanelPosition(i);
                        if(oldEdgePosition != i) {
                            TabChangeEvent.fire(
                                    service,
                                    "reposition",
                                    mPanelContentList[j].getPanelLabel());
                        }
                    }
                }
            }
            updateContentSettings();
            // Refresh the tabs once the whole new order is applied
            mTabView.updateTabs();
        }
    };

    /**
     * selectedPosition indexes mWidgetsPanelIconImages, the same index the icon dialog reports.
     */
    public void setSelectedWidgetsPanelIcon(ImageView imageview, int selectedPosition) {

        imageview.setImageDrawable(mWidgetsPanelIconImages[selectedPosition]);

    }
    /**
     * Rebuilds the views and strings for a new locale. The content is detached if attached,
     * inflate re-creates every view, and the option arrays are overwritten in place.
     * updateContentSettings must follow inflate, because inflate replaces the views it fills and
     * wires. The content is reattached at the end only if it was attached before.
     */
    @Override
    public void localeChanged() {
        boolean wasAttached = isAttached();
        if (wasAttached) {
            detach();
        }
        inflate();
        mVisibleMessagesItems[0] = service.getString(R.string.settings_visible_messages_today_yesterday_only);
        mVisibleMessagesItems[1] = service.getString(R.string.settings_visible_messages_all);
        mVisibleMessagesItems[2] = service.getString(R.string.settings_visible_messages_off);
        mShowTasksOptions[0] = service.getString(R.string.settings_visible_tasks_all);
        mShowTasksOptions[1] = service.getString(R.string.settings_visible_tasks_today_tomorrow);
        mShowTasksOptions[2] = service.getString(R.string.settings_visible_tasks_none);
        updateContentSettings();
        mShouldReload = true;
        if (wasAttached) {
            attach();
        }
    }

    /**
     * Called through the reorder list adapter, which gets this object in getTabOrder;
     * mItemTouchHelper exists only after getTabOrder has run.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }
}
