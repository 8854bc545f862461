package com.garrobex.profile;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garrobex.hybridagentclient.HybridAgentBinderProxy;
import com.garrobex.hybridagentclient.HybridClientProxy;
import com.garrobex.hybridagentclient.IHybridAgentServiceConnection;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class to handle connecting to the Hybrid Agent App and maintaining that connection call start, or bind
 * for Activities, Broadcasts, Services, and Receivers running in other profiles. All calls are checked against
 * the installed cross profile communication state before any intents are routed.
 */
@VisibleForTesting
public class ProfileServiceConnection implements IHybridAgentServiceConnection {
    /**
     * Instance-level state below is guarded by this object's monitor. Every public entry point
     * is synchronized, and the private helpers assume the caller
     * holds the lock.
     */
    private final static String TAG = "PSC";

    // Singleton for below:
    public static final ProfileServiceConnection sInstance = new ProfileServiceConnection();

    // Flag set to true once we're connected to the Hybrid App
    private boolean mConnected;

    // Connection to Hybrid App broadcasting
    private HybridClientProxy mHybridClientProxy;

    // Intents that have to be broadcast still, used when we connect to broadcast them
    private List<BinderInfo> mPendingServiceIntents;
    /**
     * Each queue is replayed once, in onServiceConnected, and then cleared. An intent is queued
     * even when no proxy could be created.
     */
    private List<IntentInfo> mPendingActivityIntents;
    private List<IntentInfo> mPendingBroadcastIntents;
    private List<IntentInfo> mPendingStartServiceIntents;
    private List<IntentInfo> mPendingStopServiceIntents;
    private List<IntentInfo> mPendingActivityForResultIntents;

    /**
     * Keys compare by identity, because IntentInfo does not override equals. Binding the same
     * connection twice therefore gives two entries, and an unbind for that connection removes
     * both.
     */
    private Map<BinderInfo,HybridAgentBinderProxy> mBinderProxies;

    /**
     * Private so that sInstance is the only instance and all callers share one Hybrid App
     * connection and one set of queues.
     */
    private ProfileServiceConnection() {
        mConnected = false;
        mPendingServiceIntents = new ArrayList<BinderInfo>();
        mPendingActivityIntents = new ArrayList<IntentInfo>();
        mPendingBroadcastIntents = new ArrayList<IntentInfo>();
        mPendingStartServiceIntents = new ArrayList<IntentInfo>();
        mPendingStopServiceIntents = new ArrayList<IntentInfo>();
        mPendingActivityForResultIntents = new ArrayList<IntentInfo>();
        mBinderProxies = new HashMap<BinderInfo, HybridAgentBinderProxy>();
    }

    @VisibleForTesting
    protected boolean crossProfileCommunicationEnabled(Context context) {
        return ProfileManager.crossProfileCommunicationEnabled(context);
    }

