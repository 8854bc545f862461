/*
 * Runs the Calendar tab: the constructor builds its views once, and each load resets and rebuilds
 * per-profile state, showing either a permission request or the event list. For each profile,
 * setupQueries gets a provider client for calendar instances, registers a content observer and
 * starts a loader. The loader fills the shared ContentToListItemAdapter, whose rows are arranged
 * by CalendarContentByProfile together with the task content's cached items. reset removes
 * listeners, provider clients, observers and adapters, and clearing the data view's adapter sends
 * the next reload back through full setup. Attach and detach move the toolbar, progress bar and
 * the data or permission view in and out of the shared content view, and the chosen profile is
 * kept in private shared preferences.
 */
package com.garrobex.productivityedge.content.calendar;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.productivityedge.ContentRecyclerView;
import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.ActionData;
import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.BaseContentObserver;
import com.garrobex.productivityedge.content.ConditionalReload;
import com.garrobex.productivityedge.content.ContentClickListener;
import com.garrobex.productivityedge.content.ContentToListItemAdapter;
import com.garrobex.productivityedge.content.DataAdapter;
import com.garrobex.productivityedge.content.EnableProgressBar;
import com.garrobex.productivityedge.content.IntentHelper;
import com.garrobex.productivityedge.content.PermissionListAdapter;
import com.garrobex.productivityedge.content.PermissionRequestData;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileToolbarController;
import com.garrobex.productivityedge.content.task.TaskContent;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Displays calendar data on the Calendar tab.
 */
public class CalendarContent extends BaseContent {
    /**
     * Returned as the log name and also passed to the click listener.
     */
    public static final String TAG = "CalendarContent";
    public static final String ICON_PACKAGE_NAME = "com.garrobex.calendar";

    /**
     * Private preferences file name; the key below holds the selected profile's serial number.
     */
    private static final String PREFERENCES = "preferences_calendar";
    private static final String PREFERENCES_VIEW    = "view";

    private final ViewGroup mToolbar;
    private final ContentRecyclerView mDataView;
    private final ViewGroup mPermissionsView;
    private final ListView mPermissionsList;

    /**
     * Each constructed instance owns its own progress view.
     */
    private FrameLayout mProgressBarView;

    private final SharedPreferences mPreferences;
    private final ProfileToolbarController mProfileToolbarController;
    private final ContentToListItemAdapter mDataAdapter;
    private final PermissionListAdapter mPermissionAdapter;
    private final IntentHelper mIntentHelper;
    private final ContentClickListener mClickListener;

    /**
     * Reloaded after every calendar reload; its by-profile view supplies the task rows shown under
     * the calendar events.
     */
    private TaskContent mTaskContent;

    /**
     * Restored from preferences at construction, and replaced by null whenever isValidProfile
     * rejects it.
     */
    private Profile mCurrentProfile;

    // For handling our calendar day icon
    private int mCurrentIconResourceId = -1;

    /**
     * One drawable per day of the month, indexed by day minus one; the 31 entries cover the
     * longest month.
     */
    private static final int[] mCalendarIconResourceIds = {
        R.drawable.app_icon_calendar_date_01,
        R.drawable.app_icon_calendar_date_02,
        R.drawable.app_icon_calendar_date_03,
        R.drawable.app_icon_calendar_date_04,
        R.drawable.app_icon_calendar_date_05,
        R.drawable.app_icon_calendar_date_06,
        R.drawable.app_icon_calendar_date_07,
        R.drawable.app_icon_calendar_date_08,
        R.drawable.app_icon_calendar_date_09,
        R.drawable.app_icon_calendar_date_10,
        R.drawable.app_icon_calendar_date_11,
        R.drawable.app_icon_calendar_date_12,
        R.drawable.app_icon_calendar_date_13,
        R.drawable.app_icon_calendar_date_14,
        R.drawable.app_icon_calendar_date_15,
        R.drawable.app_icon_calendar_date_16,
        R.drawable.app_icon_calendar_date_17,
        R.drawable.app_icon_calendar_date_18,
        R.drawable.app_icon_calendar_date_19,
        R.drawable.app_icon_calendar_date_20,
        R.drawable.app_icon_calendar_date_21,
        R.drawable.app_icon_calendar_date_22,
        R.drawable.app_icon_calendar_date_23,
        R.drawable.app_icon_calendar_date_24,
        R.drawable.app_icon_calendar_date_25,
        R.drawable.app_icon_calendar_date_26,
        R.drawable.app_icon_calendar_date_27,
        R.drawable.app_icon_calendar_date_28,
        R.drawable.app_icon_calendar_date_29,
        R.drawable.app_icon_calendar_date_30,
        R.drawable.app_icon_calendar_date_31,
    };

