package com.garrobex.profile;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SyncAdapterType;
import android.content.SyncRequest;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.hybridagentclient.CrossProfileState;
import com.garrobex.hybridagentclient.HybridAgentUtils;
import com.garrobex.hybridagentclient.HybridContentResolver;
import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Static-only helper. Each operation goes straight to the current profile, or to another profile
 * through HybridContentResolver or ProfileServiceConnection.sInstance.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ProfileManager {
    private static final String TAG = "ProfileManager";
    private static final boolean LOG_MAIN_QUERY_ONLY = true;
    /**
     * Only queries whose URI contains this text get the extra "Perf:" log lines.
     */
    private static final String MAIN_QUERY = "com.garrobex.datagraph.provider/entity_w_sep";
    public static final String CONTENT_CHANGED_NOTIFICATION_URI = "content://com.garrobex.infrastructure.NOTIFY_CONTENT_CHANGED";
    public static final String CROSS_PROFILE_COMMUNICATION_PRIMARY = "com.garrobex.infrastructure.bootstrap.primary";
    public static final String CROSS_PROFILE_COMMUNICATION_MANAGED = "com.garrobex.infrastructure.bootstrap.managed";

    /**
     * Keyed by the caller's identity string, one observer per identity.
     */
    private static Map<String, ProfileCommunicationObserverWrapper> profileCommunicationObserverMap = new ConcurrentHashMap<String, ProfileCommunicationObserverWrapper>();
    public static final String EXTRAS_PROFILE_ID = "com.garrobex.extras.profile.id";

    
    /**
     * sCurrentProfile, sCrossProfileState and its cache time are read and written only under the
     * ProfileManager.class monitor.
     */
    private static ProfileValue sCurrentProfile = null;
    private static CrossProfileState sCrossProfileState = CrossProfileState.UNKNOWN;
    private static long sCrossProfileStateCacheTime = 0;
    /**
     * This age applies only to DISABLED_RECHECK. Other cached states do not expire.
     */
    private static final long CROSS_PROFILE_STATE_CACHE_AGE_LIMIT = 1000; // milliseconds

    /**
     * The cached pool creates threads as needed. The multi-profile query runs one task per profile
     * on it.
     */
    private static final Executor THREAD_POOL = Executors.newCachedThreadPool();

    // the cache-guarding lock is an isolated Object so that no other code synchronizes on it
    private static final Object mCacheLock = new Object();

    // cached array of profile values, null if not caching or invalid
    private static ProfileValue[] mCachedProfiles;

    // cached flag for whether profiles can be cached at all
    // note: it should only be checked / set in a synchronized context
    // * 0 = init value
    // * -1 (0xFF) = in managed profile, don't cache
    // * 1 = in primary profile, cache
    private static byte mCanCacheProfiles;

    /**
     * Created and registered at most once, under mCacheLock.
     */
    private static BroadcastReceiver mManagedProfileReceiver;

    /**
     * Pairs an observer with the opaque argument handed back to it on every change.
     */
    private static class ProfileCommunicationObserverWrapper {
    	public Object clientArgs;
    	public ProfileCommunicationObserver observer;
    }

    /**
     * Static synchronized locks on ProfileManager.class. A resolved value is kept for the process.
     * If the user service is missing, it stays null and is retried on the next call.
     */
    public static synchronized ProfileValue getCurrentProfile(Context context) {
        if (sCurrentProfile == null) {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                long serialNumber = um.getSerialNumberForUser(Process.myUserHandle());
                sCurrentProfile = ProfileValue.fromSerialNumber(serialNumber);
            } else {
                Log.e(TAG, "Could not access user service");
            }
        }
        // A serial of -1 is logged but still kept and returned.
        if (sCurrentProfile == null || sCurrentProfile.mSerialNumber == -1) {
            Log.e(TAG, "The current profile is not valid: "+sCurrentProfile);
        }
        return sCurrentProfile;
    }
    
    public static boolean isCurrentProfile(Context context, ProfileValue value) {
        ProfileValue current = getCurrentProfile(context);
        return (current != null && current.equals(value));
    }
    
    /**
     * The current profile is always accessible. Another profile is accessible only if it counts as
     * managed and cross-profile communication is ENABLED.
     */
    public static boolean isAccessibleProfile(Context context, ProfileValue value) {
        return isCurrentProfile(context, value) ||
               (isManagedProfile(context, value) && crossProfileCommunicationEnabled(context));
    }

    /**
     * Retrieve the profile that is referenced by the {@link ProfileManager#EXTRAS_PROFILE_ID}
     * id found in the specified {@link Bundle} object.  If this id is not found, the profile is
     * assumed to be the current profile.
     * 
     * @param context the context to use to access the system services
     * @param intentParams the {@link Bundle} that potentially contains the profile id
     * 
     * @return The profile that was found
     */
    public static ProfileValue getProfile(Context context, Bundle intentParams) {
        Preconditions.checkNotNull(context);
        
        ProfileValue profile;
        // Check for profile id in the bundle
        if (intentParams != null && intentParams.containsKey(EXTRAS_PROFILE_ID)) {
            // a specific profile id is provided
            long serialNumber = intentParams.getLong(EXTRAS_PROFILE_ID);
            // When the key is present its value is used as is, even 0. The current profile is used
            // only when the key is absent.
            profile = ProfileValue.fromSerialNumber(serialNumber);
        } else {
            // default to use current profile if no specific profile id is provided
            profile = getCurrentProfile(context);
        }
        return profile;
    }
    
    /**
     * Retrieve the profile that is referenced by the returned Bundle object from 
     * {@link Cursor#respond(Bundle)}.  If profile is not found in the Bundle, the profile
     * is assumed to be the current profile.
     * 
     * @param context the context to use to access the system services
     * @param cursor the {@link Cursor} object to use to retrieve the data for this method
     * 
     * @return The profile that was found
     */
    public static ProfileValue getProfile(Context context, Cursor cursor) {
        ProfileValue retVal = getCurrentProfile(context);
        
        if (cursor != null && !cursor.isClosed()) {
            Bundle request = new Bundle();
            // The request carries the key so the cursor can recognise it. If the response does not
            // carry the key, the current profile is kept.
            request.putLong(EXTRAS_PROFILE_ID, Long.MIN_VALUE);

            try {
                Bundle response = cursor.respond(request);

                if (response.containsKey(EXTRAS_PROFILE_ID)) {
                    long serialNumber = response.getLong(EXTRAS_PROFILE_ID);
                    retVal = ProfileValue.fromSerialNumber(serialNumber);
                }
            } catch (StaleDataException e) {
                Log.w(TAG, "exception in Cursor.respond(): " + e);
            }
        }
        
        return retVal;
    }
    
    /**
     * Retrieve the profile that is referenced by the {@link ProfileManager#EXTRAS_PROFILE_ID}
     * id found in the specified {@link Intent} object.  If this id is not found, the profile is
     * assumed to be the current profile.
     * 
     * @param context the context to use to access the system services
     * @param intent the {@link Intent} that potentially contains the profile id
     * 
     * @return The profile that was found
     */
    public static ProfileValue getProfile(Context context, Intent intent) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(intent);
        
        // An intent without extras passes null, which falls back to the current profile.
        return getProfile(context, intent.getExtras());
    }
    
    public static ProfileValue[] getProfiles(Context context) {      
        synchronized (mCacheLock) {
            if (canCacheProfilesLocked(context)) {
                ProfileValue[] profiles = mCachedProfiles;
                if (profiles == null) {
                    // The receiver is registered before the first fill, so a profile added or
                    // removed afterwards clears the cache and the next call reloads it.
                    registerProfileReceiverLocked(context);
                    profiles = mCachedProfiles = getProfilesImpl(context);
                }
                // getProfilesImpl gives null when the user service is missing. That null is cached
                // and returned.
                if (profiles == null) {
                    return null;
                }
                
                // return a clone of the profile array so the cached array is not exposed
                ProfileValue[] retVal = profiles.clone();
                // Callers get a copied array of new ProfileValue instances, so changing what they
                // receive cannot alter the cached array or its entries.
                int idx = 0;
                for (ProfileValue serialNumber : profiles) {
                    // hand out new ProfileValue instances rather than the cached ones
                    retVal[idx++] = ProfileValue.fromSerialNumber(serialNumber.mSerialNumber);
                }
                return retVal;
            }
        }
        
        // profiles are not cached when running in a managed profile
        return getProfilesImpl(context);
    }
    
    private static ProfileValue[] getProfilesImpl(Context context) {
        ProfileValue[] retVal = null;
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            List<UserHandle> profiles = um.getUserProfiles();
            retVal = new ProfileValue[profiles.size()];
            int idx = 0;
            for (UserHandle user : profiles) {
                long serialNumber = um.getSerialNumberForUser(user);
                retVal[idx++] = ProfileValue.fromSerialNumber(serialNumber);
            }
        }
        return retVal;
    }

    /**
     * Method to determine whether profile list can be cached. 
     * 
     * @param context 
     *          the context for retrieving current profile
     * @return
     *          true if profile list can be cached, false otherwise
     */
    private static boolean canCacheProfilesLocked(Context context) {
        // 0 means not decided yet. The first call decides once, and nothing here sets it back.
        // (byte)0xFF is stored as -1, so only the value 1 allows caching.
        if (mCanCacheProfiles == 0) {
            mCanCacheProfiles = isCurrentProfileManaged(context) ? (byte)0xFF : 0x01;
        }
        return (mCanCacheProfiles == 0x1);
    }

    /**
     * Method to register a receiver for work profile addition / removal. Invalidates the cached
     * profile list if necessary. Must be called in a synchronized context.
     * 
     * @param context 
     *          the context to register the receiver
     */
    private static void registerProfileReceiverLocked(Context context) {
        
        if (mManagedProfileReceiver == null) {
            
            // Only clears the cache. The next getProfiles call reloads the list from UserManager.
            mManagedProfileReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG, "onReceive: profiles changed; " + intent);

                    // invalidate cached profiles list
                    synchronized (mCacheLock) {
                        ProfileManager.mCachedProfiles = null;
                    }
                }
            };
            
            // Registered on the application context so the registration does not depend on the
            // lifetime of the component that first called getProfiles.
            Context appContext = context.getApplicationContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
            filter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
            appContext.registerReceiver(mManagedProfileReceiver, filter);
        }
    }
    
    public static ProfileValue[] getAccessibleProfiles(Context context) {
        ProfileValue[] retValue = null;
        // With cross-profile communication off, only the current profile is returned, as one
        // element.
        if (!crossProfileCommunicationEnabled(context)) { 
            retValue = new ProfileValue[] { getCurrentProfile(context) };
        } else {
            ProfileValue[] profileValues = getProfiles(context);
            List<ProfileValue> retList = new ArrayList<ProfileValue>();
            ProfileValue currentProfileValue = getCurrentProfile(context);
            for (ProfileValue profileValue: profileValues) {
                // Other profiles that are neither current nor managed are left out.
                if (profileValue.equals(currentProfileValue) || isManagedProfile(context, profileValue)) { 
                    retList.add(profileValue);
                }
            }
            retValue = retList.toArray(new ProfileValue[retList.size()]);
        }
        return retValue;
    }
    
    public static String getProfileName(Context context, ProfileValue profileValue) {
        String retValue;
        if (ProfileManager.isManagedProfile(context, profileValue)) {
            retValue = context.getString(R.string.profile_work_profile);
        } else {
            retValue = context.getString(R.string.profile_personal_profile);
        }
        return retValue;
    }

    public static boolean isManagedProfile(Context context, ProfileValue value) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // A device owner makes every profile count as managed. A profile owner counts only when
        // the value asked about is the current profile.
        boolean isCurrent = isCurrentProfile(context, value);

        List<ComponentName> activeAdmins = dpm.getActiveAdmins();

        if (activeAdmins != null) {
            
            for (ComponentName activeAdmin : activeAdmins) {
                String packageName = activeAdmin.getPackageName();
                if (dpm.isDeviceOwnerApp(packageName)) {
                    return true;
                }
                if (isCurrent && dpm.isProfileOwnerApp(packageName)) {
                    return true;
                }
            }
        }
        
        boolean isManaged;
        
        ProfileValue[] profiles = getProfiles(context);
        // The serial-number rule applies only to a profile found in getProfiles. Any other value
        // is logged and reported as not managed.
        if (Arrays.asList(profiles).contains(value)) {
            
            // Assume the profile with highest serial value is managed
            long serialMax = value.mSerialNumber;
            for (ProfileValue profile : profiles) {
                serialMax = Math.max(serialMax, profile.mSerialNumber);
            }

            // The highest serial is taken as managed only when there are at least two profiles.
            // Example: serials 0 and 10 give true for 10 and false for 0. A single profile gives
            // false.
            isManaged = (profiles.length > 1 && value.mSerialNumber == serialMax);
            
        } else {
            Log.e(TAG, "Cannot determine managed state for profile: "+value);
            isManaged = false;
        }
        
        return isManaged;
    }
    
    /**
     * True for any device owner or profile owner among the active admins. A device-owner device
     * therefore counts as managed even in its primary user.
     */
    public static boolean isCurrentProfileManaged(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        
        List<ComponentName> activeAdmins = dpm.getActiveAdmins();
        
        if (activeAdmins != null) {
            
            for (ComponentName activeAdmin : activeAdmins) {
                
                String packageName = activeAdmin.getPackageName();
                
                if (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    public static ProfileValue getPrimaryProfile(Context context) {

        ProfileValue retval = null;

        ProfileValue[] profiles = getProfiles(context);

        long serialMin = Long.MAX_VALUE;
        long tmp = 0;
        for (ProfileValue profile : profiles) {
            // Lowest serial wins, and the first profile wins a tie. Example: serials 10 then 0
            // return the profile with serial 0. An empty array returns null.
            tmp = Math.min(serialMin, profile.mSerialNumber);
            if (tmp != serialMin) {
                serialMin = profile.mSerialNumber;
                retval = profile;
            }
        }

        return retval;
    }
    
    public static boolean isWorkOnlyProfile(Context context, ProfileValue profileValue) {
        boolean retValue = false;
        if (isManagedProfile(context, profileValue)) {
            // With a single profile the serial rule in isManagedProfile gives false, so this is
            // true only through the device-owner or profile-owner checks.
            if (getProfiles(context).length == 1) {
                retValue = true;
            }
        }
        return retValue;
    }
    
    public static void putProfile(Intent intent, ProfileValue value) {
        Preconditions.checkNotNull(intent);
        Preconditions.checkNotNull(value);

        intent.putExtra(EXTRAS_PROFILE_ID, value.mSerialNumber);
    }
    
    /**
     * Retrieve the {@link Cursor} set that is returned from the specified Content
     * Resolver for every profile.  When there is more than one profile, the profiles
     * are queried in parallel.  It creates a new {@link ProfileCursor} for each non-null
     * {@link Cursor}.
     * 
     * @param context the context to use to access the system services
     * @param uri the location of the content to be queried
     * @param projection the name of the columns to select
     * @param selection the condition the rows need to follow to be selected
     * @param selectionArgs the arguments to the selection clause you must use instead of
     * using embedded variables in the selection clause
     * @param sortOrder the order in which to sort the results
     * 
     * @return A {@link Cursor} set that can be used to access the rows that match the input
     * query.  Profiles whose query returned no cursor are left out.
     * 
     * @throws RuntimeException This exception can be thrown from various parts of the
     * cross-profile protocol.
     */
    public static Cursor[] query(final Context context, final Uri uri, final String[] projection,
            final String selection, final String[] selectionArgs, final String sortOrder) {

        long start = SystemClock.uptimeMillis();
        // One-element arrays let the local class update these values, since captured locals must
        // be effectively final.
        final String[] innerTimeString = new String[] {""};
        
        Cursor[] retVal;

        final ProfileValue[] profiles = getProfiles(context);
        final Cursor[] tmpCursors = new Cursor[profiles.length];
        final int[] validCursorCount = new int[] { 0 };
        if (profiles != null) {
            // A runnable built without a latch runs inline on the calling thread (the
            // single-profile case), so its exceptions reach the caller. On pool threads an
            // exception ends that task only, and that profile's slot stays null.
            class CursorRunnable implements Runnable {
                private final ProfileValue mProfile;
                private final CountDownLatch mLatch;
                private final int mIndex;

                CursorRunnable(ProfileValue profile) {
                    this(profile, null, 0);
                }

                CursorRunnable(ProfileValue profile, CountDownLatch latch, int cursorIndex) {
                    mProfile = profile;
                    mLatch = latch;
                    mIndex = cursorIndex;
                }

                @Override
                public void run() {
                    try {
                        final long innerStart = SystemClock.uptimeMillis();
                        Cursor cursor = ProfileManager.query(context, mProfile, uri, projection, selection, selectionArgs, sortOrder);

                        if (cursor != null) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                final long innerEnd = SystemClock.uptimeMillis();
                                // Pool threads append to the timing text concurrently, so every
                                // append is done under this lock.
                                synchronized (innerTimeString) {
                                    if (!innerTimeString[0].isEmpty()) {
                                        innerTimeString[0] += "; ";
                                    }
                                    innerTimeString[0] += cursor.getCount() + " @ " + (innerEnd - innerStart) + " ms";
                                }
                            }

                            // The slot write and the count increment happen together under one
                            // lock, so the count always matches the number of filled slots.
                            synchronized (tmpCursors) {
                                tmpCursors[mIndex] = new ProfileCursor(context, cursor, mProfile);
                                validCursorCount[0]++;
                            }
                        }
                    } finally {
                        // Counted down in finally, so a query that throws still releases await and
                        // the caller does not block forever.
                        if (mLatch != null) {
                            mLatch.countDown();
                        }
                    }
                }
            }

            // for a single profile the query runs on the calling thread without a countdown latch
            if (profiles.length != 1) {
                // One count per profile. Each task counts down exactly once.
                CountDownLatch countDown = new CountDownLatch(profiles.length);
                for (int i = 0; i < profiles.length; i++) {
                    // Each task writes only its own index, so the result keeps the order of
                    // getProfiles whatever order the tasks finish in.
                    THREAD_POOL.execute(new CursorRunnable(profiles[i], countDown, i));
                }
                try {
                    // Blocks the calling thread until every profile's query has finished or
                    // thrown.
                    countDown.await();
                } catch (InterruptedException e) {
                    // the error is logged, the remaining tasks are still awaited so every cursor is
                    // returned, and the interrupt flag is restored
                    Log.e(TAG, "Interrupted while waiting for cursor countdown latch", e);
                    boolean done = false;
                    while (!done) {
                        try {
                            countDown.await();
                            done = true;
                        } catch (InterruptedException ie) {
                            // keep waiting; the flag is restored below
                        }
                    }
                    Thread.currentThread().interrupt();
                }
            } else {
                (new CursorRunnable(profiles[0])).run();
            }

            // The array is compacted only when some profile gave no cursor. Example: three
            // profiles with the middle one null gives two cursors, for profile 0 and profile 2 in
            // that order.
            if (validCursorCount[0] == tmpCursors.length) {
                retVal = tmpCursors;
            } else {
                retVal = new Cursor[validCursorCount[0]];
                int idx = 0;
                for (Cursor cursor : tmpCursors) {
                    if (cursor != null) {
                        retVal[idx++] = cursor;
                    }
                }
            }
        } else {
            retVal = new Cursor[0];
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long end = SystemClock.uptimeMillis();
            Log.d(TAG, "AGGREGATED_QUERY total " + (end - start) + " ms" + " (" + innerTimeString[0] + "); " + uri + ": " + selection);
            
            if (uri.toString().contains(MAIN_QUERY)) {
                Log.d(TAG, "Perf: Category: NonUI-Total Time: " + (end - start) + " Count: " + retVal.length + " Uri: " + uri);
            }
        }
        return retVal;
    }
    
    /**
     * Retrieve the {@link Cursor} set that is returned from the specified Content
     * Resolver for every accessible profile.  Profiles are queried one after another and
     * a failure on one profile does not stop the others.  It creates a new
     * {@link ProfileCursor} for each non-null {@link Cursor}.
     * 
     * @param context the context to use to access the system services
     * @param uri the location of the content to be queried
     * @param projection the name of the columns to select
     * @param selection the condition the rows need to follow to be selected
     * @param selectionArgs the arguments to the selection clause you must use instead of
     * using embedded variables in the selection clause
     * @param sortOrder the order in which to sort the results
     * 
     * @return A {@link Cursor} set that can be used to access the rows that match the input
     * query.
     * 
     * @throws RuntimeException the first exception thrown, if the queries on all profiles failed
     */
    public static Cursor[] bestEffortQuery(Context context, Uri uri,
            String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Only accessible profiles are queried, so with cross-profile off this is the current
        // profile alone.
        final ProfileValue[] profiles = getAccessibleProfiles(context);
        ArrayList<Cursor> cursors=new ArrayList<Cursor>();
        RuntimeException exception = null;

        if (profiles != null) {
            int failureCount = 0;

            for (final ProfileValue profile : profiles) {
                Cursor cursor = null;
                try {
                    cursor = query(context, profile, uri, projection, selection, selectionArgs, sortOrder);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Query failed on profile " + profile.toString(), e);
                    // The first exception is kept to rethrow. Later ones are only logged.
                    if (failureCount == 0) {
                        exception = e;
                    }
                    failureCount ++;
                }
                // A null cursor without an exception does not count as a failure, so profiles that
                // all return null give an empty array.
                if (cursor != null) {
                        cursors.add(new ProfileCursor(context, cursor, profile));
                }
            }

            // Throw only if all queries failed
            if (failureCount >= profiles.length) {
                throw exception;
            }
        }
        return cursors.toArray(new Cursor[cursors.size()]);
    }


    /**
     * Query a {@link Cursor} for a specific profile and specific {@link Uri} using the specified projection, selection, selectionArgs
     * and sort order.
     * 
     * @param context the context to use to access the system services
     * @param profile the profile to query
     * @param uri the uri to query against
     * @param projection the list of fields to extract from the data
     * @param selection the condition to include in the "where" clause of the query
     * @param selectionArgs the list of values to be matched against the arguments in the selection statement
     * @param sortOrder the order in which the data is to be returned in the {@link Cursor}
     * @return A {@link Cursor} object that was retrieved from the query.  This may be null if there is a problem
     * for the requested object.
     */
    public static Cursor query(Context context, ProfileValue profile, Uri uri, String[] projection, String selection, String[] selectionArgs,
                               String sortOrder) {
        long start = SystemClock.uptimeMillis();
        Cursor cursor = null;

        // The current profile goes to the local resolver. Another profile is tried only while
        // cross-profile communication is ENABLED, otherwise the result is null.
        if (isCurrentProfile(context, profile)) {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } else if (crossProfileCommunicationEnabled(context)) {
            try {
                // The calling uid is passed to HybridContentResolver. A SecurityException from the
                // other side leaves the result null.
                int pid = Binder.getCallingUid();
                cursor = HybridContentResolver.query(uri, projection, selection, selectionArgs, sortOrder, context, pid);
            } catch (SecurityException e) {
            }
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "(profile " + profile.mSerialNumber + ") QUERY " + uri);
        }

        // getCount can make the cursor load its rows, so it is called only when debug logging is
        // on.
        if (cursor != null && Log.isLoggable(TAG, Log.DEBUG)) {
            int count = cursor.getCount();
            long end = SystemClock.uptimeMillis();
            
            if (uri.toString().contains(MAIN_QUERY)) {
                Log.d(TAG, "Perf: Category: NonUI-Single-"+ profile.mSerialNumber + " Time: " +
                            (end - start) + " Count: " + count + " Uri: " + uri);
            }
        }

        return cursor;

    }

    /**
     * Query a {@link Cursor} for a specific profile and specific {@link Uri} using the specified projection, selection, selectionArgs
     * and sort order.
     * 
     * @param context the context to use to access the system services
     * @param lserialNumber the serial number of the profile to query
     * @param uri the uri to query against
     * @param projection the list of fields to extract from the data
     * @param selection the condition to include in the "where" clause of the query
     * @param selectionArgs the list of values to be matched against the arguments in the selection statement
     * @param sortOrder the order in which the data is to be returned in the {@link Cursor}
     * @return A {@link Cursor} object that was retrieved from the query.  This may be null if there is a problem
     * for the requested object.
     */
    public static Cursor query(Context context, long lserialNumber, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return ProfileManager.query(context, ProfileValue.fromSerialNumber(lserialNumber), uri, projection, selection, selectionArgs, sortOrder);
    }
    
    /**
     * Method to insert given content in database in given profile
     * @param context the context objects
     * @param lserialNumber the serial number of profile
     * @param uri the content that needs to be inserted
     * @param values the values that needs to be inserted
     * @return Uri the uri of the content if inserted successfully otherwise null 
     */
    public static Uri insert(Context context, long lserialNumber, Uri uri, ContentValues values) {
        final long start = SystemClock.uptimeMillis();
        Uri retValue = null;
    
        // Same routing as query: local resolver for the current profile, HybridContentResolver
        // only while ENABLED. Otherwise the result stays null here, and 0 in update and delete.
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(lserialNumber))) {
            retValue = context.getContentResolver().insert(uri, values);
        } else if (crossProfileCommunicationEnabled(context)) {
            try {
                final int pid = Binder.getCallingUid();
                retValue = HybridContentResolver.insert(uri, values, context, pid);
            } catch (SecurityException e) {
            }
        }
        Log.i(TAG, "(profile " + lserialNumber + ") INSERT " + uri);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            final long end = SystemClock.uptimeMillis();
            Log.d(TAG, "(profile " + lserialNumber + ") INSERT " + uri + "; elapsed time: " + (end - start) + " ms");
        }
        return retValue;
    }

    /**
     * Method to update a table with given content values, row and arguments in given profile
     * @param context the context object
     * @param lserialNumber the serial number of profile
     * @param uri the table name or row in table that needs to be updated.
     * @param values the content values that needs to be updated
     * @param selection the rows that need to be updated
     * @param selectionArgs the selection args that needs to be updated
     * @return the {@link Integer} number of row affected
     */
    public static int update(Context context, long lserialNumber, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final long start = SystemClock.uptimeMillis();
        int retValue = 0;

        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(lserialNumber))) {
            retValue = context.getContentResolver().update(uri, values, selection, selectionArgs);
        } else if (crossProfileCommunicationEnabled(context)) {
            try {
                final int pid = Binder.getCallingUid();
                retValue = HybridContentResolver.update(uri, values, selection, selectionArgs, context, pid);
            } catch (SecurityException e) {
            }
        }
        Log.i(TAG, "(profile " + lserialNumber + ") UPDATE " + uri);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            final long end = SystemClock.uptimeMillis();
            Log.d(TAG, "(profile " + lserialNumber + ") UPDATE " + uri + "; elapsed time: " + (end - start) + " ms");
        }
        return retValue;
    }

    /**
     * Method to delete the given contents of database in given profile
     * @param context the context object
     * @param lserialNumber the serial number of profile
     * @param uri uri object
     * @param selection  the selection args that needs to be deleted
     * @param selectionArgs The rows that needs to be deleted
     * @return The number of rows deleted
     */
    public static int delete(Context context, long lserialNumber, Uri uri, String selection, String[] selectionArgs) {
        final long start = SystemClock.uptimeMillis();
        int retValue = 0;

        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(lserialNumber))) {
            retValue = context.getContentResolver().delete(uri, selection, selectionArgs);
        } else if (crossProfileCommunicationEnabled(context)) {
            try {
                final int pid = Binder.getCallingUid();
                retValue = HybridContentResolver.delete(uri, selection, selectionArgs, context, pid);
            } catch (SecurityException e) {
            }
        }
        Log.i(TAG, "(profile " + lserialNumber + ") DELETE " + uri);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            final long end = SystemClock.uptimeMillis();
            Log.d(TAG, "(profile " + lserialNumber + ") DELETE " + uri + "; elapsed time: " + (end - start) + " ms");
        }
        return retValue;
    }

    /**
     * Method to query content provider in profile for file.
     * 
     * @param context
     *          the context object 
     * @param lserialNumber
     *          the serial number of profile
     * @param uri 
     *          the uri of the content which needs to be queried for a file
     * @param mimeTypeFilter
     *          The type of file that needs to be retrieved
     * @param opts
     *          Optional key-value arguments
     * @return
     *          A new AssetFileDescriptor.
     * @throws FileNotFoundException
     *          When the file cannot be found
     * @throws IllegalArgumentException 
     *          This method and its friends will only work with content URIs, and may throw this exception 
     *          if a URI with an unsupported scheme is provided.
     */
    public static AssetFileDescriptor openTypedAssetFile(Context context, long lserialNumber, Uri uri, String mimeTypeFilter, 
                                                Bundle opts) throws FileNotFoundException, IllegalArgumentException{
        long start = SystemClock.uptimeMillis();
        AssetFileDescriptor retValue = null;
        // The other profile is tried without checking crossProfileCommunicationEnabled.
        // findOtherUid supplies the other side and the calling uid is passed separately.
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(lserialNumber))) {
            retValue = context.getContentResolver().openTypedAssetFileDescriptor(uri, mimeTypeFilter, opts);
        } else {
            int pid = HybridAgentUtils.findOtherUid(context);    
            int uid = Binder.getCallingUid();
            retValue = HybridContentResolver.openTypedAssetFileDescriptor(context, uri, mimeTypeFilter, opts, pid, uid);
        }
        
        if (retValue != null && Log.isLoggable(TAG, Log.DEBUG)) {
            long end = SystemClock.uptimeMillis();
            Log.d(TAG, "Elapsed time to get " + uri + " from profile " + lserialNumber + " in milliseconds " + (end - start));
        }
        Log.i(TAG, "(profile " + lserialNumber + ") OPEN_TYPED_ASSET_FILE" + uri);
        return retValue;
    }

    /**
     * Call a provider-defined method on the content provider of the given {@link Uri} in a specific profile.
     * 
     * @param context the context objcet
     * @param lserialNumber the serial number of profile
     * @param uri the uri of the content
     * @param method the method to be called
     * @param arg method args
     * @param extras bundle object
     * @return the Bundle object after execution of call method
     * @throws RemoteException 
     */
    public static Bundle call(Context context, long lserialNumber, Uri uri, String method, String arg, Bundle extras) throws RemoteException {
        final long start = SystemClock.uptimeMillis();
        Bundle retValue = null;

        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(lserialNumber))) {
            ContentProviderClient cl = null;
            try {
                // An unstable client means a crash of the provider process surfaces as
                // DeadObjectException instead of taking this process down. That case is logged and
                // null is returned.
                cl = context.getContentResolver().acquireUnstableContentProviderClient(uri);
                if (cl != null) {
                    retValue = cl.call(method, arg, extras);
                }
            } catch (DeadObjectException e) {
                // Provider object is not in a good state.
                Log.e(TAG, "exception in call() of " + method, e);
            } finally {
                // Always release the client.
                if (cl != null) {
                    // Released in finally so the provider reference is dropped even when call
                    // throws.
                    cl.release();
                }
            }
        } else if (crossProfileCommunicationEnabled(context)) {
            try {
                final int pid = Binder.getCallingUid();
                retValue = HybridContentResolver.call(uri, method, arg, extras, context, pid);
            } catch (SecurityException e) {
            }
        }
        Log.i(TAG, "(profile " + lserialNumber + ") CALL " + uri + "; method " + method);

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            final long end = SystemClock.uptimeMillis();
            Log.d(TAG, "(profile " + lserialNumber + ") CALL " + uri + "; method " + method + "; elapsed time: " + (end - start) + " ms");
        }
        return retValue;
    }

    /**
     * Register a {@link ContentObserver} for a specific {@link Uri} and a specific profile.  The observer
     * will be notified if there is some change to any data that matches the {@link Uri} and {@link Uri} pattern
     * specified. 
     * 
     * @param context the context to use to access the system services
     * @param lserialNumber the serial number of the profile to observe
     * @param uri the Uri with which to perform the observation
     * @param notifyForDescendents if true this Observer will receive change notifications for the given URI 
     *                             for all descendants of that URI. 
     *                             This is very powerful but comes at a cost of requiring extra parsing of the URI and checking explicitly 
     *                             whether each part of the path matches, so it could take substantially longer.  As such you should only use 
     *                             this if you need it.
     * @param observer the {@link ContentObserver} to register 
     */
    public static void registerContentObserver(Context context, long lserialNumber, Uri uri,
            boolean notifyForDescendents, ContentObserver observer) {      
        // Nothing is registered when the profile is not current and cross-profile communication is
        // not ENABLED.
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(lserialNumber))) {
            // register from the current profile
            context.getContentResolver().registerContentObserver(uri, notifyForDescendents, observer);
        } else if (crossProfileCommunicationEnabled(context)) {
            // register from the alternate profile
            try {
                int pid = Binder.getCallingUid();
                HybridContentResolver.registerRemoteContentObserver(observer, uri, notifyForDescendents, 
                        context, pid);
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Register a {@link ContentObserver} for a specific {@link Uri} and a all profiles.  The observer
     * will be notified if there is some change to any data that matches the {@link Uri} and {@link Uri} pattern
     * specified.  The caller will not be notified of changes that happen in the profile the call occurs from, 
     * any additional registration to the current profile are the responsibility of the caller.
     * 
     * @param context the context to use to access the system services
     * @param uri the Uri with which to perform the observation
     * @param notifyForDescendents if true this Observer will receive change notifications for the given URI 
     *                             for all descendants of that URI. 
     *                             This is very powerful but comes at a cost of requiring extra parsing of the URI and checking explicitly 
     *                             whether each part of the path matches, so it could take substantially longer.  As such you should only use 
     *                             this if you need it.
     * @param observer the {@link ContentObserver} to register 
     */
    public static void registerAllRemoteContentObserver(Context context, Uri uri, boolean notifyForDescendents, ContentObserver observer)
    {
        // The current profile is skipped, so local registration is left to the caller.
        ProfileValue[] profiles = getAccessibleProfiles(context);
        if (profiles != null) {
            for (ProfileValue profile: profiles) {
                if (!isCurrentProfile(context, profile)) {
                    ProfileManager.registerContentObserver(context, profile.mSerialNumber, uri, 
                            notifyForDescendents, observer);
                }
            }
        }
    }


    /**
     * Unregister a previously registered {@link ContentObserver}.  The specified observer will
     * no longer receive notifications of changes to the provider.
     * 
     * @param context the context to use to access the system services
     * @param lserialNumber the serial number of the profile
     * @param observer the {@link ContentObserver} to unregister
     */
    public static void unregisterContentObserver(Context context, long lserialNumber, ContentObserver observer) {
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(lserialNumber))) {
            // unregister from the current profile
            context.getContentResolver().unregisterContentObserver(observer);
        } else if (crossProfileCommunicationEnabled(context)) {
            // unregister from the alternate profile
            try {
                int pid = Binder.getCallingUid();
                HybridContentResolver.unregisterRemoteContentObserver(observer, context, pid);
            } catch (SecurityException e) {
            }
        }
    }
    
    /**
     * Unregister a previously registered {@link ContentObserver} for all profiles other than the
     * current one.  The specified observer will no longer receive notifications of changes to the provider.
     * 
     * @param context the context to use to access the system services
     * @param observer the {@link ContentObserver} to unregister
     */
    public static void unregisterAllRemoteContentObserver(Context context, ContentObserver observer)
    {
        // The list is taken at call time. If cross-profile communication is off by then, only the
        // current profile is listed and skipped, so nothing is unregistered.
        ProfileValue[] profiles = getAccessibleProfiles(context);
        if (profiles != null) {
            for (ProfileValue profile: profiles) {
                if (!isCurrentProfile(context, profile)) {
                    ProfileManager.unregisterContentObserver(context, profile.mSerialNumber, observer);
                }
            }
        }
    }

    /**
     * Method to redirect an activity launch from the managed profile to the primary profile. 
     * 
     * @param context the context to use to access the system services
     * @param intent the intent to start as activity
     * @return true if the activity was redirected to the primary profile
     */
    public static boolean redirectAppLaunch(Context context, Intent intent) {
        boolean retValue = false;
        // Redirects only from a managed profile with cross-profile communication ENABLED.
        // Otherwise the caller keeps the launch.
        if (isCurrentProfileManaged(context) && crossProfileCommunicationEnabled(context)) {
            // This flag is added to the caller's own intent, not to a copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(context, ProfileManager.getPrimaryProfile(context), intent);
            retValue = true;
            Log.i(TAG, "REDIRECT_APP_LAUNCH");
        }
        return retValue;
    }
    
    /**
     * Methods to start an activity for result in a specific profile
     * 
     * @param activity the activity that is starting another activity for result
     * @param profileValue the profile where the activity is going to be started
     * @param intent the intent to start
     * @param requestCode  If >= 0, this code will be returned in 
     *                     onActivityResult() when the activity exits.
     * @param options the Bundle with the activity options parameters
     *                
     */
    public static void startActivityForResult(Activity activity, ProfileValue profileValue, Intent intent, int requestCode, Bundle options) {
        // The application context is used both for the profile check and for the toast.
        Context context = activity.getApplicationContext();
        if (isCurrentProfile(context, profileValue)) {
            activity.startActivityForResult(intent, requestCode, options);
        } else {
            try {
                // Only IllegalArgumentException is turned into a log line and a toast naming the
                // target profile. Other exceptions reach the caller.
                ProfileServiceConnection.sInstance.startActivityForResult(activity, profileValue, intent, requestCode, options);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "(profile " + profileValue.mSerialNumber + ") START_ACTIVITY_FOR_RESULT error starting activity: " + e);
                Toast.makeText(context,
                        String.format(context.getString(R.string.profile_error_starting_activity),
                                getProfileName(context, profileValue)),
                                Toast.LENGTH_SHORT).show();
            }
        }
        Log.i(TAG, "(profile " + profileValue.mSerialNumber + ") START_ACTIVITY_FOR_RESULT " + intent);     
    }

    /**
     * Method to start an activity in a specific profile
     * 
     * @param context the context to use to access the system services
     * @param cursor the cursor which has info about profile where the activity has to start
     * @param intent the intent to start as activity
     */
    public static void startActivity(Context context, Cursor cursor, Intent intent) {
        ProfileValue profileValue = getProfile(context, cursor);
        ProfileManager.startActivity(context, profileValue, intent);        
    }

    /**
     * Method to start an activity in a specific profile
     * 
     * @param context the context to use to access the system services
     * @param profileValue the profile in which the activity to start
     * @param intent the intent to start as activity
     */
    public static void startActivity(Context context, ProfileValue profileValue, Intent intent)
    {    
        if (isCurrentProfile(context, profileValue)) {
            // Start directly within the current profile
            context.startActivity(intent);
        } else {    
            
            // Create new intent with correct flags
            Intent newIntent = new Intent(intent);
            // The copy leaves the caller's intent unchanged. NEW_TASK and MULTIPLE_TASK are added
            // to whatever flags the caller set.
            newIntent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            
            try {
                // start within the alternate profile
                ProfileServiceConnection.sInstance.startActivity(context, profileValue, newIntent);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "(profile " + profileValue.mSerialNumber + ") START_ACTIVITY error starting activity: " + e);
                Toast.makeText(context,
                        String.format(context.getString(R.string.profile_error_starting_activity),
                                getProfileName(context, profileValue)),
                                Toast.LENGTH_SHORT).show();
            }
        }
        Log.i(TAG, "(profile " + profileValue.mSerialNumber + ") START_ACTIVITY " + intent);     

    }
    
    /**
     * Method to send broadcast to specific profile
     * 
     * @param context the context to use to access the system services
     * @param profileValue the profile where the broadcast has to sent
     * @param intent the intent to send as broadcast
     */
    public static void sendBroadcast(Context context, ProfileValue profileValue, Intent intent)
    {    
        // Both branches send a copy. The log shows the caller's original intent.
        Intent newIntent = new Intent(intent);
        if (isCurrentProfile(context, profileValue)) {
            context.sendBroadcast(newIntent);
        } else {        
            // redirect to the alternate profile
            ProfileServiceConnection.sInstance.sendBroadcast(context, profileValue, newIntent);
        }
        Log.i(TAG, "(profile " + profileValue.mSerialNumber + ") SEND_BROADCAST " + intent);     

    }

    /**
     * Method to start service in a specific profile. 
     * 
     * @param context the context to use to access the system services
     * @param cursor the cursor to get the specific profile's info
     * @param intent the intent to start as service
     * @return true if service started successfully, false otherwise 
     */
    public static boolean startService(Context context, Cursor cursor, Intent intent)
    {            
        ProfileValue profileValue = getProfile(context, cursor);
        return startService(context, profileValue, intent);        
    }

    /**
     * Method to start service in a specific profile. 
     * 
     * @param context the context to use to access the system services
     * @param profileValue the profile in which the service has to start
     * @param intent the intent to start as service
     * @return true if service started successfully, false otherwise 
     */
    public static boolean startService(Context context, ProfileValue profileValue, Intent intent)
    {            
        boolean retval = false;
        
        if (isCurrentProfile(context, profileValue)) {
            // Start directly within the current profile
            if (context.startService(intent) != null) {
                retval = true;
            }
        } else {        
            // redirect to the alternate profile
            retval = ProfileServiceConnection.sInstance.startService(context, profileValue, intent);
        }
        Log.i(TAG, "(profile " + profileValue.mSerialNumber + ") START_SERVICE " + intent + "; result: " + retval);
        return retval;
    }

    /**
     * Method to stop service in a specific profile. 
     * 
     * @param context the context to use to access the system services
     * @param cursor the cursor to get the specific profile's info
     * @param intent the intent of the service to stop
     * @return the result of stopping the service
     */
    public static boolean stopService(Context context, Cursor cursor, Intent intent)
    {
        // Only this Cursor overload logs STOP_SERVICE. The ProfileValue overload does not.
        boolean retval = false;
        
        ProfileValue profileValue = getProfile(context, cursor);
        retval = stopService(context, profileValue, intent);        
        Log.i(TAG, "(profile " + profileValue.mSerialNumber + ") STOP_SERVICE " + intent + "; result: " + retval);
        return retval;
    }
    
    /**
     * Method to stop service in a specific profile. 
     * 
     * @param context the context to use to access the system services
     * @param profileValue the profile in which the service has to stop
     * @param intent the intent of the service to stop
     * @return the result of stopping the service
     */
    public static boolean stopService(Context context, ProfileValue profileValue, Intent intent) {
        boolean retval = false;
        
        if (isCurrentProfile(context, profileValue)) {
            // Stop directly within the current profile
            retval = context.stopService(intent);
        } else {
            // redirect to the alternate profile
            retval = ProfileServiceConnection.sInstance.stopService(context, profileValue, intent);
        }
        
        return retval;
    }

    /**
     * Method to bind service in specific profile. 
     * 
     * @param context the context to use to access the system services
     * @param serialNumber the serial number of the profile where the binding has to happen
     * @param service the service to bind in profile
     * @param conn the service connection to bind
     * @param flags the flags which will be passed for binding
     * @return true if service bounds successfully otherwise false
     */
    public static boolean bindService(Context context, long serialNumber, Intent service, ServiceConnection conn, int flags) {
        return ProfileManager.bindService(context, ProfileValue.fromSerialNumber(serialNumber), service, conn, flags);
    }
    
    /**
     * Method to bind service in specific profile. 
     * 
     * @param context the context to use to access the system services
     * @param profileValue the profile where the binding has to happen
     * @param service the service to bind in profile
     * @param conn the service connection to bind
     * @param flags the flags which will be passed for binding in the current profile
     * @return true if service bounds successfully otherwise false
     */
    public static boolean bindService(Context context, ProfileValue profileValue, Intent service, ServiceConnection conn, int flags) {    
        boolean result = false;

        if (isCurrentProfile(context, profileValue)) {
            result = context.bindService(service, conn, flags);
        } else {
            // Specify that which profile you want to bind
            result = ProfileServiceConnection.sInstance.bindService(context, profileValue, service, conn);
        }
        Log.i(TAG, "(profile " + profileValue.mSerialNumber + ") BIND_SERVICE " + service + "; result = " + result);

        return result;
    }
    
    /**
     * Method to unbind service in specific profile. 
     * 
     * @param context the context to use to access the system services
     * @param serialNumber the serial number of the profile where the service is bound
     * @param conn the service connection to unbind
     */
    public static void unbindService(Context context, long serialNumber, ServiceConnection conn) {
        ProfileManager.unbindService(context, ProfileValue.fromSerialNumber(serialNumber), conn);
    }

    /**
     * Method to unbind service in specific profile. 
     * 
     * @param context the context to use to access the system services
     * @param profileValue the profile where the service is bound
     * @param conn the service connection to unbind
     */
    public static void unbindService(Context context, ProfileValue profileValue, ServiceConnection conn) {    
        if (isCurrentProfile(context, profileValue)) {
            context.unbindService(conn);
        } else {
            // Specify that which profile you want to unbind
            ProfileServiceConnection.sInstance.unbindService(profileValue, conn);
        }
        Log.i(TAG, "(profile " + profileValue.mSerialNumber + ") UNBIND_SERVICE");
    }
    
    /**
     * Register ProfileCommunicationObserver to monitor cross profile communication changed.
     * NOTE A repeated registration using the same indetity will overwrite the latest registered observer.  
     * 
     * @param identity String - uniquely identify the register.
     * @param client ProfileCommunicationObserver - the observer to be registered.
     * @param opaqueClientArgs Object - assigned to client obj as uarguments
     */
    public static void registerProfileCommunicationObserver(final String identity, final ProfileCommunicationObserver client, final Object opaqueClientArgs)
    {
    	ProfileCommunicationObserverWrapper value = new ProfileCommunicationObserverWrapper();
    	value.observer = client;
    	value.clientArgs = opaqueClientArgs;
    	// ConcurrentHashMap rejects null keys, so a null identity throws. The same identity
    	// replaces the earlier observer.
    	profileCommunicationObserverMap.put(identity, value);
    	Log.d(TAG, "register profile communication observer: " + identity);
    }
    
    /**
     * Unregister a ProfileCommunicationObserver to monitor cross profile communication changed.
     * After the remove operation done, all observers that registered previouslly using specified identity will be freed.
     * 
     * @param identity String - uniquely identify the register.
     */
    public static void unregisterProfileCommunicationObserver(final String identity) 
    {
    	// Removing an identity that was never registered does nothing. A null identity throws.
    	profileCommunicationObserverMap.remove(identity);
    	Log.d(TAG, "unregister profile communication observer: " + identity);
    }

    /**
     * Find the id for a profile
     * 
     * @param context
     *            the Context
     * 
     * @param profile
     *            the ProfileValue to find the id for
     * 
     * @return int the hash code of the profile's UserHandle, or -1 if not found
     */
    static int getUidForProfile(Context context, ProfileValue profile)
    {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null) {            
            // -1 is returned when the user service is missing or no user has this serial number.
            UserHandle userHandle = um.getUserForSerialNumber(profile.mSerialNumber);
            if (userHandle != null) {
                return userHandle.hashCode();
            }
        }
        return -1;

    }
    
    /**
     * crossProfileCommunicationEnabled
     *   Checks whether cross-profile communication is enabled.
     * 
     * @param context
     *            the Context
     * 
     * @return boolean Is cross-profile communication enabled?
     */
    public static boolean crossProfileCommunicationEnabled(final Context context)
    {
        return getCrossProfileState(context) == CrossProfileState.ENABLED;
    }

    /**
     * Resets the cached cross-profile state.  The next call to {@link #crossProfileCommunicationEnabled} will
     * perform a profile provider query which can be then made available to clients via {@link ProfileCommunicationObserver}.
     */
    static void resetCrossProfileState() {
        // No observer is notified here. The next getCrossProfileState call queries again and
        // notifies only if the new answer differs from UNKNOWN.
        synchronized (ProfileManager.class) {
            Log.i(TAG, "Reset cross-profile state");
            
            sCrossProfileState = CrossProfileState.UNKNOWN;
        }
    }
    
    /**
     * Get the cached cross-profile state, also updates the cache if the state was previously unknown.
     * 
     * @param context the Context
     * @return CrossProfileState
     */
    private static CrossProfileState getCrossProfileState(final Context context) {
        CrossProfileState state;
        boolean stateChanged = false;
        
        // Same monitor as the static synchronized methods (getCurrentProfile,
        // resetCrossProfileState). While the remote state query below runs, callers of
        // getCurrentProfile, and so of every isCurrentProfile check, wait for it.
        synchronized (ProfileManager.class) {
            state = sCrossProfileState;
            long nowTime = System.currentTimeMillis();

            // Only two cases go back to the other profile: UNKNOWN, and DISABLED_RECHECK once the
            // cached answer is over 1000 ms old. Example: DISABLED_RECHECK cached at t=5000 is
            // returned as is at t=5800 and queried again at t=6001. ENABLED and any other state
            // stay cached until resetCrossProfileState sets UNKNOWN.
            if (state == CrossProfileState.UNKNOWN || 
                   (state == CrossProfileState.DISABLED_RECHECK && 
                    nowTime - sCrossProfileStateCacheTime > CROSS_PROFILE_STATE_CACHE_AGE_LIMIT)) {
                // cross-profile state needs to be updated, notify any subscribers if it has changed
                int pid = HybridAgentUtils.findOtherUid(context);

                int uid = Binder.getCallingUid();
                Log.i(TAG, "Updating cross-profile state");

                state = HybridContentResolver.getCrossProfileState(pid, context, uid);

                // Observers are notified only on a real change. An unchanged answer still
                // refreshes the cache time below.
                if (state != sCrossProfileState) {
                    sCrossProfileState = state;
                    stateChanged = true;
                    Log.i(TAG, "Cross-profile state changed to " + sCrossProfileState);
                }
                
                // The time is taken after the query returns, so the 1000 ms age counts from when
                // the answer arrived, not from when it was asked.
                sCrossProfileStateCacheTime = System.currentTimeMillis();
            }
        }
        
        // if the state was updated notify any listeners
        if (stateChanged) {
            // 1 = enabled, 2 = disabled
            final int changeType = (state == CrossProfileState.ENABLED ? 1 : 2);
            // Observers run later on the main thread, outside the class lock, with the state
            // captured here. changeType is 2 for every state other than ENABLED, DISABLED_RECHECK
            // included.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    // ConcurrentHashMap iteration does not fail if observers are added or removed
                    // while it runs. An observer changed during delivery may or may not be called.
                    for (Map.Entry<String, ProfileCommunicationObserverWrapper> entry : profileCommunicationObserverMap.entrySet())
                    {
                        Log.d(TAG, "communicationChanged observer: " + entry.getKey());
                        ProfileCommunicationObserverWrapper wrapper = entry.getValue();
                        // Any Throwable from one observer is logged and swallowed, so the
                        // remaining observers are still called.
                        try {
                            wrapper.observer.onCommunicationChange(changeType, wrapper.clientArgs);
                        } catch (Throwable th) {
                            Log.w(TAG, "ProfileCommunicationObserver error, identity:" + entry.getKey(), th);
                        }
                    }                                        
                }                
            });                        
        }

        return state;
    }

    /**
     * Checks to see if the syncing is enabled for the provided account and
     * authority.
     * 
     * @param account
     *            the account whose setting you wish to check
     * 
     * @param authority
     *            the authority whose syncability you wish to check
     * 
     * @return int the syncable state, -1 if it could not be determined
     */
    public static int getIsSyncable(Context context, long lSerialNumber, Account account, String authority) {
        int retVal = -1;

        // A null context skips the profile check and uses the static ContentResolver of this
        // process. Another profile that cannot be reached returns -1.
        if (context != null && !isCurrentProfile(context, ProfileValue.fromSerialNumber(lSerialNumber))) { 
            // Check cross-profile communication is enabled
            if (crossProfileCommunicationEnabled(context)) {
                try {
                    int pid = Binder.getCallingUid();
                    retVal = HybridContentResolver.getIsSyncable(account, authority, context, pid);
                } catch (SecurityException e) {     
                }
            }
        } else {
            // Here ContentResolver is static and needs no context, which is why the null-context
            // case can reach it.
            retVal = ContentResolver.getIsSyncable(account, authority);
        }        

        return retVal;
    }
    
    /**
     * Returns the types of available SyncAdapters. This method can be used by
     * the UI to list available sync adapters for the user to select.
     *
     * @return an array of available SyncAdapters
     */
    public static SyncAdapterType[] getSyncAdapterTypes(Context context, long lSerialNumber) {
        
        SyncAdapterType[] retVal = null;
        if (context != null && !isCurrentProfile(context, ProfileValue.fromSerialNumber(lSerialNumber))) {
            // Check cross-profile communication is enabled
            if (crossProfileCommunicationEnabled(context)) {
                try {
                    int pid = Binder.getCallingUid();
                    retVal = HybridContentResolver.getSyncAdapterTypes(context, pid);
                } catch (SecurityException e) {        
                }
            }
        } else {
            retVal = ContentResolver.getSyncAdapterTypes();
        }        

        return retVal;
    }

    /**
     * Returns whether the provider is synced automatically for the given account.
     * @param account the account whose setting we are querying
     * @param authority the provider whose setting we are querying
     * @return true if the provider is synced automatically for the given account.
     */
    public static boolean getSyncAutomatically(Context context, long lSerialNumber, Account account, String authority) {
        boolean retVal = false;
        if (context != null && !isCurrentProfile(context, ProfileValue.fromSerialNumber(lSerialNumber))) {
            // Check cross-profile communication is enabled.
            if (crossProfileCommunicationEnabled(context)) {
                try {                
                    int pid = Binder.getCallingUid();
                    retVal = HybridContentResolver.getSyncAutomatically(account, authority, context, pid);
                } catch (SecurityException e) {     
                }
            }
        } else {
            retVal = ContentResolver.getSyncAutomatically(account, authority);
        }        
        return retVal;
    }
    
    /**
     * Returns the MIME type of the given content in a specific profile.
     * 
     * @param lSerialNumber the serial number of profile
     * @param uri the content which needs to be checked for type
     * @return the MIME type, or null if it could not be determined.
     */
    public static String getType(Context context, long lSerialNumber, Uri uri) {
        String retVal = null;
        if (isCurrentProfile(context, ProfileValue.fromSerialNumber(lSerialNumber))) {
            retVal = context.getContentResolver().getType(uri);
        } else if (crossProfileCommunicationEnabled(context)) {
            try {                
                int pid = Binder.getCallingUid();
                retVal = HybridContentResolver.getType(uri, context, pid);
            } catch (SecurityException e) {     
            }
        }
        return retVal;
    }
    
    /**
     * Returns true if there is currently a sync operation for the given
     * account or authority actively being processed.
     * @param account the account whose setting we are querying
     * @param authority the provider whose setting we are querying
     * @return true if a sync is active for the given account or authority.
     */
    public static boolean isSyncActive(Context context, long lSerialNumber, Account account, String authority) {
        boolean retVal = false;
        if (context != null && !isCurrentProfile(context, ProfileValue.fromSerialNumber(lSerialNumber))) {
            // Check cross-profile communication is enabled
            if (crossProfileCommunicationEnabled(context)) {
                try {        
                    int pid = Binder.getCallingUid();
                    retVal = HybridContentResolver.isSyncActive(account, authority, context, pid);
                } catch (SecurityException e) {     
                }
            }
        } else {
            retVal =  ContentResolver.isSyncActive(account, authority);
        }        
        return retVal;
    }

    /**
     * Returns true if there is currently a sync operation for the given
     * account or authority in the pending list.
     * @param context the context
     * @param account the account whose setting we are querying
     * @param authority the provider whose setting we are querying
     * @return true if a sync is pending for the given account or authority.
     */
    public static boolean isSyncPending(Context context, long lSerialNumber, Account account, String authority) {
        boolean retVal = false;
        if (context != null && !isCurrentProfile(context, ProfileValue.fromSerialNumber(lSerialNumber))) {
            // Check cross-profile communication is enabled
            if (crossProfileCommunicationEnabled(context)) {
                try {
                    int pid = Binder.getCallingUid();
                    retVal = HybridContentResolver.isSyncPending(account, authority, context, pid);
                } catch (SecurityException e) {     
                }
            }
        } else {
            retVal = ContentResolver.isSyncPending(account, authority);
        }        

        return retVal;
    }
    
    /**
     * Kick off an immediate sync for the provided account and data type.
     * 
     * @param account the account whose setting we are querying
     * @param authority the provider to sync
     * @param extras a Map of SyncAdapter-specific information to control
     *            syncs initiated through this interface
     */
    public static void requestSync(Context context, long lSerialNumber, Account account, String authority, Bundle extras) {
        if (context != null && !isCurrentProfile(context, ProfileValue.fromSerialNumber(lSerialNumber))) {
            // Check cross-profile communication is enabled
            if (crossProfileCommunicationEnabled(context)) {
                try {
                    int pid = Binder.getCallingUid();
                    HybridContentResolver.requestSync(account, authority, extras, context, pid);
                } catch (SecurityException e) {                     
                }
            }
        } else {
            ContentResolver.requestSync(account, authority, extras);
        }        
    }
    
    /**
     * Kick off a sync described by the given request.
     * 
     * @param context ProfileManager Context
     * @param lSerialNumber Serial number assigned to Profile
     * @param request the sync request
     */
    public static void requestSync(Context context, long lSerialNumber, SyncRequest request) {
        if (context != null && !isCurrentProfile(context, ProfileValue.fromSerialNumber(lSerialNumber))) {
            // Check cross-profile communication is enabled
            if (crossProfileCommunicationEnabled(context)) {
                try {
                    int pid = Binder.getCallingUid();
                    HybridContentResolver.requestSync(request, context, pid);
                } catch (SecurityException e) {                     
                }
            }
        } else {
            ContentResolver.requestSync(request);
        }        
    }
    
    
    private ProfileManager() {        
    }
}