    /**
     * Called back from the client proxy when connection to the Hybrid App is established. All pending intents
     * are sent now. This must be synchronized, we can't mess around with connects while other connects are going on.
     */
    @Override
    public synchronized void onServiceConnected() {
        // Replay order is activities, broadcasts, activities for result, service starts, service
        // stops, then binds. If one replay throws, the loops after it do not run, and their queues
        // keep their entries for the next connect.
        mConnected = true;
        try {
            for(IntentInfo nextIntentInfo : mPendingActivityIntents) {
                startActivity(nextIntentInfo);
            }
            mPendingActivityIntents.clear();
            for(IntentInfo nextIntentInfo : mPendingBroadcastIntents) {
                sendBroadcast(nextIntentInfo);
            }
            mPendingBroadcastIntents.clear();
            for(IntentInfo nextIntentInfo : mPendingActivityForResultIntents) {
                startActivityForResult(nextIntentInfo);
            }
            mPendingActivityForResultIntents.clear();
            for(IntentInfo nextIntentInfo: mPendingStartServiceIntents) {
                startService(nextIntentInfo);
            }
            mPendingStartServiceIntents.clear();
            for(IntentInfo nextIntentInfo: mPendingStopServiceIntents) {
                stopService(nextIntentInfo);
            }
            mPendingStopServiceIntents.clear();
            for(BinderInfo nextBinderInfo : mPendingServiceIntents){
                notifyConnected(nextBinderInfo);
            }
            mPendingServiceIntents.clear();
        }
        catch (Exception e){
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Called back from the client proxy when the Hybrid App goes down. This must also be synchronized for the
     * same reasons as onServiceConnected();
     */
    @Override
    public synchronized void onServiceDisconnected() {
        // Null profile and null connection match every binding. This drops every binder proxy and,
        // because the map then empties, also releases the client proxy and resets the
        // cross-profile state.
        mConnected = false;
        // on service disconnect, clean up our binder pairs, and all of our settings since they're now out of date.
        doUnbindService(null, null);
    }

    /**
     * Call to start a connection to the Hybrid App, and send the given intent to broadcast receivers in the given profile.
     * @param context the Context to be used to connect to the Hybrid App. The connection may exist for longer than this
     *                context lasts long.
     * @param profile the profile on the other side to broadcast to.
     * @param intent the intent to be used to query for broadcast receivers on the other side.
     */
    public synchronized void sendBroadcast(Context context, ProfileValue profile, Intent intent) {
        IntentInfo intentInfo = new IntentInfo(context, profile, intent);
        if (mConnected) {
            sendBroadcast(intentInfo);
        } else {
            mPendingBroadcastIntents.add(intentInfo);
            createHybridClientProxy(context);
        }
    }

    private void sendBroadcast(IntentInfo intentInfo) {
        if (mHybridClientProxy != null) {
            // A uid of -1 is treated as unresolved, and nothing is sent. The same rule applies in
            // every helper below.
            int uid = ProfileManager.getUidForProfile(intentInfo.mContext, intentInfo.mProfile);
            // Outside a binder transaction this returns this process's own uid. During replay it
            // is the uid of whoever triggered the connect callback, not the original requester.
            int callingUid = Binder.getCallingUid();

            if (uid != -1 && crossProfileCommunicationEnabled(intentInfo.mContext)) {
                try {
                    mHybridClientProxy.sendRemoteBroadcast(intentInfo.mIntent, uid, callingUid);
                }
                catch (SecurityException e) {

                }
            }
        }
    }

    /**
     * Call to start a connection to the Hybrid App, and send the given intent to start an activity in the given profile.
     * @param context the Context to be used to connect to the Hybrid App. The connection may exist for longer than this
     *                context lasts long.
     * @param profile the profile on the other side to start an activity.
     * @param intent the intent to be used to query for launching activities on the other side.
     */
    public synchronized void startActivity(Context context, ProfileValue profile, Intent intent) {
        IntentInfo intentInfo = new IntentInfo(context, profile, intent);
        if (mConnected) {
            startActivity(intentInfo);
        } else {
            mPendingActivityIntents.add(intentInfo);
            createHybridClientProxy(context);
        }
    }

    private void startActivity(IntentInfo intentInfo) {
        if (mHybridClientProxy != null) {
            int uid = ProfileManager.getUidForProfile(intentInfo.mContext, intentInfo.mProfile);
            int callingUid = Binder.getCallingUid();

            if (uid != -1 && crossProfileCommunicationEnabled(intentInfo.mContext)) {
                try {
                    mHybridClientProxy.startRemoteActivity(intentInfo.mIntent, uid, callingUid);
                }
                catch (SecurityException e) {

                }
            }
        }
    }

    /**
     * Call to start a connection to the Hybrid App, and send the given intent to start an activity in the given profile with a
     * request code to query for results.
     * @param context the Context to be used to connect to the Hybrid App. The connection may exist for longer than this
     *                context lasts long.
     * @param profile the profile on the other side to start an activity.
     * @param intent the intent to be used to query for launching activities on the other side.
     * @param requestCode a code used to identify results coming back from this call
     * @param options activity launch options, may be null.
     */
    public synchronized void startActivityForResult(Context context, ProfileValue profile, Intent intent, int requestCode, Bundle options) {
        IntentInfo intentInfo = new IntentInfo(context, profile, intent, requestCode, options);
        // Like the other entry points, this reads mConnected and the queue while holding the
        // monitor.
        if (mConnected) {
            startActivityForResult(intentInfo);
        } else {
            mPendingActivityForResultIntents.add(intentInfo);
            createHybridClientProxy(context);
        }
    }

    private void startActivityForResult(IntentInfo intentInfo) {
        if (mHybridClientProxy != null) {
            int uid = ProfileManager.getUidForProfile(intentInfo.mContext, intentInfo.mProfile);
            int callingUid = Binder.getCallingUid();

            if (uid != -1 && crossProfileCommunicationEnabled(intentInfo.mContext)) {
                try {
                    ProfileActivityCallback callback = new ProfileActivityCallback(intentInfo.mContext);
                    // The result comes back through the callback built on the requesting context.
                    // The profile uid is checked but not passed on.
                    mHybridClientProxy.startRemoteActivityForResult(callback, intentInfo.mIntent, intentInfo.mRequestCode, intentInfo.mOptions, callingUid);
                }
                catch (SecurityException e) {

                }
            }
        }
    }

    /**
     * Call to start a connection to the Hybrid App, and send the given intent to start a service in the given profile.
     * @param context the Context to be used to connect to the Hybrid App. The connection may exist for longer than this
     *                context lasts long.
     * @param profile the profile on the other side to start a service.
     * @param intent the intent to be used to query for launching services on the other side.
     * @return true if this is going to (at some time normally immediately) try the start the service on the other profile
     * with any hope of success.
     */
    public synchronized boolean startService(Context context, ProfileValue profile, Intent intent) {

        IntentInfo intentInfo = new IntentInfo(context, profile, intent);
        // Starts out true, so a queued start reports success whenever a proxy exists. The value
        // becomes false only when a live connection returns no component.
        boolean retVal = true;
        if (mConnected) {
            if (startService(intentInfo) == null){
                retVal = false;
            }
        } else {
            mPendingStartServiceIntents.add(intentInfo);
            retVal = createHybridClientProxy(context);
        }
        return retVal;
    }

    private ComponentName startService(IntentInfo intentInfo) {
        ComponentName retVal = null;
        if (mHybridClientProxy != null) {
            int uid = ProfileManager.getUidForProfile(intentInfo.mContext, intentInfo.mProfile);
            int callingUid = Binder.getCallingUid();

            if (uid != -1 && crossProfileCommunicationEnabled(intentInfo.mContext)) {
                try {
                    retVal = mHybridClientProxy.startService(intentInfo.mIntent, uid, callingUid);
                }
                catch (SecurityException e) {

                }
            }
        }
        return retVal;
    }

    /**
     * Call to stop a running service in a different profile, using the given intent to describe it. It's probably
     * best to describe it clearly with the intent, the first matching service in the other profile will be stopped,
     * we don't take any caller information from this side into consideration.
     * @param context the Context to be used to connect to the Hybrid App. The connection may exist for longer than this
     *                context lasts long.
     * @param profile the profile on the other side to query for a running service.
     * @param intent the intent to be used to query for matching running services on the other side.
     * @return true if this is going to (at some time normally immediately) try to stop the service on the other profile
     * with any hope of success.
     */
    public synchronized boolean stopService(Context context, ProfileValue profile, Intent intent) {
        IntentInfo intentInfo = new IntentInfo(context, profile, intent);
        // A queued stop reports only whether a proxy exists, not whether a service will actually
        // stop.
        boolean retVal = false;
        if (mConnected) {
            retVal = stopService(intentInfo);
        } else {
            mPendingStopServiceIntents.add(intentInfo);
            retVal = createHybridClientProxy(context);
        }
        return retVal;
    }

    private boolean stopService(IntentInfo intentInfo) {
        boolean retVal = false;
        if (mHybridClientProxy != null) {
            int uid = ProfileManager.getUidForProfile(intentInfo.mContext, intentInfo.mProfile);
            int callingUid = Binder.getCallingUid();

            if (uid != -1 && crossProfileCommunicationEnabled(intentInfo.mContext)) {
                try {
                    retVal = mHybridClientProxy.stopService(intentInfo.mIntent, uid, callingUid);
                }
                catch (SecurityException e) {

                }
            }
        }
        return retVal;
    }

    /**
     * Call to bind a connection from this layer to a service in a different profile. All a caller need provide is an intent
     * to describe the service in the other profile.
     * @param context the Context to be used to connect to the Hybrid App. The connection may exist for longer than this
     *                context lasts long.
     * @param profile the profile on the other side to query for services.
     * @param intent the intent to be used to query for matching running services on the other side.
     * @param connection a callback when a service has either connected or disconnected.
     * @return true if this immediately tries the bind, false if it failed quickly and will never succeed.
     */
    public synchronized boolean bindService(Context context, ProfileValue profile, Intent intent, ServiceConnection connection) {
        BinderInfo binderInfo = new BinderInfo(context, profile, intent, connection);
        boolean retVal = false;
        if (mConnected) {
            notifyConnected(binderInfo);
            // Returns true even when notifyConnected ends up reporting onServiceDisconnected to
            // the callback.
            retVal = true;
        } else {
            mPendingServiceIntents.add(binderInfo);
            retVal = createHybridClientProxy(context);
        }
        return retVal;
    }

    /**
     * Reuses an existing proxy. Returns false only when construction failed, and in that case the
     * next request tries again.
     */
    private boolean createHybridClientProxy(Context context) {
        if (mHybridClientProxy == null) {
            mHybridClientProxy = newHybridClientProxy(context);
        }
        return mHybridClientProxy != null;
    }

    @VisibleForTesting
    protected HybridClientProxy newHybridClientProxy(Context context){
        HybridClientProxy result = null;
        try {
            // Passes this object as the callback target, so the connect and disconnect events
            // arrive at onServiceConnected and onServiceDisconnected.
            result = new HybridClientProxy(context, this);
        }
        catch (RemoteException e) {

        }
        return result;
    }

    /**
     * The caller's ServiceConnection always hears back exactly once from this call: connected with
     * the service binder, or disconnected if the profile is unresolved, communication is off, or
     * no handle came back.
     */
    private void notifyConnected(final BinderInfo intentInfo) {
        int uid = ProfileManager.getUidForProfile(intentInfo.mContext, intentInfo.mProfile);
        int callingUid = Binder.getCallingUid();

        ComponentName name = intentInfo.mIntent.getComponent();
        if (uid != -1 && crossProfileCommunicationEnabled(intentInfo.mContext)) {
            HybridAgentBinderProxy binderProxy = null;
            try {
                binderProxy = mHybridClientProxy.getServiceHandle(intentInfo.mIntent, uid, callingUid);
            }
            catch (SecurityException e) {

            }
            if (binderProxy != null) {
                IBinder serviceBinder = binderProxy.getServiceBinder();
                intentInfo.mServiceConnection.onServiceConnected(name, serviceBinder);

                try {
                    final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                        @Override
                        public void binderDied() {
                            // client binder died so stop and unbind the service, too
                            unbindService(intentInfo.mProfile, intentInfo.mServiceConnection);
                        }
                    };
                    serviceBinder.linkToDeath(deathRecipient, 0);

                    // Stored only after linkToDeath succeeds. When linking fails it stays null,
                    // and unlinkToDeath skips the entry.
                    intentInfo.mDeathRecipient = deathRecipient;
                } catch (RemoteException e) {
                    Log.e(TAG, "failed to link to binder death", e);
                }

                // Recorded even if linking failed, so an explicit unbind still releases it.
                mBinderProxies.put(intentInfo, binderProxy);
            }
            else {
                intentInfo.mServiceConnection.onServiceDisconnected(name);
            }
        }
        else {
            intentInfo.mServiceConnection.onServiceDisconnected(name);
        }
    }

    /**
     * Call to unbind a call running in the other profile.
     * @param profile the profile on the other side.
     * @param serviceConnection the serviceConnection given to bind call, if we find this bindable we deal with it.
     */
    public synchronized void unbindService(ProfileValue profile, ServiceConnection serviceConnection) {
        // Both arguments are required, because doUnbindService treats null as a wildcard. Without
        // this check a public call could tear down every binding.
        if (profile != null && serviceConnection != null) {
            doUnbindService(profile, serviceConnection);
        }
    }

    private void doUnbindService(ProfileValue profile, ServiceConnection serviceConnection) {
        if (mHybridClientProxy != null) {

            // Removal goes through the iterator to avoid a ConcurrentModificationException while
            // walking the map.
            Iterator<Map.Entry<BinderInfo,HybridAgentBinderProxy>> binderIterator = mBinderProxies.entrySet().iterator();
            while(binderIterator.hasNext()) {

                Map.Entry<BinderInfo,HybridAgentBinderProxy> nextEntry = binderIterator.next();
                BinderInfo nextIntentInfo = nextEntry.getKey();

                if ((profile == null || nextIntentInfo.mProfile.mSerialNumber == profile.mSerialNumber) &&
                        (serviceConnection == null || nextIntentInfo.mServiceConnection == serviceConnection)) {

              HybridAgentBinderProxy nextBinderProxy = nextEntry.getValue();
              IBinder serviceBinder = nextBinderProxy.getServiceBinder();
              // Unlinked first, so that a later death of this binder does not call back into
              // unbindService for an entry that is already removed.
              unlinkToDeath(serviceBinder, nextIntentInfo);
              try {
                  mHybridClientProxy.unbindFromService(nextBinderProxy, Binder.getCallingUid());
              }
              catch (SecurityException e) {
                  // What else can I do?
              }
              nextIntentInfo.mServiceConnection.onServiceDisconnected(nextIntentInfo.mIntent.getComponent());
              binderIterator.remove();
            }
            }
            // The Hybrid App connection is dropped only once no bindings remain. A targeted unbind
            // keeps it alive while other bindings exist.
            if (mBinderProxies.isEmpty()) {
                try {
                    mHybridClientProxy.disconnectFromHybridAgent();
                }
                catch (SecurityException e) {

                }
                mHybridClientProxy = null;
                mConnected = false;
                // Forces the next crossProfileCommunicationEnabled check to re-evaluate after
                // reconnecting.
                ProfileManager.resetCrossProfileState();
            }
        }
    }

    private void unlinkToDeath(IBinder binder, BinderInfo binderInfo) {
        if ((binder != null) && (binderInfo.mDeathRecipient != null)) {
            binder.unlinkToDeath(binderInfo.mDeathRecipient, 0);
        }
    }

    private static class IntentInfo {
        public final Context mContext;
        public final ProfileValue mProfile;
        public final Intent mIntent;
        public final int mRequestCode;
        public final Bundle mOptions;

        /**
         * Defaults to request code 0 and null options, which only the for-result path reads.
         */
        public IntentInfo(Context context, final ProfileValue profile, Intent intent) {
            this(context, profile, intent, 0, null);
        }

        public IntentInfo(Context context, final ProfileValue profile, Intent intent, int requestCode, Bundle options) {
            mContext = context;
            mProfile = profile;
            mIntent = intent;
            mRequestCode = requestCode;
            mOptions = options;
        }
    }

    private static class BinderInfo extends IntentInfo {
        public final ServiceConnection mServiceConnection;
        /**
         * Not final, because it is set after the service binder has been linked.
         */
        public IBinder.DeathRecipient mDeathRecipient;

        public BinderInfo(Context context, final ProfileValue profile, Intent intent, ServiceConnection serviceConnection) {
            super(context, profile, intent);
            mServiceConnection = serviceConnection;
        }
    }
}