    // Saved state of the data list
    private Parcelable mListState = null;

    @Override
    public String getLogName() {
        return TAG;
    }

    /**
     * Every view is inflated with attachToRoot false, so nothing is visible until performAttach
     * adds it. The task content must already exist, because its by-profile view is wired into the
     * calendar adapter here. loadPreferences runs last, after mPreferences is set.
     */
    public CalendarContent(EdgeService service, ContentResolver contentResolver, LayoutInflater inflater,
            Resources resources, ViewGroup rootView, TaskContent taskContent) {
        super(service, contentResolver, inflater, resources, rootView, PermissionRequestData.PermissionRequestType.CALENDAR);

        // Floating Toolbar
        mToolbar = (ViewGroup) inflater.inflate(R.layout.content_floating_toolbar, rootView, false);
        mDataView = (ContentRecyclerView) inflater.inflate(R.layout.content_holder_recycler, contentView, false);
        mDataView.setLayoutManager(new LinearLayoutManager(service));
        mDataView.setVerticalScrollBarEnabled(false);

        // Permissions
        mPermissionsView = (ViewGroup) inflater.inflate(R.layout.content_holder_permission_request, contentView, false);
        mPermissionsList = (ListView)mPermissionsView.findViewById(R.id.content_permissions_request_list);

        // Setup our progress bar
        mProgressBarView = (FrameLayout) inflater.inflate(R.layout.content_holder_progressbar, contentView, false);
        ProgressBar progressBar = (ProgressBar) mProgressBarView.findViewById(R.id.indeterminateBar);
        // Single-entry tint list, so the indeterminate bar is drawn in the calendar progress
        // colour.
        progressBar.setIndeterminateTintList(new ColorStateList(new int[][]{{0}}, new int[]{service.getColor(R.color.calendar_progress_bar_color)}));

        mIntentHelper = new CalendarIntentHelper(service, resources);
        mClickListener = new ContentClickListener(service, mIntentHelper, permissionHelper, TAG);
        mPreferences = service.getSharedPreferences(PREFERENCES, android.content.Context.MODE_PRIVATE);
        // Default create-event action with a null profile; setupQueries adds one action per
        // profile.
        mProfileToolbarController = new ProfileToolbarController(mToolbar, inflater, resources, service.getPackageManager(), mClickListener, mIntentHelper,
                new ActionData(R.drawable.ic_add_white_24dp, R.color.calendar, R.string.create_calendar, R.string.create_calendar_parameter, mIntentHelper, null));
        mTaskContent = taskContent;
        mDataAdapter = new ContentToListItemAdapter(new DataAdapter(inflater, resources, badgeHelper),
                new CalendarContentByProfile(this, profileHelper, mIntentHelper, mTaskContent.getTaskContentByProfile()), mClickListener);
        mPermissionAdapter = new PermissionListAdapter(rootView.getContext(), permissionHelper, getPermissionRequestInfo());

        loadPreferences();
    }

    public TaskContent getTaskContent() {
        return mTaskContent;
    }

    /**
     * Full rebuild: reset clears the adapters, observers and clients first, so reload always takes
     * its first-time setup branch.
     */
    @Override
    public void load(boolean refresh) {
        if (isEnabled()) {

            reset();
            reload(refresh);
        }
    }

    @Override
    public void reload(boolean refresh) {
        if (isEnabled()) {
            // Recomputed on every call, so a permission granted or revoked since the last call
            // switches the view.
            mPermissionsNeeded = shouldRequestPermissions();

            if (mPermissionsNeeded) {
                setupPermissionsView();

                // Re-attaching is needed only on refresh, so the permission view replaces whatever
                // was attached before.
                if (refresh) {
                    // We need this as we use the tab object as it's updated.
                    service.getMainView().getContentView().getTabView().detachTabs();
                    attach();
                }
            } else {
                if (!mPermissionsNeeded) {
                    // The adapter differs only before the first setup or after reset has cleared
                    // it; this branch does the one-time listener registration.
                    if (mDataView.getAdapter() != mDataAdapter) {
                        service.registerMinuteListener(this);
                        service.registerDayListener(this);

                        if (refresh) {
                            // We need this as we use the tab object as it's updated.
                            service.getMainView().getContentView().getTabView().detachTabs();
                            attach();
                        }

                        enableProgress(true);
                        // setupQueries also installs mDataAdapter, so later reloads take the
                        // lighter else branch.
                        setupQueries(refresh);

                        // Check to ensure that the current profile is valid.
                        if (!profileHelper.isValidProfile(mCurrentProfile)) {
                            setCurrentProfile(null);
                        }

                        service.registerProfileListener(this);

                        // Reloaded without refresh so the task cache is current for the task
                        // section of the calendar list.
                        getTaskContent().reload(false);
                    } else {
                        // Already set up: just rerun a loader for each profile, using the provider
                        // clients stored earlier.
                        enableProgress(true);

                        for (Profile profile: profileHelper.getProfiles())
                        {
                            query(profile, refresh);
                        }

                        getTaskContent().reload(false);
                    }
                }
            }
        }
    }

