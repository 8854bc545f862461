/*
 * Runs the task panel of the edge service. The constructor builds the recycler,
 * permission-request, progress-bar and floating-toolbar views once, and each load, reload or
 * refresh then decides whether the panel shows the permission request or the task list. Once
 * permissions are granted, setupQueries opens one provider client and registers one content
 * observer per profile, stores them in the inherited providerClients and observers collections,
 * and starts a task loader per profile that feeds the shared ContentToListItemAdapter. Having that
 * adapter set on mDataView marks the queries as already set up, so later reloads only re-query
 * each profile. reset stops the loaders, unregisters the listeners, closes the clients and
 * unregisters the observers, so the next load rebuilds everything.
 */
package com.garrobex.productivityedge.content.task;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import com.garrobex.productivityedge.content.calendar.CalendarContent;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.task.provider.TaskListItemContract;

import java.util.HashMap;
import java.util.List;

public class TaskContent extends BaseContent {
    public static final String TAG = "TaskContent";
    public static final String ICON_PACKAGE_NAME = "com.garrobex.tasks";

    /**
     * Name of the private preferences file and the key in it that holds the user serial number of
     * the chosen profile view.
     */
    private static final String PREFERENCES = "preferences_tasks";
    private static final String PREFERENCES_VIEW = "view";

    /**
     * Each constructed instance owns its own progress view.
     */
    private FrameLayout mProgressBarView;

    /**
     * The views below are inflated with attachToRoot false, so performAttach alone decides which
     * of them are in contentView and in what order.
     */
    private final ViewGroup mToolbar;
    private final ContentRecyclerView mDataView;
    private final ViewGroup mPermissionsView;
    private final ListView mPermissionsList;

    private final ContentClickListener mClickListener;
    private final IntentHelper mIntentHelper;
    private final ProfileToolbarController mProfileToolbarController;
    private final SharedPreferences mPreferences;

    private final ContentToListItemAdapter mDataAdapter;
    private final PermissionListAdapter mPermissionAdapter;

    /**
     * Built before mDataAdapter because the adapter takes it as its content source, and it must
     * exist before setCalendarContent is called.
     */
    private TaskContentByProfile mTaskContentByProfile;

    /**
     * Restored from preferences in the constructor and written only through setCurrentProfile, so
     * the stored key and this field stay in step.
     */
    private Profile mCurrentProfile;

    public TaskContent(EdgeService service, ContentResolver contentResolver,
            LayoutInflater inflater, Resources resources, ViewGroup contentView) {
        super(service, contentResolver, inflater, resources, contentView,
                PermissionRequestData.PermissionRequestType.TASK);

        mToolbar = (ViewGroup)inflater.inflate(R.layout.content_floating_toolbar, contentView,
                false);

        mDataView = (ContentRecyclerView)inflater.inflate(R.layout.content_holder_recycler,
                this.contentView, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(service);

        mDataView.setLayoutManager(layoutManager);
        mDataView.setVerticalScrollBarEnabled(false);

        mPermissionsView = (ViewGroup)inflater.inflate(R.layout.content_holder_permission_request,
                this.contentView, false);
        mPermissionsList = (ListView)mPermissionsView
                .findViewById(R.id.content_permissions_request_list);

        mProgressBarView = (FrameLayout) inflater.inflate(R.layout.content_holder_progressbar,
                this.contentView, false);

        ProgressBar indeterminateBar = (ProgressBar) mProgressBarView.findViewById(R.id.indeterminateBar);
        // Tints the indeterminate spinner with the calendar progress color through a one-entry
        // ColorStateList, so the progress view matches the calendar panel.
        indeterminateBar.setIndeterminateTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{ service.getColor(R.color.calendar_progress_bar_color)}));

        mIntentHelper = new TaskIntentHelper(service);
        mClickListener = new ContentClickListener(service, mIntentHelper, permissionHelper, TAG);

