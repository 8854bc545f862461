/*
 * Base for a panel's content: it holds the service, resolver, inflater, resources and root view it
 * renders into, while subclasses supply loading, querying, attaching and resetting. Profile
 * additions and removals clear data and stop work before calling load, and locale changes call
 * load directly; each asks for a refresh after load only while attached. Loaders sit in an array
 * with one slot per profile, matched by profile index, and startLoader will not replace an
 * unfinished loader unless the refresh-after-load setting differs; one refresher slot is handled
 * the same way by startRefresh. timeChanged compares today's Julian day with the stored one to
 * choose between reloading and refreshing time data. attach, detach and enableProgress are
 * synchronized and call the subclass hooks only on a real state change.
 */
package com.garrobex.productivityedge.content;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.UserManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.loaders.LoaderFactory;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.service.ProfileListener;
import com.garrobex.productivityedge.service.TimeListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

/**
 * Manages data queries, loading, refreshing and updating data for an extension.
 */
public abstract class BaseContent implements ProfileListener, TimeListener {

    public static String DEFAULT_CONTENT_PROVIDER = "DEFAULT";


    protected final EdgeService service;
    protected final ContentResolver contentResolver;
    protected final LayoutInflater layoutInflater;
    protected final Resources resources;
    protected final ViewGroup rootView;
    protected final ViewGroup contentView;
    protected final PermissionHelper permissionHelper;
    protected final BadgeHelper badgeHelper;
    public final ProfileHelper profileHelper;
    protected final List<BaseContentObserver> observers;
    protected HashMap<Profile, HashMap<String, ContentProviderClient>> providerClients;
    /**
     * Static, so every BaseContent instance shares one PanelsPreferences; the first constructor
     * that finds it null creates it.
     */
    protected static PanelsPreferences mPanelsPreferences = null;
    /**
     * True between attach and detach; decides whether loads and queries ask for a refresh
     * afterwards.
     */
    protected boolean mAttached;
    /**
     * Last state passed to performEnableProgress, which lets enableProgress skip repeated calls
     * with the same value.
     */
    protected boolean mEnabledProgress;
    protected boolean mEnabled = true;
    protected String mName;
    protected String mLabel;
    protected String mTitle;
    private PermissionRequestData.PermissionRequestType mPermissionRequestType;
    protected boolean mPermissionsNeeded;
    // Custom Content Extensions
    protected boolean mAccessible;
    protected int mPosition;
    protected String mIconPackage;
    protected int mIconResourceId;
    protected String mSelectedIconPackage;
    protected int mSelectedIconResourceId;

    // Async task

    protected final LoaderFactory mFactory;
    /**
     * One slot per profile, in the same order as profileHelper.getProfiles(); null until the first
     * startLoader call made while at least one profile exists.
     */
    protected AsyncTask<Void, Void, List<Data>>[] mLoaders;
    /**
     * The most recently started refresher, kept so a new one can wait for it and so stopRefresh
     * can cancel it.
     */
    protected AsyncTask<Void, Void, Boolean> mRefresher;
    /**
     * Julian day recorded at construction or at the last day change; timeChanged compares against
     * it.
     */
    protected int mJulianDay;
    public int mDelayRetries = 0;

    /**
     * rootView must not be null and must contain a view with id content_holder, which becomes
     * contentView.
     */
    public BaseContent(final EdgeService service, final ContentResolver contentResolver, final LayoutInflater layoutInflater, final Resources resources, final ViewGroup rootView, @Nullable final PermissionRequestData.PermissionRequestType permissionRequestType) {
        this.service = service;
        this.contentResolver = contentResolver;
        this.layoutInflater = layoutInflater;
        this.resources = resources;
        this.rootView = rootView;
        this.contentView = (ViewGroup) rootView.findViewById(R.id.content_holder);
        permissionHelper = PermissionHelper.getInstance(service);
        profileHelper =
                new ProfileHelper((UserManager) service.getSystemService(Context.USER_SERVICE));
        badgeHelper = new BadgeHelper(service.getPackageManager());
        observers = new ArrayList<>();
        providerClients = new HashMap<>();
        mAttached = false;
        mEnabledProgress = false;
        mPermissionRequestType = permissionRequestType;
        mFactory = new LoaderFactory(service);
        mLoaders = null;
        mRefresher = null;
        if (null == mPanelsPreferences) {
            mPanelsPreferences = new PanelsPreferences(service);
        }
        // Records the starting day so the first timeChanged call can tell whether the date has
        // moved on.
        mJulianDay = Utilities.getJulianDayBasedOnTimeZone(Calendar.getInstance(TimeZone.getDefault()));
    }

