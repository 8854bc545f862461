/*
 * Runs the contacts panel's lifecycle. The first reload with permissions granted does the full
 * setup: it puts mDataAdapter on the data view, registers the time and profile listeners, and for
 * each profile opens provider clients, starts a loader and registers an observer. Later reloads
 * only restart the loaders. Whether the data view holds mDataAdapter is the shared flag that picks
 * the path, and reset() clears it after undoing the setup. refresh re-checks permissions and
 * otherwise hands the work to ConditionalReload. The selected profile is stored in preferences and
 * is replaced with null whenever profileHelper rejects it.
 */
package com.garrobex.productivityedge.content.contacts;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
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
import com.garrobex.productivityedge.service.EdgeService;

import java.util.HashMap;

/**
 * Contacts panel of the edge screen. It shows either a permission request or, per profile, the
 * favourite contacts and the recent calls and messages, with a floating profile toolbar and a
 * progress overlay over both.
 */
public class ContactsContent extends BaseContent {
    /**
     * Also passed to ContentClickListener and returned by getLogName.
     */
    public static final String TAG = "ContactsContent";
    /**
     * ContactsContentByProfile passes this package to AppLaunchData for the launch entry's icon.
     */
    public static final String ICON_PACKAGE_NAME = "com.garrobex.contacts";

    /**
     * Keys into each profile's client map, next to DEFAULT_CONTENT_PROVIDER (the contacts
     * provider).
     */
    public static final String CALL_LOG_CONTENT_PROVIDER = "CALL_LOG";
    public static final String SMS_CONTENT_PROVIDER = "SMS";

    private static final String PREFERENCES = "preferences_contacts";
    private static final String PREFERENCES_VIEW = "view";

    /**
     * Floating toolbar; performAttach adds it last, so it is drawn above the list and the progress
     * overlay.
     */
    private final ViewGroup mToolbar;
    private final ContentRecyclerView mDataView;
    private final ViewGroup mPermissionsView;
    private final ListView mPermissionsList;
    /**
     * Kept GONE when attached; only performEnableProgress shows or hides it.
     */
    private final FrameLayout mProgressBarView;

    private final ContentClickListener mClickListener;
    private final IntentHelper mIntentHelper;
    private final ProfileToolbarController mProfileToolbarController;
    private final SharedPreferences mPreferences;

    /**
     * Only setupQueries puts it on mDataView and only reset() takes it off, so reload and refresh
     * compare against it to choose full setup or a loader restart.
     */
    private final ContentToListItemAdapter mDataAdapter;
    private final PermissionListAdapter mPermissionAdapter;

    /**
     * Null means all profiles. It is restored from preferences at construction and set back to
     * null once profileHelper no longer accepts it.
     */
    private Profile mCurrentProfile;

    public ContactsContent(EdgeService service, ContentResolver contentResolver,
            LayoutInflater inflater, Resources resources, ViewGroup contentView) {
        super(service, contentResolver, inflater, resources, contentView,
                PermissionRequestData.PermissionRequestType.CONTACTS);

        // Every view is inflated with attachToRoot false and added in performAttach, so attach and
        // detach alone decide what is shown.
        mToolbar = (ViewGroup) inflater.inflate(R.layout.content_floating_toolbar, contentView, false);

        mDataView = (ContentRecyclerView) inflater.inflate(R.layout.content_holder_recycler, this.contentView, false);
        mDataView.setLayoutManager(new LinearLayoutManager(service));
        mDataView.setVerticalScrollBarEnabled(false);

        mPermissionsView = (ViewGroup) inflater.inflate(R.layout.content_holder_permission_request,
                this.contentView, false);
        mPermissionsList = (ListView) mPermissionsView.findViewById(R.id.content_permissions_request_list);

        mProgressBarView = (FrameLayout) inflater.inflate(R.layout.content_holder_progressbar, this.contentView, false);
        ProgressBar indeterminateBar = (ProgressBar) mProgressBarView.findViewById(R.id.indeterminateBar);
        // Tints the indeterminate spinner with the contacts colour through a one-entry colour
        // state list.
        indeterminateBar.setIndeterminateTintList(new ColorStateList(new int[][]{new int[]{0}},
                new int[]{service.getColor(R.color.contacts)}));

        // The same helper goes to the click listener, the toolbar actions, the row builder and
        // ConditionalReload, so they all resolve the same intents.
        mIntentHelper = new ContactsIntentHelper(service);
        mClickListener = new ContentClickListener(service, mIntentHelper, permissionHelper, TAG);

        // Under PREFERENCES_VIEW this file keeps the serial number of the selected profile. An
        // absent key means all profiles.
        mPreferences = service.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        // The toolbar's base action is built with a null profile; setupQueries adds one action per
        // profile.
        mProfileToolbarController = new ProfileToolbarController(mToolbar, inflater, resources,
                service.getPackageManager(), mClickListener, mIntentHelper, new ActionData(
                        R.drawable.ic_add_white_24dp, R.color.contacts, R.string.create_contacts,
                        R.string.create_contacts_parameter, mIntentHelper, null));

        // Loaders fill this adapter, and ContactsContentByProfile turns its data into sections.
        mDataAdapter = new ContentToListItemAdapter(new DataAdapter(inflater, resources, badgeHelper),
                new ContactsContentByProfile(profileHelper, mIntentHelper), mClickListener);

        mPermissionAdapter = new PermissionListAdapter(contentView.getContext(), permissionHelper,
                getPermissionRequestInfo());

        // Must run after mPreferences is assigned, because it reads the stored serial number.
        loadPreferences();
    }