    /**
     * Synchronized on this instance. It marks items for refresh, then refreshes every profile
     * (null) with the current attached state and no cache copy.
     */
    public synchronized void loadAll() {
        mDataAdapter.updateRefreshItems();
        refreshCalendarOnly(isAttached(), false, false, null);
    }

    @Override
    public void refresh(boolean isScreenChange, boolean storeCacheCopyFirst, Profile profile) {
        refreshCalendarOnly(true, isScreenChange, storeCacheCopyFirst, profile);
    }

    /**
     * Decides between a full load and a ConditionalReload. The permission path always detaches
     * tabs and reattaches, whereas reload does so only on refresh.
     */
    private void refreshCalendarOnly(boolean refresh, boolean fromScreenTurnedOn, boolean storeOldItemCache, Profile profile) {

        if (isEnabled()) {
            mPermissionsNeeded = shouldRequestPermissions();

            // Check to ensure that the current profile is valid.
            if (!profileHelper.isValidProfile(mCurrentProfile)) {
                setCurrentProfile(null);
            }

            if (mPermissionsNeeded) {
                setupPermissionsView();

                // We need this as we use the tab object.
                service.getMainView().getContentView().getTabView().detachTabs();
                attach();
            } else if (!mPermissionsNeeded) {
                if (mDataView.getAdapter() != mDataAdapter) {
                    // Before setup, a call without a cache-copy request does a full load(true);
                    // with one, a ConditionalReload runs for the given profile instead.
                    if (!storeOldItemCache) {
                        load(true);
                    } else {
                        ConditionalReload loader = new ConditionalReload(this, mDataAdapter, mIntentHelper, profileHelper, profile, true, fromScreenTurnedOn);
                        loader.execute();
                    }
                } else {
                    // Once set up, every refresh goes through ConditionalReload, scoped to the
                    // given profile.
                    ConditionalReload loader = new ConditionalReload(this, mDataAdapter, mIntentHelper, profileHelper, profile, true, fromScreenTurnedOn);
                    loader.execute();
                }
            }
        }
    }

    /**
     * The title formats the permission type name into the title string. Tagging the button with
     * the request data tells the shared click listener what to request.
     */
    public void setupPermissionsView() {
        mPermissionsList.setAdapter(mPermissionAdapter);

        PermissionRequestData permissionRequestData = getPermissionRequestInfo();

        TextView title = (TextView) mPermissionsView.findViewById(R.id.content_permissions_request_title);
        String titleText = resources.getString(permissionRequestData.permissionRequestTitleResourceId, resources.getString(permissionRequestData.permissionRequestTypeResourceId));
        title.setText(titleText);

        Button setPermissionButton = (Button) mPermissionsView.findViewById(R.id.content_permissions_request_allow);
        setPermissionButton.setTag(permissionRequestData);
        setPermissionButton.setOnClickListener(mClickListener);
    }