    public PanelsPreferences getPanelPreferences() {
        return mPanelsPreferences;
    }

    public String getPanelName() {
        return mName;
    }

    public void setPanelName(String panelName) {
        this.mName = panelName;
    }

    public String getPanelLabel() {
        return mLabel;
    }

    public void setPanelLabel(String panelName) {
        this.mLabel = panelName;
    }

    public String getPanelTitle() {
        return mTitle;
    }

    public void setPanelTitle(String panelName) {
        this.mTitle = panelName;
    }

    public boolean isPanelAccessible() {
        return mAccessible;
    }

    public void setPanelAccessible(boolean panelAccessible) {
        this.mAccessible = panelAccessible;
    }

    public int getPanelPosition() {
        return mPosition;
    }

    public void setPanelPosition(int panelPosition) {
        this.mPosition = panelPosition;
    }

    public String getPanelIconPackage() {
        return mIconPackage;
    }

    public void setPanelIconPackage(String panelIconPackage) {
        this.mIconPackage = panelIconPackage;
    }

    public int getPanelIconResourceId() {
        return mIconResourceId;
    }

    public void setPanelIconResourceId(int panelIconResourceId) {
        this.mIconResourceId = panelIconResourceId;
    }

    public String getPanelSelectedIconPackage() {
        return mSelectedIconPackage;
    }

    public void setPanelSelectedIconPackage(String selectedIconPackage) {
        this.mSelectedIconPackage = selectedIconPackage;
    }

    public int getPanelSelectedIconResourceId() {
        return mSelectedIconResourceId;
    }

    public void setPanelSelectedIconResourceId(int selectedIconResourceId) {
        this.mSelectedIconResourceId = selectedIconResourceId;
    }

    /**
     * Clears cached profiles and this profile's data, then cancels the refresher and cancels and
     * empties the loader slots, so the next startLoader for each profile starts at once instead of
     * waiting on an old task.
     */
    @Override
    public void profileAdded(final Long profileId) {
        profileHelper.clearCache();
        clearData(profileId);
        stopRefresh();
        stopLoaders();
        clearLoaders();
        // Equivalent to load(mAttached): refresh after load only while attached.
        if (mAttached) {
            load( true);
        } else {
            load( false);
        }
    }

    @Override
    public void profileRemoved(final Long profileId) {
        profileHelper.clearCache();
        clearData(profileId);
        stopRefresh();
        stopLoaders();
        clearLoaders();
        if (mAttached) {
            load( true);
        } else {
            load( false);
        }
    }

    protected abstract void clearData(final Long profileId);

    /**
     * True when any permission of the type given at construction is not granted; ConditionalReload
     * compares this with mPermissionsNeeded to detect a change.
     */
    protected boolean shouldRequestPermissions() {
        return !permissionHelper.isAllPermissionsGranted(mPermissionRequestType);
    }

    public void reload(boolean refreshAfterLoad) {
        load(refreshAfterLoad);
    }

    public void refresh(boolean refreshAfterLoad) {
        refresh(refreshAfterLoad, false);
    }

    public void refresh(boolean refreshAfterLoad, boolean forceScroll) {
        refresh(refreshAfterLoad, false, null);
    }

    /**
     * Does nothing here; the two shorter refresh overloads end up in this method unless they are
     * overridden.
     */
    public void refresh(boolean refreshAfterLoad, boolean forceScroll, Profile profile) {
        // No refresh steps needed here
    }

    public void refreshTimeData() {
        // No refresh steps needed here
    }

    /**
     * Returning false means timeChanged never reloads for expiry unless this is overridden;
     * dayChanged is true when the Julian day differs from the stored one.
     */
    public boolean containsExpiredItems(boolean dayChanged) {
        return false;
    }

    /**
     * Equivalent to query(profile, mAttached).
     */
    public void query(final Profile profile) {
        if (mAttached) {
            query(profile, true);
        } else {
            query(profile, false);
        }
    }