    @Override
    public String getLogName() {
        return TAG;
    }

    /**
     * reset() clears the data adapter, so the reload that follows always takes the full setup
     * path.
     */
    @Override
    public void load(boolean refreshAfterLoad) {
        // A disabled panel is neither reset nor reloaded.
        if (isEnabled()) {
            reset();
            reload(refreshAfterLoad);
        }
    }

    @Override
    public void reload(boolean refreshAfterLoad) {
        if (!isEnabled()) {
            return;
        }

        // Recomputed on every reload, so a permission granted or revoked since the last call
        // switches views.
        mPermissionsNeeded = shouldRequestPermissions();

        if (mPermissionsNeeded) {
            setupPermissionsView();

            if (refreshAfterLoad) {
                // Only when refreshAfterLoad is set are the tabs detached and the panel
                // re-attached.
                service.getMainView().getContentView().getTabView().detachTabs();
                attach();
            }
        } else if (mDataView.getAdapter() != mDataAdapter) {
            service.registerMinuteListener(this);
            service.registerDayListener(this);

            if (refreshAfterLoad) {
                service.getMainView().getContentView().getTabView().detachTabs();
                attach();
            }

            // The overlay is enabled before any loader starts.
            enableProgress(true);
            setupQueries(refreshAfterLoad);

            // Checked after setupQueries. A stored serial number whose profile is no longer
            // accepted clears the preference and shows all profiles.
            if (!profileHelper.isValidProfile(mCurrentProfile)) {
                setCurrentProfile(null);
            }

            // Registered last, after every profile has its clients and observer.
            service.registerProfileListener(this);
        } else {
            // The listeners, observers and clients from the first setup stay in place. Only the
            // loaders restart.
            enableProgress(true);

            // A profile that appeared after setup has no client map, so query() skips it with a
            // warning.
            for (Profile profile : profileHelper.getProfiles()) {
                query(profile, refreshAfterLoad);
            }
        }
    }

    @Override
    public void refresh(boolean scrollToTop, boolean firstStartup, Profile profile) {
        if (!isEnabled()) {
            return;
        }

        mPermissionsNeeded = shouldRequestPermissions();

        // The stored profile is validated before any branch, so every path works with a valid
        // profile or null.
        if (!profileHelper.isValidProfile(mCurrentProfile)) {
            setCurrentProfile(null);
        }

        if (mPermissionsNeeded) {
            setupPermissionsView();
            service.getMainView().getContentView().getTabView().detachTabs();
            attach();
        } else if (mDataView.getAdapter() != mDataAdapter && !firstStartup) {
            load(true);
        } else {
            // Every other case, including first startup without the adapter, goes to
            // ConditionalReload for the given profile.
            new ConditionalReload(this, mDataAdapter, mIntentHelper, profileHelper, profile, true,
                    scrollToTop).execute();
        }
    }

    /**
     * The list adapter is set again on each call because reset() removes it. A fresh request
     * object feeds the list, the title and the button.
     */
    public void setupPermissionsView() {
        mPermissionsList.setAdapter(mPermissionAdapter);
        PermissionRequestData permissionRequestData = getPermissionRequestInfo();
        mPermissionAdapter.updatePermissionList(permissionRequestData);

        TextView title = (TextView) mPermissionsView.findViewById(R.id.content_permissions_request_title);
        // The title resource is a format string that receives the permission type's name.
        title.setText(resources.getString(permissionRequestData.permissionRequestTitleResourceId,
                resources.getString(permissionRequestData.permissionRequestTypeResourceId)));

        Button setPermissionButton = (Button) mPermissionsView.findViewById(R.id.content_permissions_request_allow);
        // The click listener reads the request data from the button tag.
        setPermissionButton.setTag(permissionRequestData);
        setPermissionButton.setOnClickListener(mClickListener);
    }