    /**
     * Makes two passes over the profiles. Pass 0 takes the profiles whose isManagedProfile equals
     * isRTLLayout() and pass 1 takes the rest. In a left-to-right layout, non-managed profiles are
     * set up before managed ones; in RTL the order is reversed. This order decides the order of
     * the toolbar profile actions and of the observers.
     */
    public void setupQueries(boolean refresh) {
        boolean isOuterProfileWorkingFlag;

        mDataView.setAdapter(mDataAdapter);

        //Device profile goes last in an RTL working environment, and first in all other layouts
        for (int i = 0; i <= 1 ; i++) {

            if (!mPermissionsNeeded) {

                for (Profile profile : profileHelper.getProfiles()) {

                    //Invert the flag for the massaged looping logic, so if RTL layout, start with work, otherwise start with device
                    if (i == 0) {
                        isOuterProfileWorkingFlag = isRTLLayout();
                    } else {
                        isOuterProfileWorkingFlag = !isRTLLayout();
                    }

                    //Kick off the observer content queries in the correct order.
                    if (profileHelper.isManagedProfile(profile) == isOuterProfileWorkingFlag) {
                        mProfileToolbarController.addProfile(new ActionData(
                                profileHelper.isManagedProfile(profile) ? R.drawable.ic_calendar_work_white_24dp : R.drawable.ic_calendar_white_24dp, R.color.calendar,
                                R.string.create_calendar, R.string.create_calendar_parameter, mIntentHelper, profile));

                        BaseContentObserver observer = new BaseContentObserver(this, profile);
                        observers.add(observer);

                        // The map is stored even when acquiring the client returns null, so the
                        // profile always has an entry, possibly empty; query checks only that the
                        // map exists.
                        HashMap<String, ContentProviderClient> clientMap = new HashMap<>();
                        ContentProviderClient providerClient = Utilities.safeAcquireUnstableContentProviderClient(contentResolver, Utilities.getProfileUri(CalendarContract.Instances.CONTENT_URI, observer.profile));
                        if (providerClient != null) {
                            clientMap.put(DEFAULT_CONTENT_PROVIDER, providerClient);
                        }
                        providerClients.put(observer.profile, clientMap);

                        // The first query runs before the observer is registered; later changes
                        // reach this content through the observer.
                        query(observer.profile, refresh);

                        // Registered on the Instances URI with descendants enabled, scoped to the
                        // observer's profile.
                        Utilities.safeRegisterContentObserver(contentResolver, CalendarContract.Instances.CONTENT_URI, true, observer, observer.profile);
                    }
                }
            }
        }
    }

    /**
     * mCurrentIconResourceId starts at -1, so the first call always updates it. After that, tabs
     * are refreshed only when the day of the month changes, e.g. 31 to 1. The null checks cover a
     * main view, content view or tab view that does not exist yet.
     */
    @Override
    public boolean containsExpiredItems(boolean isDayChange) {

        // We need to check and see if our day has changed.
        int newIconResourceId = getCurrentDayIconResourceId();

        if (mCurrentIconResourceId != newIconResourceId) {
            mCurrentIconResourceId = newIconResourceId;

            if (service.getMainView() != null && service.getMainView().getContentView() != null &&
                    service.getMainView().getContentView().getTabView() != null) {
                service.getMainView().getContentView().getTabView().updateTabs();
            }
        }

        // Whether items have expired is decided by the adapter; the icon check above only has the
        // side effect of updating the tabs.
        return mDataAdapter.containsExpiredItems(isDayChange);
    }

    @Override
    public void refreshTimeData() {
        if (isEnabled()) {
            mDataAdapter.refreshTimeData();
        }
    }

    /**
     * Needs both the adapter and this profile's client map from setupQueries. After reset clears
     * the map, or for a profile that was never set up, it logs the same warning and starts no
     * loader.
     */
    @Override
    protected void query(Profile queryProfile, boolean refresh) {

        if (mDataAdapter != null && providerClients.get(queryProfile) != null) {
            startLoader(queryProfile, mFactory.getCalendarLoader(this, service, queryProfile,
                    providerClients.get(queryProfile), mDataAdapter, refresh));
        } else {
            Log.w(TAG, "Null data adapter during query().");
        }
    }

    /**
     * The order matters: clients are closed while the observers list still holds the profiles used
     * to look them up. Clearing the data view's adapter makes the next reload run full setup, and
     * the saved list state is discarded.
     */
    @Override
    public void reset() {
        // Cancel all the async tasks.
        stopLoaders();

        service.unregisterMinuteListener(this);
        service.unregisterDayListener(this);
        service.unregisterProfileListener(this);

        mProfileToolbarController.clearProfiles();

        for (BaseContentObserver contentObserver : observers) {
            HashMap<String, ContentProviderClient> providerClientMap = providerClients.get(contentObserver.profile);

            if (providerClientMap != null) {
                Utilities.safeClose(providerClientMap.get(DEFAULT_CONTENT_PROVIDER));
            }
        }

        providerClients.clear();

        for (BaseContentObserver contentObserver : observers) {
            Utilities.safeUnregisterContentObserver(contentResolver, contentObserver);
        }

        observers.clear();
        mDataView.setAdapter(null);
        mPermissionsList.setAdapter(null);

        if (mDataAdapter.shouldResetProfiles()) {
            mDataAdapter.resetProfiles();
        }

        mListState = null;
    }