        mPreferences = service.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        mProfileToolbarController = new ProfileToolbarController(mToolbar, inflater, resources,
                service.getPackageManager(), mClickListener, mIntentHelper, new ActionData(
                        R.drawable.ic_add_white_24dp, R.color.tasks, R.string.create_tasks,
                        R.string.create_tasks_parameter, mIntentHelper, null));

        // Must come before mDataAdapter is built, which takes it as its content source.
        mTaskContentByProfile = new TaskContentByProfile(this, profileHelper, mIntentHelper);

        mDataAdapter = new ContentToListItemAdapter(new DataAdapter(inflater,
                resources, badgeHelper), mTaskContentByProfile, mClickListener);

        mPermissionAdapter = new PermissionListAdapter(contentView.getContext(), permissionHelper,
                getPermissionRequestInfo());

        // Runs last because it needs mPreferences and the inherited profileHelper to resolve the
        // stored serial number into a profile.
        loadPreferences();
    }

    public TaskContentByProfile getTaskContentByProfile() {
        return mTaskContentByProfile;
    }

    public void setCalendarContent(CalendarContent calendarContent) {
        mTaskContentByProfile.setCalendarContent(calendarContent);
    }

    @Override
    public String getLogName() {
        return TAG;
    }

    @Override
    public void load(boolean detachAfterLoad) {
        if(isEnabled()) {
            reset();
            reload(detachAfterLoad);
        }
    }

    @Override
    public void reload(boolean detachAfterLoad) {
        if(isEnabled()) {
            mPermissionsNeeded = shouldRequestPermissions();

            if (mPermissionsNeeded) {
                setupPermissionsView();

                // Tabs are detached before attach so the permission view takes their place.
                // Without detachAfterLoad the view is only prepared for a later attach.
                if (detachAfterLoad) {
                    service.getMainView().getContentView().getTabView().detachTabs();
                    attach();
                }
            } else if (!mPermissionsNeeded) {
                if(mDataView.getAdapter() != mDataAdapter) {
                    service.registerMinuteListener(this);
                    service.registerDayListener(this);

                    if (detachAfterLoad) {
                        service.getMainView().getContentView().getTabView().detachTabs();
                        attach();
                    }

                    // Progress is shown before setupQueries starts the loaders, so it is on screen
                    // while they run.
                    enableProgress(true);

                    setupQueries(detachAfterLoad);

                    // A stored profile that no longer exists is dropped, which also removes the
                    // preference key.
                    if (!profileHelper.isValidProfile(mCurrentProfile)) {
                        setCurrentProfile(null);
                    }

                    service.registerProfileListener(this);
                } else {
                    enableProgress(true);

                    List<Profile> profiles = profileHelper.getProfiles();

                    for (Profile profile : profiles) {
                        query(profile, detachAfterLoad);
                    }
                }
            }
        }
    }

    @Override
    public void refresh(final boolean scrollToTop, boolean enableProgress, Profile p) {
        if(isEnabled()) {
            mPermissionsNeeded = shouldRequestPermissions();

            if (!profileHelper.isValidProfile(mCurrentProfile)) {
                setCurrentProfile(null);
            }

            if (mPermissionsNeeded) {
                setupPermissionsView();
                service.getMainView().getContentView().getTabView().detachTabs();

                attach();
            } else if (!mPermissionsNeeded){
                if(mDataView.getAdapter() != mDataAdapter && !enableProgress) {
                    load(true);
                } else {
                    ConditionalReload loader = new ConditionalReload(this, mDataAdapter, mIntentHelper,
                        profileHelper, p, true, scrollToTop);

                    loader.execute();
                }
            }
        }
    }

    /**
     * The title resource is a format string that takes the type string as its argument, so the
     * same title can name tasks here. The request data is stored as the button's tag, so the
     * shared click listener knows which permission to ask for.
     */
    public void setupPermissionsView() {

        mPermissionsList.setAdapter(mPermissionAdapter);
        PermissionRequestData permissionRequestData = getPermissionRequestInfo();

        TextView title = (TextView)mPermissionsView
                .findViewById(R.id.content_permissions_request_title);
        String titleText = resources.getString(permissionRequestData.permissionRequestTitleResourceId,
                resources.getString(permissionRequestData.permissionRequestTypeResourceId));
        title.setText(titleText);

        Button setPermissionButton = (Button)mPermissionsView
                .findViewById(R.id.content_permissions_request_allow);
        setPermissionButton.setTag(permissionRequestData);
        setPermissionButton.setOnClickListener(mClickListener);
    }

    public void setupQueries(boolean detachAfterLoad) {

        mDataView.setAdapter(mDataAdapter);
        // Two passes so that personal and work profiles are added in layout-direction order
        for (int profileIgnoreIndex = 0; profileIgnoreIndex <= 1; profileIgnoreIndex++) {
            if (!mPermissionsNeeded) {
                List<Profile> profiles = profileHelper.getProfiles();
                for (Profile profile : profiles) {
                    boolean includeProfile;

                    // Worked trace: in LTR, pass 0 gives includeProfile false and so picks
                    // personal (unmanaged) profiles, and pass 1 gives true and picks managed ones.
                    // In RTL, pass 0 gives true (managed first) and pass 1 gives false (personal).
                    if (profileIgnoreIndex == 0) {
                        includeProfile = isRTLLayout();
                    } else if (!isRTLLayout()) {
                        includeProfile = true;
                    } else {
                        includeProfile = false;
                    }

                    if (profileHelper.isManagedProfile(profile) == includeProfile) {

                        mProfileToolbarController.addProfile(new ActionData(
                                profileHelper.isManagedProfile(profile) ?
                                R.drawable.ic_tasks_work_white_24dp : R.drawable.ic_tasks_white_24dp,
                                R.color.tasks,
                                R.string.create_tasks,
                                R.string.create_tasks_parameter,
                                mIntentHelper,
                                profile));

                        BaseContentObserver observer = new BaseContentObserver(this, profile);
                        observers.add(observer);

                        // A map is stored even when no client could be acquired. It is then empty,
                        // and query still finds a non-null entry for this profile.
                        HashMap<String, ContentProviderClient> providerClientMap = new HashMap<>();
                        ContentProviderClient client = Utilities
                                .safeAcquireUnstableContentProviderClient(contentResolver,
                                        Utilities.getProfileUri(TaskListItemContract.CONTENT_URI,
                                                observer.profile));
                        if (client != null) {
                            providerClientMap.put(DEFAULT_CONTENT_PROVIDER, client);
                        }
                        providerClients.put(observer.profile, providerClientMap);

                        // The profile is queried before its observer is registered, so the first
                        // load does not wait for a change notification.
                        query(observer.profile, detachAfterLoad);

                        // Registered on the base content URI with descendants included, and passed
                        // the observer's profile.
                        Utilities.safeRegisterContentObserver(contentResolver,
                                TaskListItemContract.CONTENT_URI, true, observer, observer.profile);
                    }
                }
            }
        }
    }

    @Override
    public boolean containsExpiredItems(boolean dayChanged) {
        return mDataAdapter.containsExpiredItems(dayChanged);
    }

    @Override
    public void refreshTimeData() {
        if(isEnabled()) {
            mDataAdapter.refreshTimeData();
        }
    }

    @Override
    protected void query(Profile profile, boolean loadWithAttach) {
        if(mDataAdapter != null && providerClients.get(profile) != null) {
            startLoader(profile, mFactory.getTaskLoader(this, service, profile, providerClients.get(profile),
                    mDataAdapter, loadWithAttach));
        } else {
            Log.w(TAG, "Null data adapter during query().");
        }
    }

    @Override
    protected void performAttach() {
        mProfileToolbarController.configureProfiles();

        if (mPermissionsNeeded) {
            // Removes all four views before the permission view is added, so the data view and any
            // earlier copies are not left in contentView.
            performDetach();
            contentView.addView(mPermissionsView);
        } else {
            contentView.addView(mDataView);
        }

        // Added hidden. Only performEnableProgress makes it visible.
        mProgressBarView.setVisibility(View.GONE);
        contentView.addView(mProgressBarView);

        contentView.addView(mToolbar);
    }

    @Override
    protected void performEnableProgress(boolean enable) {
        EnableProgressBar loader = new EnableProgressBar(this, mProgressBarView, enable);
        loader.execute();
    }

    @Override
    protected void performDetach() {
        contentView.removeView(mToolbar);
        contentView.removeView(mProgressBarView);
        contentView.removeView(mDataView);
        contentView.removeView(mPermissionsView);
    }

    @Override
    public void setAlpha(float alpha) {
        mToolbar.setAlpha(alpha);
        mDataView.setAlpha(alpha);
        mPermissionsView.setAlpha(alpha);
    }

    @Override
    public void scrollBy(final int x, final int y) {
        mDataView.safeScrollBy(x, y);
    }

    @Override
    public void scrollToTop() {
        mDataView.scrollToPosition(0);
    }

    @Override
    public void fling(final int velocityX, final int velocityY) {
        mDataView.safeFling(velocityX, velocityY);
    }

    @Override
    public void reset() {
        stopLoaders();

        service.unregisterMinuteListener(this);
        service.unregisterMinuteListener(this);
        service.unregisterDayListener(this);
        service.unregisterProfileListener(this);

        mProfileToolbarController.clearProfiles();

        // Clients are closed through each observer's profile key before providerClients is
        // cleared. Clearing first would lose the handles.
        for(BaseContentObserver observer : observers) {
            HashMap<String, ContentProviderClient> providerClientMap = providerClients.get(observer.profile);
            if (providerClientMap != null) { Utilities.safeClose(providerClientMap.get(DEFAULT_CONTENT_PROVIDER)); }
        }
        providerClients.clear();

        for(BaseContentObserver observer : observers) {
            Utilities.safeUnregisterContentObserver(contentResolver, observer);
        }
        observers.clear();

        // With no adapter on mDataView, the next reload takes the full setup path again.
        mDataView.setAdapter(null);
        mPermissionsList.setAdapter(null);

        if(mDataAdapter.shouldResetProfiles()) {
            mDataAdapter.resetProfiles();
        }
    }

    @Override
    public void clearData(Long serialNumber) {
        mDataAdapter.clearRefreshItems(profileHelper.getProfileFromSerialNumber(serialNumber));
    }

    private void loadPreferences() {
        // A missing key and a stored -1 both mean no chosen profile. The serial number comes from
        // Profile.userSerialNumber as written by setCurrentProfile.
        if (mPreferences.contains(PREFERENCES_VIEW)) {
            long serialNumber = mPreferences.getLong(PREFERENCES_VIEW, -1);
            if (serialNumber == -1) {
                mCurrentProfile = null;
            } else {
                mCurrentProfile = profileHelper.getProfileFromSerialNumber(serialNumber);
            }
        } else {
            mCurrentProfile = null;
        }
    }

    private void setCurrentProfile(Profile profile) {
        // A null profile removes the key instead of storing -1, and loadPreferences reads a
        // missing key back as null. apply writes asynchronously.
        if (profile == null) {
            mPreferences.edit().remove(PREFERENCES_VIEW).apply();
        } else {
            mPreferences.edit().putLong(PREFERENCES_VIEW, profile.userSerialNumber).apply();
        }

        mCurrentProfile = profile;
        // The adapter receives the same profile, so the preference, this field and the list stay
        // in agreement.
        mDataAdapter.setCurrentProfile(mCurrentProfile);
    }

    private PermissionRequestData getPermissionRequestInfo() {
        // Builds a new request object on every call, pairing the task permission type with the
        // list title and the tasks type name.
        PermissionRequestData permissionData = new PermissionRequestData(
                PermissionRequestData.PermissionRequestType.TASK, R.string.request_permission_list_title,
                R.string.type_tasks);

        return permissionData;
    }

}