    /**
     * For each profile, in layout-direction order, this adds a toolbar action and an observer,
     * opens the contacts, call log and SMS provider clients, queries, and then registers the
     * observer on the three providers.
     */
    public void setupQueries(boolean refreshAfterLoad) {
        // Setting the adapter here marks setup as done for later reload() calls.
        mDataView.setAdapter(mDataAdapter);

        // Pass 0 takes work profiles under RTL and personal profiles under LTR; pass 1 the rest.
        for (int pass = 0; pass <= 1; pass++) {
            // Under LTR, isRTLLayout() is false, so pass 0 gives managedInPass false (personal
            // profiles) and pass 1 gives true (work profiles).
            boolean managedInPass = (pass == 0) == isRTLLayout();
            for (Profile profile : profileHelper.getProfiles()) {
                if (profileHelper.isManagedProfile(profile) != managedInPass) {
                    continue;
                }

                // Toolbar actions are added in pass order. The icon tells work profiles from
                // personal ones.
                mProfileToolbarController.addProfile(new ActionData(
                        profileHelper.isManagedProfile(profile)
                                ? R.drawable.ic_hub_account_work_white_24dp
                                : R.drawable.ic_hub_account_white_24dp,
                        R.color.contacts, R.string.create_contacts, R.string.create_contacts_parameter,
                        mIntentHelper, profile));

                // One observer per profile serves all three providers. It is kept in observers so
                // reset() can unregister it.
                BaseContentObserver observer = new BaseContentObserver(this, profile);
                observers.add(observer);

                // A client that can't be acquired is left out of the map; the loader then treats
                // that provider's query as failed.
                HashMap<String, ContentProviderClient> clientMap = new HashMap<>();
                putClient(clientMap, DEFAULT_CONTENT_PROVIDER, ContactsContract.Contacts.CONTENT_URI, profile);
                putClient(clientMap, CALL_LOG_CONTENT_PROVIDER, CallLog.Calls.CONTENT_URI, profile);
                putClient(clientMap, SMS_CONTENT_PROVIDER, Telephony.Sms.CONTENT_URI, profile);
                // Must be stored before query(), which reads the map back from providerClients.
                providerClients.put(profile, clientMap);

                // The loader starts before the observers are registered.
                query(profile, refreshAfterLoad);

                // Registered on the whole contacts authority with descendants, so changes to any
                // contacts table notify the observer, not only changes to the Contacts table.
                Utilities.safeRegisterContentObserver(contentResolver, ContactsContract.AUTHORITY_URI,
                        true, observer, profile);
                Utilities.safeRegisterContentObserver(contentResolver, CallLog.Calls.CONTENT_URI,
                        true, observer, profile);
                Utilities.safeRegisterContentObserver(contentResolver, Telephony.Sms.CONTENT_URI,
                        true, observer, profile);
            }
        }
    }

    /**
     * Acquires an unstable client for the profile-specific form of the URI and stores it only when
     * it is non-null.
     */
    private void putClient(HashMap<String, ContentProviderClient> clientMap, String key, Uri uri, Profile profile) {
        ContentProviderClient client = Utilities.safeAcquireUnstableContentProviderClient(contentResolver,
                Utilities.getProfileUri(uri, profile));
        if (client != null) {
            clientMap.put(key, client);
        }
    }

    @Override
    public boolean containsExpiredItems(boolean dayChanged) {
        // Delegates to the adapter, which holds the time-dependent rows.
        return mDataAdapter.containsExpiredItems(dayChanged);
    }

    @Override
    public void refreshTimeData() {
        // Ignored while the panel is disabled.
        if (isEnabled()) {
            mDataAdapter.refreshTimeData();
        }
    }

    /**
     * Profiles missing from providerClients, before setupQueries and after reset, get no loader.
     */
    @Override
    protected void query(Profile profile, boolean refreshAfterLoad) {
        if (mDataAdapter != null && providerClients.get(profile) != null) {
            // The loader receives the profile's whole client map, with whichever of the three keys
            // were acquired, and writes its results into mDataAdapter.
            startLoader(profile, mFactory.getContactsLoader(this, service, profile, providerClients.get(profile),
                    mDataAdapter, refreshAfterLoad));
        } else {
            Log.w(TAG, "Null data adapter during query().");
        }
    }

