/*
 * Runs the messages panel: the constructor inflates the toolbar, recycler list, permission-request
 * view and progress overlay once, and attach and detach later move them in and out of the shared
 * content view. load calls reset and then reload. reload shows the permission view when
 * permissions are missing. Otherwise, if the list adapter is not attached yet, it does the full
 * setup through setupQueries, which acquires provider clients per profile, registers observers and
 * starts loaders. If the adapter is already attached, it only re-queries each profile. refresh
 * chooses between a full load and a ConditionalReload. reset undoes registrations, closes clients
 * and empties the shared observers and providerClients collections that setupQueries fills.
 */
package com.garrobex.productivityedge.content.message;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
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

import com.garrobex.account.registry.MimetypeRegistryContract;
import com.garrobex.productivityedge.ContentRecyclerView;
import com.garrobex.productivityedge.Preferences;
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
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.provider.AccountContract;
import com.garrobex.provider.MessageContract;

import java.util.HashMap;

public class MessageContent extends BaseContent {
    /**
     * Used as the log tag in query and passed to ContentClickListener.
     */
    public static final String TAG = "MessageContent";
    /**
     * Read by MessageContentByProfile as the package of its app-launch entry.
     */
    public static final String ICON_PACKAGE_NAME = "com.garrobex.hub";
    /**
     * Each constructed instance owns its own progress view.
     */
    private FrameLayout mProgressBarView;
    /**
     * Toolbar container handed to mProfileToolbarController, which fills it with one action per
     * profile.
     */
    private final ViewGroup mToolbar;
    private final ContentRecyclerView mDataView;
    private final ViewGroup mPermissionsView;
    private final ListView mPermissionsList;
    private final MessagePreferences mPreferences;
    private final Preferences mTabPreferences;
    /**
     * Gets a profile action per profile in setupQueries, and those actions are cleared again in
     * reset.
     */
    private final ProfileToolbarController mProfileToolbarController;
    /**
     * The list adapter; whether mDataView currently holds it tells reload and refresh if the full
     * setup has already run since the last reset.
     */
    private final ContentToListItemAdapter mDataAdapter;
    private final PermissionListAdapter mPermissionAdapter;
    /**
     * Key into each profile's client map, next to DEFAULT_CONTENT_PROVIDER; reset closes clients
     * by these same keys.
     */
    public static String MIME_CONTENT_PROVIDER = "MIME";
    public static String ACCOUNT_CONTENT_PROVIDER = "ACCOUNT";
    private static final String PREFERENCES = "preferences_messages";
    private static final String PREFERENCES_VIEW = "view";
    private static final Uri ACCOUNT_NOTIFIER_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT).authority("com.garrobex.account.provider").path(
                    "account").build();
    private final IntentHelper mIntentHelper;
    private final ContentClickListener mClickListener;
    /**
     * Null when the stored serial number is -1 or when reload or refresh finds the profile no
     * longer valid.
     */
    private Profile mCurrentProfile;

    @Override
    public String getLogName() {
        return TAG;
    }

    public MessageContent(EdgeService service, ContentResolver contentResolver,
            LayoutInflater layoutInflater, Resources resources, ViewGroup contentView) {
        super(service, contentResolver, layoutInflater, resources, contentView,
                PermissionRequestData.PermissionRequestType.MESSAGE);

        // Every view is inflated with attachToRoot false, so nothing enters contentView until
        // performAttach adds it.
        mToolbar = (ViewGroup) layoutInflater.inflate(R.layout.content_floating_toolbar, contentView, false);

        mDataView = (ContentRecyclerView) layoutInflater.inflate(R.layout.content_holder_recycler, this.contentView, false);
        mDataView.setLayoutManager(new LinearLayoutManager(service));

        mDataView.setVerticalScrollBarEnabled(false);

        mPermissionsView = (ViewGroup) layoutInflater.inflate(R.layout.content_holder_permission_request, this.contentView, false);
        mPermissionsList = (ListView) mPermissionsView.findViewById(R.id.content_permissions_request_list);

        mProgressBarView = (FrameLayout) layoutInflater.inflate(R.layout.content_holder_progressbar, this.contentView, false);

        final ProgressBar progressbar = (ProgressBar) mProgressBarView.findViewById(R.id.indeterminateBar);
        // One state set paired with one color gives the indeterminate bar a single tint taken from
        // messages_progress_bar_color.
        final ColorStateList colorState = new ColorStateList(
                new int[][] {{0}}, new int[] {(service.getColor(R.color.messages_progress_bar_color))});
        progressbar.setIndeterminateTintList(colorState);

        // The same intent helper is shared by the click listener, the toolbar actions and the
        // per-profile list builder.
        mIntentHelper = new MessageIntentHelper(service);

        mClickListener = new ContentClickListener(service, mIntentHelper,
                permissionHelper, TAG);
        mPreferences = new MessagePreferences(service);

        mTabPreferences = service.getPreferences();

        // This ActionData has a null profile; the actions tied to a profile are added later in
        // setupQueries.
        mProfileToolbarController = new ProfileToolbarController(
                mToolbar, layoutInflater, resources,
                service.getPackageManager(), mClickListener, mIntentHelper,
                new ActionData(
                        R.drawable.ic_mode_edit_white_24dp,
                        R.color.messages,
                        R.string.create_messages,
                        R.string.create_messages_parameter, mIntentHelper,
                        null));
        // DataAdapter builds the item views, and MessageContentByProfile turns each profile's data
        // into sections; clicks go to mClickListener.
        mDataAdapter = new ContentToListItemAdapter(
                new DataAdapter(layoutInflater, resources, badgeHelper),
                new MessageContentByProfile(
                        this, this.profileHelper, mIntentHelper), mClickListener);
        mPermissionAdapter = new PermissionListAdapter(contentView.getContext(),
                permissionHelper, getPermissionRequestInfo());

        // Runs last, after profileHelper is available, to restore mCurrentProfile from stored
        // preferences.
        loadPreferences();
    }

    public void load(boolean loadIgnoringReset) {
        if (!isEnabled()) {
            return;
        }

        // reset sets the list adapter to null, so the following reload always takes the full-setup
        // branch, which re-registers listeners and rebuilds clients and observers.
        reset();
        reload(loadIgnoringReset);
    }

    public void reload(boolean loadIgnoringReset) {
        if (!isEnabled()) {
            return;
        }

        // Checked again on every call; performAttach and setupQueries read the stored result.
        mPermissionsNeeded = shouldRequestPermissions();

        if (mPermissionsNeeded) {
            setupPermissionsView();

            // Tabs are detached and views re-attached only when the caller asks for it.
            if (loadIgnoringReset) {
                service.getMainView().getContentView().getTabView().detachTabs();
                attach();
            }
        } else if (!mPermissionsNeeded) {
            // A missing adapter means nothing has been set up since the last reset, so minute and
            // day listeners are registered and the clients and queries are built from scratch.
            if (mDataView.getAdapter() != mDataAdapter) {
                service.registerMinuteListener(this);
                service.registerDayListener(this);

                if (loadIgnoringReset) {
                    service.getMainView().getContentView().getTabView().detachTabs();
                    attach();
                }

                enableProgress(true);
                setupQueries(loadIgnoringReset);

                // Runs after setupQueries; an invalid stored profile is replaced by null, and that
                // null is also written to preferences and the adapter.
                if (!profileHelper.isValidProfile(mCurrentProfile)) {
                    setCurrentProfile(null);
                }

                service.registerProfileListener(this);
            } else {
                enableProgress(true);

                // Reuses the existing clients; query logs a warning and skips any profile that has
                // no client map.
                for (Profile profile : profileHelper.getProfiles()) {
                    query(profile, loadIgnoringReset);
                }
            }
        }
    }

    public void refresh(boolean forceScrollToTop, boolean firstStartup, Profile profile) {
        if (!isEnabled()) {
            return;
        }

        mPermissionsNeeded = shouldRequestPermissions();

        // The profile is checked before the permission branch, so a stale profile is cleared even
        // while permissions are missing.
        if (!profileHelper.isValidProfile(mCurrentProfile)) {
            setCurrentProfile(null);
        }

        if (mPermissionsNeeded) {
            setupPermissionsView();

            service.getMainView().getContentView().getTabView().detachTabs();
            attach();
        } else if (!mPermissionsNeeded) {
            // The full load runs only when the adapter is detached and this is not the first
            // startup; otherwise a ConditionalReload runs for the given profile, and it also runs
            // on first startup even without the adapter.
            if (mDataView.getAdapter() != mDataAdapter && !firstStartup) {
                load(true);
            } else {
                ConditionalReload loader = new ConditionalReload(this, mDataAdapter,
                        mIntentHelper, profileHelper, profile, true, forceScrollToTop);
                loader.execute();
            }
        }
    }

    public void setupPermissionsView() {
        mPermissionsList.setAdapter(mPermissionAdapter);

        PermissionRequestData permissionRequestData = getPermissionRequestInfo();

        TextView title = (TextView) mPermissionsView.findViewById(
                R.id.content_permissions_request_title);
        // The title resource is a format string, and the localized type name is passed in as its
        // argument.
        String titleText = resources.getString(
                permissionRequestData.permissionRequestTitleResourceId, resources.getString(
                        permissionRequestData.permissionRequestTypeResourceId));
        title.setText(titleText);

        Button setPermissionButton = (Button) mPermissionsView.findViewById(
                R.id.content_permissions_request_allow);
        // The request data goes on the button as its tag, and the shared mClickListener receives
        // the click.
        setPermissionButton.setTag(permissionRequestData);
        setPermissionButton.setOnClickListener(mClickListener);
    }

    public void setupQueries(boolean shouldRefresh) {
        mDataView.setAdapter(mDataAdapter);

        // Two passes order the toolbar actions by layout direction. For LTR, pass 0 has flag false
        // and adds non-managed profiles, then pass 1 adds managed ones. For RTL it is the reverse.
        // Each profile matches exactly one pass, so it is set up once.
        for (int i = 0; i <= 1; i++) { // run through 0 = left, 1 = right
            // When permissions are needed, only the adapter is attached and no clients or
            // observers are created.
            if (!mPermissionsNeeded) {
                for (final Profile profile: profileHelper.getProfiles()) {
                    boolean isOuterProfileWorkingFlag;

                    if (i == 0) {
                        isOuterProfileWorkingFlag = isRTLLayout();
                    } else {
                        if (!isRTLLayout()) {
                            isOuterProfileWorkingFlag = true;
                        } else {
                            isOuterProfileWorkingFlag = false;
                        }
                    }

                    if (profileHelper.isManagedProfile(profile) == isOuterProfileWorkingFlag) {
                        mProfileToolbarController.addProfile(
                                new ActionData(
                                        (profileHelper.isManagedProfile(profile))
                                        ? R.drawable.ic_hub_account_work_white_24dp
                                        : R.drawable.ic_hub_account_white_24dp,
                                        R.color.messages,
                                        R.string.create_messages,
                                        R.string.create_messages_parameter, mIntentHelper, profile));

                        // Added to observers so that reset can find this profile's clients and
                        // unregister the observer.
                        BaseContentObserver observer = new BaseContentObserver(this, profile);
                        observers.add(observer);

                        // The map is stored even if it stays empty, so query still finds an entry
                        // for the profile and starts a loader.
                        HashMap<String, ContentProviderClient> clientMap =
                                new HashMap<String, ContentProviderClient>();

                        // Each of the three clients is acquired on its own; one that cannot be
                        // acquired is just left out of the map.
                        ContentProviderClient client = Utilities
                                .safeAcquireUnstableContentProviderClient(contentResolver,
                                Utilities.getProfileUri(
                                MessageContract.Message.CONTENT_URI, observer.profile));
                        if (client != null) {
                            clientMap.put(DEFAULT_CONTENT_PROVIDER, client);
                        }

                        client = Utilities
                                .safeAcquireUnstableContentProviderClient(contentResolver, Utilities
                                        .getProfileUri(
                                MimetypeRegistryContract.DecorMapping.CONTENT_URI, observer.profile));
                        if (client != null) {
                            clientMap.put(MIME_CONTENT_PROVIDER, client);
                        }

                        client = Utilities
                                .safeAcquireUnstableContentProviderClient(contentResolver, Utilities
                                        .getProfileUri(
                                AccountContract.Account.CONTENT_URI, observer.profile));
                        if (client != null) {
                            clientMap.put(ACCOUNT_CONTENT_PROVIDER, client);
                        }

                        providerClients.put(observer.profile, clientMap);

                        query(observer.profile, shouldRefresh);

                        // One observer watches the message, conversation and account notifier
                        // URIs, including their descendant URIs, for this profile.
                        Utilities.safeRegisterContentObserver(contentResolver,
                                MessageContract.Message.CONTENT_NOTIFIER_URI,
                                true, observer, observer.profile);
                        Utilities.safeRegisterContentObserver(contentResolver,
                                MessageContract.Conversation.CONTENT_NOTIFIER_URI,
                                true, observer, observer.profile);
                        Utilities.safeRegisterContentObserver(contentResolver, ACCOUNT_NOTIFIER_URI,
                                true, observer, observer.profile);
                    }
                }
            }
        }
    }

    /**
     * Delegates to the adapter; day selects which expiry check the adapter applies.
     */
    public boolean containsExpiredItems(boolean day) {
        return mDataAdapter.containsExpiredItems(day);
    }

    public void refreshTimeData() {
        if (!isEnabled()) {
            return;
        }

        mDataAdapter.refreshTimeData();
    }

    @Override
    protected void query(Profile profile, boolean shouldRefresh) {
        // Skips profiles with no client map, for example after reset has cleared providerClients.
        // Otherwise it builds a message loader from the profile's clients and the adapter.
        if (mDataAdapter != null && providerClients.get(profile) != null) {
            startLoader(
                    profile,
                    mFactory.getMessageLoader(
                            this,
                            service,
                            profile,
                            providerClients.get(profile),
                            mDataAdapter,
                            shouldRefresh));
        } else {
            Log.w(TAG, "Null data adapter during query().");
        }
    }

    @Override
    protected void performAttach() {
        // Profile actions are configured again on every attach.
        mProfileToolbarController.configureProfiles();

        if (mPermissionsNeeded) {
            // Clears all four views before adding the permission view; the data branch adds
            // mDataView without this step.
            performDetach();

            contentView.addView(mPermissionsView);
        } else {
            contentView.addView(mDataView);
        }

        // The progress overlay is added hidden, and the toolbar is added last, so it is drawn
        // above the list and the overlay.
        mProgressBarView.setVisibility(View.GONE);
        contentView.addView(mProgressBarView);
        contentView.addView(mToolbar);
    }

    @Override
    protected void performEnableProgress(boolean enable) {
        // Visibility is switched through an EnableProgressBar task rather than set here directly.
        EnableProgressBar loader = new EnableProgressBar(this, mProgressBarView, enable);
        loader.execute();
    }

    @Override
    protected void performDetach() {
        // Removing a view that is not a child does nothing, so this works whichever content view
        // is attached.
        contentView.removeView(mToolbar);
        contentView.removeView(mProgressBarView);
        contentView.removeView(mDataView);
        contentView.removeView(mPermissionsView);
    }

    /**
     * The progress overlay is not faded with the other views.
     */
    public void setAlpha(float alpha) {
        mToolbar.setAlpha(alpha);
        mDataView.setAlpha(alpha);
        mPermissionsView.setAlpha(alpha);
    }

    public void scrollBy(int dx, int dy) {
        mDataView.safeScrollBy(dx, dy);
    }

    public void scrollToTop() {
        mDataView.scrollToPosition(0);
    }

    public void fling(int velocityX, int velocityY) {
        mDataView.safeFling(velocityX, velocityY);
    }

    public void reset() {
        // Loaders stop before clients close, so no running query uses a closed client.
        stopLoaders();

        service.unregisterMinuteListener(this);
        service.unregisterDayListener(this);
        service.unregisterProfileListener(this);

        mProfileToolbarController.clearProfiles();

        // Clients are found through observers; setupQueries creates a profile's observer and
        // client map together.
        for (BaseContentObserver observer : observers) {
            HashMap<String, ContentProviderClient> cpClient = providerClients.get(observer.profile);
            if (cpClient != null) {
                Utilities.safeClose(cpClient.get(DEFAULT_CONTENT_PROVIDER));
                Utilities.safeClose(cpClient.get(MIME_CONTENT_PROVIDER));
                Utilities.safeClose(cpClient.get(ACCOUNT_CONTENT_PROVIDER));
            }
        }

        providerClients.clear();

        for (BaseContentObserver observer : observers) {
            Utilities.safeUnregisterContentObserver(contentResolver, observer);
        }

        observers.clear();
        mDataView.setAdapter(null);
        mPermissionsList.setAdapter(null);

        // The adapter's profiles are reset only when the adapter says they need it.
        if (mDataAdapter.shouldResetProfiles()) {
            mDataAdapter.resetProfiles();
        }
    }

    @Override
    public void clearData(Long accountProfileSerialNumber) {
        // Converts the serial number to a profile and drops that profile's refresh items from the
        // adapter.
        mDataAdapter.clearRefreshItems(
                profileHelper.getProfileFromSerialNumber(accountProfileSerialNumber));
    }

    private void loadPreferences() {
        long serialNumber = mPreferences.getViewUserProfile();

        // -1 is the stored value meaning that no profile was chosen.
        if (serialNumber == (long) -1) {
            mCurrentProfile = null;
        } else {
            mCurrentProfile = profileHelper.getProfileFromSerialNumber(serialNumber);
        }
    }

    /**
     * Keeps the field, the stored preference and the adapter's current profile in step.
     */
    private void setCurrentProfile(Profile profile) {
        mCurrentProfile = profile;
        mPreferences.setViewUserProfile(profile);
        mDataAdapter.setCurrentProfile(mCurrentProfile);
    }

    private PermissionRequestData getPermissionRequestInfo() {
        // A new object on each call; the constructor and setupPermissionsView each build their
        // own.
        return new PermissionRequestData(
                PermissionRequestData.PermissionRequestType.MESSAGE,
                R.string.request_permission_list_title,
                R.string.type_messages);
    }

    public int getUnreadVisibleMessages() {
        return mPreferences.getUnreadVisibleMessages();
    }

    /**
     * After saving, reload(true) re-queries every profile when the adapter is attached; when
     * permissions are missing, it detaches the tabs and re-attaches the views instead.
     */
    public void setUnreadVisibleMessages(int unreadVisibleMessages) {
        mPreferences.setUnreadVisibleMessages(unreadVisibleMessages);
        reload(true);
    }

    public int getReadVisibleMessages() {
        return mPreferences.getReadVisibleMessages();
    }

    public void setReadVisibleMessages(int readVisibleMessages) {
        mPreferences.setReadVisibleMessages(readVisibleMessages);
        reload(true);
    }

    public int getFlaggedVisibleMessages() {
        return mPreferences.getFlaggedVisibleMessages();
    }

    public void setFlaggedVisibleMessages(int flaggedVisibleMessages) {
        mPreferences.setFlaggedVisibleMessages(flaggedVisibleMessages);
        reload(true);
    }
}