    /**
     * The serial number is mapped to a profile before the adapter drops that profile's refresh
     * items.
     */
    @Override
    public void clearData(Long userSerialNumber) {
        mDataAdapter.clearRefreshItems(profileHelper.getProfileFromSerialNumber(userSerialNumber));
    }

    /**
     * Detaching first keeps addView from being given a view that already has a parent, which
     * Android rejects. Exactly one of the data view and the permission view is then added.
     */
    @Override
    protected void performAttach() {
        if (mDataView.getParent() != null || mPermissionsView.getParent() != null) {
            performDetach();
        }

        mProfileToolbarController.configureProfiles();

        if (mPermissionsNeeded) {
            // This second detach also records the list state before the permission view goes in.
            performDetach();
            contentView.addView(mPermissionsView);
        } else {
            contentView.addView(mDataView);
        }

        // Setup and add the progress bar.
        mProgressBarView.setVisibility(View.GONE);
        contentView.addView(mProgressBarView);

        // Always reattach the toolbar.
        contentView.addView(mToolbar);
    }

    /**
     * Progress is switched through an EnableProgressBar task rather than by setting the view's
     * visibility here.
     */
    @Override
    protected void performEnableProgress(boolean enable) {
        EnableProgressBar loader = new EnableProgressBar(this, mProgressBarView, enable);
        loader.execute();
    }

    /**
     * The list state is saved before removal. All four views are removed whichever of them are
     * attached.
     */
    @Override
    protected void performDetach() {
        // Store the state of our list
        mListState = mDataView.onSaveInstanceState();
        contentView.removeView(mToolbar);
        contentView.removeView(mProgressBarView);
        contentView.removeView(mDataView);
        contentView.removeView(mPermissionsView);
    }

    /**
     * The progress bar view is not faded with the other views.
     */
    @Override
    public void setAlpha(float alpha) {
        mToolbar.setAlpha(alpha);
        mDataView.setAlpha(alpha);
        mPermissionsView.setAlpha(alpha);
    }

    @Override
    public void scrollBy(int x, int y) {
        mDataView.safeScrollBy(x, y);
    }

    @Override
    public void scrollToTop() {
        mDataView.scrollToPosition(0);
    }

    @Override
    public void fling(int x, int y) {
        mDataView.safeFling(x, y);
    }

    /**
     * Both a missing key and a stored -1 give a null current profile; any other value is looked up
     * by serial number.
     */
    private void loadPreferences() {
        if (mPreferences.contains(PREFERENCES_VIEW)) {
            long profile = mPreferences.getLong(PREFERENCES_VIEW, -1);
            if (profile == -1){
                mCurrentProfile = null;
            } else {
                mCurrentProfile = profileHelper.getProfileFromSerialNumber(profile);
            }
        } else {
            mCurrentProfile = null;
        }
    }

    /**
     * Removing the key for null makes loadPreferences return null after a restart. apply writes in
     * the background, and the adapter gets the new profile in the same call.
     */
    private void setCurrentProfile(Profile newProfile) {
        if (newProfile == null) {
            mPreferences.edit().remove(PREFERENCES_VIEW).apply();
        } else {
            mPreferences.edit().putLong(PREFERENCES_VIEW, newProfile.userSerialNumber).apply();
        }

        mCurrentProfile = newProfile;
        mDataAdapter.setCurrentProfile(mCurrentProfile);
    }

    /**
     * Built fresh on each call; used by the permission adapter and by setupPermissionsView.
     */
    private PermissionRequestData getPermissionRequestInfo()
    {
        return new PermissionRequestData(PermissionRequestData.PermissionRequestType.CALENDAR, R.string.request_permission_list_title, R.string.type_calendar);
    }

    @Override
    public String getPanelIconPackage() {
        return mIconPackage;
    }

    @Override
    public int getPanelIconResourceId() {
        return getCurrentDayIconResourceId();
    }

    @Override
    public String getPanelSelectedIconPackage() {
        return mSelectedIconPackage;
    }

    /**
     * The selected icon is the same day-of-month icon as the unselected one.
     */
    @Override
    public int getPanelSelectedIconResourceId() {
        return getPanelIconResourceId();
    }

    /**
     * DAY_OF_MONTH in the default time zone runs from 1 to 31 and is shifted to a zero-based
     * index, e.g. day 7 gives index 6, which is app_icon_calendar_date_07.
     */
    public static int getCurrentDayIconResourceId() {
        int day = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_MONTH);

        return mCalendarIconResourceIds[day - 1];
    }
}