    @Override
    protected void performAttach() {
        // Profile buttons are configured on every attach, after setupQueries has added them.
        mProfileToolbarController.configureProfiles();

        if (mPermissionsNeeded) {
            // Clears every child first, so a data view left from an earlier attach cannot stay
            // behind the permission view.
            performDetach();
            contentView.addView(mPermissionsView);
        } else {
            // The permission view is not removed on this path.
            contentView.addView(mDataView);
        }

        // Attached hidden; performEnableProgress controls when it shows.
        mProgressBarView.setVisibility(View.GONE);
        // Children added later are drawn above earlier ones, so the overlay covers the content and
        // the toolbar covers both.
        contentView.addView(mProgressBarView);
        contentView.addView(mToolbar);
    }

    @Override
    protected void performEnableProgress(boolean enable) {
        // The overlay change is handed to an EnableProgressBar task rather than applied directly.
        new EnableProgressBar(this, mProgressBarView, enable).execute();
    }

    @Override
    protected void performDetach() {
        // removeView does nothing for a view that is not a child, so all four can be removed
        // whichever view was attached.
        contentView.removeView(mToolbar);
        contentView.removeView(mProgressBarView);
        contentView.removeView(mDataView);
        contentView.removeView(mPermissionsView);
    }

    @Override
    public void setAlpha(float alpha) {
        // The progress overlay is left at its own alpha.
        mToolbar.setAlpha(alpha);
        mDataView.setAlpha(alpha);
        mPermissionsView.setAlpha(alpha);
    }

    @Override
    public void scrollBy(int dx, int dy) {
        mDataView.safeScrollBy(dx, dy);
    }

    @Override
    public void scrollToTop() {
        // Jumps without animation.
        mDataView.scrollToPosition(0);
    }

    @Override
    public void fling(int velocityX, int velocityY) {
        mDataView.safeFling(velocityX, velocityY);
    }

    @Override
    public void reset() {
        // Loaders are stopped before their provider clients are closed beneath them.
        stopLoaders();

        // Undoes the registrations made in reload's full setup path.
        service.unregisterMinuteListener(this);
        service.unregisterDayListener(this);
        service.unregisterProfileListener(this);

        mProfileToolbarController.clearProfiles();

        // Every acquired client in every profile map is closed. Clearing the map afterwards makes
        // query() skip each profile until setupQueries runs again.
        for (HashMap<String, ContentProviderClient> clientMap : providerClients.values()) {
            for (ContentProviderClient client : clientMap.values()) {
                Utilities.safeClose(client);
            }
        }
        providerClients.clear();

        for (BaseContentObserver observer : observers) {
            Utilities.safeUnregisterContentObserver(contentResolver, observer);
        }
        observers.clear();

        // A null adapter makes the next reload() run the full setup in setupQueries().
        mDataView.setAdapter(null);
        mPermissionsList.setAdapter(null);

        // Profiles are reset only when the adapter reports that they need it.
        if (mDataAdapter.shouldResetProfiles()) {
            mDataAdapter.resetProfiles();
        }
    }

    @Override
    public void clearData(Long serialNumber) {
        // The serial number is mapped to a Profile, and only that profile's refreshable items are
        // cleared.
        mDataAdapter.clearRefreshItems(profileHelper.getProfileFromSerialNumber(serialNumber));
    }

    private void loadPreferences() {
        // -1 stands for the absent key, the all-profiles case. Stored values are
        // Profile.userSerialNumber.
        long serialNumber = mPreferences.getLong(PREFERENCES_VIEW, -1);
        // This result can be a profile that profileHelper rejects; reload and refresh then replace
        // it with null.
        mCurrentProfile = (serialNumber == -1) ? null : profileHelper.getProfileFromSerialNumber(serialNumber);
    }

    /**
     * null removes the stored key; the field, the preference and the adapter change together.
     */
    private void setCurrentProfile(Profile profile) {
        if (profile == null) {
            mPreferences.edit().remove(PREFERENCES_VIEW).apply();
        } else {
            // The serial number is stored instead of the Profile, so the choice survives a
            // restart.
            mPreferences.edit().putLong(PREFERENCES_VIEW, profile.userSerialNumber).apply();
        }

        mCurrentProfile = profile;
        // The field, the stored preference and the adapter's filter change together.
        mDataAdapter.setCurrentProfile(mCurrentProfile);
    }

    private PermissionRequestData getPermissionRequestInfo() {
        // Same type as the one passed to the base constructor. setupPermissionsView formats the
        // title resource with the type string.
        return new PermissionRequestData(PermissionRequestData.PermissionRequestType.CONTACTS,
                R.string.request_permission_list_title, R.string.type_contacts);
    }
}