    public abstract void reset();

    public abstract void load(boolean refreshAfterLoad);

    protected abstract void query(final Profile profile, final boolean refreshAfterQuery);

    /**
     * Clears mEnabled before reset under the instance lock, so a thread calling isEnabled waits
     * for reset to finish and then sees false.
     */
    public synchronized void disable() {
        mEnabled = false;
        this.reset();
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    /**
     * mAttached is set only after performAttach returns, so if it throws the content stays
     * detached and a later attach tries again.
     */
    public final synchronized void attach() {
        if (!mAttached) {
            performAttach();
            mAttached = true;
        }
    }

    /**
     * Ignored while detached, so a progress request made before attach is dropped rather than
     * queued, and mEnabledProgress stays unchanged.
     */
    public final synchronized void enableProgress(boolean enabled) {
        if (mAttached && enabled != mEnabledProgress) {
            performEnableProgress(enabled);
            mEnabledProgress = enabled;
        }
    }

    protected abstract void performAttach();

    /**
     * mAttached is cleared only after performDetach returns; a second detach does nothing.
     */
    public final synchronized void detach() {
        if (mAttached) {
            performDetach();
            mAttached = false;
        }
    }

    protected  abstract void performDetach();

    public boolean isAttached() {
        return mAttached;
    }

    /**
     * Scrolling, fling and per-item refresh do nothing unless overridden.
     */
    public void scrollBy(int dy, int totalScrolls) {}

    public void scrollToBottom() {}

    public void scrollToTop() {}

    public void fling(int velocityY, int dy) {}

    public void refreshItem(Data item) {}

    protected  void performEnableProgress(boolean enabled) {}

    public abstract void setAlpha(final float alpha);

    /**
     * Example: stored day 100 and today 101 gives containsExpiredItems(true); if that returns true
     * an attached panel reloads with a refresh and a detached one reloads without, otherwise only
     * an attached panel refreshes its time data. The stored day then becomes 101, so the next call
     * passes false.
     */
    @Override
    public void timeChanged() {
        boolean mightExpire;
        int today = Utilities.getJulianDayBasedOnTimeZone(Calendar.getInstance(TimeZone.getDefault()));
        if (mAttached) {
            mightExpire = containsExpiredItems(today != mJulianDay);
            if (mightExpire) {
                reload(true);
            } else {
                refreshTimeData();
            }
        } else {
            mightExpire = containsExpiredItems(today != mJulianDay);
            if (mightExpire) {
                reload(false);
            }
        }

        if (today != mJulianDay) {
            mJulianDay = today;
        }
    }

    /**
     * Reloads whether or not attached, asking for a refresh only while attached.
     */
    public void localeChanged() {
        if (mAttached) {
            reload(true);
        } else {
            reload(false);
        }
    }

    // Interactions with Async Tasks

    public synchronized void startLoader(final Profile currentProfile, final AsyncTask<Void, Void, List<Data>> loader) {
        // Sizes the slot array to the current profile count on first use; with no profiles it
        // stays null and the method starts nothing.
        if (null == mLoaders && profileHelper.getProfiles().size() > 0) {
            mLoaders = new AsyncTask[profileHelper.getProfiles().size()];
        }
        // When the profile count changed, the first min(old, new) slots are copied into a new
        // array; going from 3 to 2 profiles keeps slots 0 and 1 and drops slot 2, while 2 to 3
        // leaves slot 2 null.
        if (null != mLoaders && profileHelper.getProfiles().size() > 0 && profileHelper.getProfiles().size() != mLoaders.length) {
            AsyncTask<Void, Void, List<Data>>[] mLoadersTemp = mLoaders;
            mLoaders = new AsyncTask[profileHelper.getProfiles().size()];
            if (null != mLoaders && mLoaders.length > 0) {
                int capacity = mLoadersTemp.length;
                if (mLoaders.length < mLoadersTemp.length) {
                    capacity = mLoaders.length;
                }
                for (int i = 0; i < capacity; i++) {
                    mLoaders[i] = mLoadersTemp[i];
                }
            }
        }
        if (mLoaders != null && mLoaders.length > 0) {

            boolean currentLoaderHasFinished = true;
            boolean refreshAfterLoadCheck = false;
            // Finds the slot by the current profile's index in getProfiles(); if the profile is
            // not listed, nothing starts.
            for (int i = 0; i < profileHelper.getProfiles().size(); i++) {
                if (profileHelper.getProfiles().get(i).equals(currentProfile)) {
                    if (mLoaders[i] != null) {
                        // An earlier loader in the slot blocks the new one while it is pending or
                        // running, unless the two disagree on mRefreshAfterLoad; when an earlier
                        // loader exists, both must be DataLoader instances or the casts throw
                        // ClassCastException.
                        currentLoaderHasFinished = mLoaders[i].getStatus() == AsyncTask.Status.FINISHED;
                        if (((DataLoader) mLoaders[i]).mRefreshAfterLoad != ((DataLoader) loader).mRefreshAfterLoad) {
                            refreshAfterLoadCheck = true;
                        }
                    }
                    if (!currentLoaderHasFinished && !refreshAfterLoadCheck) {
                        // Only start a Data Loader after the current one is finished,
                        // unless the refresh-after-load setting differs.
                        return;
                    }

                    // The earlier loader is not cancelled here; the slot simply points at the new
                    // one.
                    mLoaders[i] = loader;
                    try {
                        // Runs on the thread pool so loaders for different profiles can run side
                        // by side; if the pool rejects it the slot is cleared so the next call is
                        // not blocked.
                        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (RejectedExecutionException e) {
                        Log.e("EdgeService", "Error starting loader: " + loader.getClass().getName());
                        mLoaders[i] = null;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Requests cancellation with interruption for every slot but keeps the references, so
     * loadersRunning can still report true until each task ends; clearLoaders drops the
     * references.
     */
    public synchronized void stopLoaders() {
        if (null != mLoaders) {
            for (int i = 0; i < mLoaders.length; i++) {
                if (null != mLoaders && null != mLoaders[i]) {
                    mLoaders[i].cancel(true);
                }
            }
        }
    }

    /**
     * Sets every slot to null without cancelling; profileAdded and profileRemoved call stopLoaders
     * first.
     */
    public synchronized void clearLoaders() {
        if (null != mLoaders) {
            for (int i = 0; i < mLoaders.length; i++) {
                if (null != mLoaders && null != mLoaders[i]) {
                    mLoaders[i] = null;
                }
            }
        }
    }

    /**
     * True if any slot holds a loader whose status is PENDING or RUNNING.
     */
    public synchronized boolean loadersRunning() {
        boolean running = false;
        if (null != mLoaders) {
            for (int i = 0; i < mLoaders.length; i++) {
                if (null != mLoaders && null != mLoaders[i] && mLoaders[i].getStatus() != AsyncTask.Status.FINISHED) {
                    running = true;
                    break;
                }
            }
        }
        return running;
    }

    /**
     * A pending or running refresher blocks the new one unless either of them needs a scroll to
     * top; whenever an earlier refresher exists, both must be ContentRefresher instances.
     * execute() uses AsyncTask's default serial executor, so a replacement queues behind the
     * earlier task instead of running alongside it.
     */
    public synchronized void startRefresh(final AsyncTask<Void, Void, Boolean> refresher) {
        boolean currentLoaderHasFinished = true;
        boolean shouldRefreshAnyway = false;
        if (null != mRefresher) {
            currentLoaderHasFinished = mRefresher.getStatus() == AsyncTask.Status.FINISHED;
            shouldRefreshAnyway =
                    ((ContentRefresher) refresher).needsScrollToTop() ||
                            ((ContentRefresher) mRefresher).needsScrollToTop();
        }
        if (!currentLoaderHasFinished && !shouldRefreshAnyway) {
            // Only start a refresher after the current one is finished
            return;
        }

        mRefresher = refresher;
        try {
            refresher.execute();
        } catch (RejectedExecutionException e) {
            Log.e("EdgeService", "Error starting refresh");
        }
    }

    /**
     * Cancels with interruption but keeps the reference, so startRefresh still checks this task's
     * status.
     */
    public synchronized void stopRefresh() {
        if (null != mRefresher) {
            mRefresher.cancel(true);
        }
    }

    /**
     * Reads the current Configuration on each call rather than caching the direction.
     */
    public boolean isRTLLayout() {
        Configuration config = resources.getConfiguration();
        return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public abstract String getLogName();
}
