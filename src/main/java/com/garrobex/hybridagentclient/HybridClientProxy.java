package com.garrobex.hybridagentclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garrobex.hybridagent.IHybridClientService;

/**
 * Provides functionality for managing cross profile interactions with the
 * Hybrid Agent service.
 * <p>
 * This class provides cross profile 'Intent' forwarding.
 */
public class HybridClientProxy {

    /**
     * Which process the wrappers below reach depends on these literals, and the callback binder,
     * request code and options keys are read back in that process, so changing any literal breaks
     * the link.
     */
    private static final String TAG = "HybridClientProxy";
    private static final String HybridAgent_Service_Name = "com.garrobex.hybridagent.client.service";
    private static final String HybridAgent_Package_Name = "com.garrobex.infrastructure";
    private static final String Start_Remote_Activity_Options_Bundle = "com.garrobex.HybridAgent.startRemoteActivity.options";
    private static final String Start_Remote_Activity_For_Result_CallbackBinder_Tag = "com.garrobex.HybridAgent.startRemoteActivityForResult.callbackBinder";
    private static final String Start_Remote_Activity_For_Result_Options_Tag = "com.garrobex.HybridAgent.startRemoteActivityForResult.options";
    private static final String Start_Remote_Activity_For_Result_RequestCode_Tag = "com.garrobex.HybridAgent.startRemoteActivityForResult.requestCode";

    private IHybridClientService hybridService;
    private HybridServiceConnection mServiceConnection;
    private Context mContext;
    private IHybridAgentServiceConnection mHybridAgentServiceConnection;

    /**
     * Attempts to connect to the HybridAgent service.
     *
     * @throws RemoteException if can't connect to HybridAgent service.
     * @param context Used to call bindService to connect to HybridAgent.
     */
    public HybridClientProxy(Context context, IHybridAgentServiceConnection serviceConnection) throws RemoteException {
        // Binding uses the application context, so the binding is not tied to the caller's
        // activity or service. unbindService must then be called on this same context.
        mContext = context.getApplicationContext();
        mHybridAgentServiceConnection = serviceConnection;
        final Intent bindIntent = new Intent(HybridAgent_Service_Name);
        // An explicit package is required, because implicit service intents are rejected by
        // bindService from Lollipop on.
        bindIntent.setPackage(HybridAgent_Package_Name);
        mServiceConnection = new HybridServiceConnection();

        try {
            // BIND_AUTO_CREATE keeps the binding alive across a restart of the remote process, and
            // the system then calls onServiceConnected again.
            boolean res = mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

            // Check to see if bindService succeeded synchronously. If it didn't something went wrong.
            if (!res) {
                Log.i(TAG, "Failed to connect to service.");
                mContext.unbindService(mServiceConnection);
                throw new RemoteException("Failed to connect to Hybrid Service.");
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException here is only logged, so the constructor still returns,
            // without a live binding.
            e.printStackTrace();
        }
    }

    /**
     * Attempt to disconnect from the HybridAgent service.
     */
    public void disconnectFromHybridAgent() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, so call this
        // once per successful construction.
        mContext.unbindService(mServiceConnection);
    }

    /**
     * The system delivers these callbacks on the main thread.
     */
    private class HybridServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Until this runs, hybridService is null, so every wrapper below may be used only
            // after onServiceConnected.
            hybridService = IHybridClientService.Stub.asInterface(service);
            mHybridAgentServiceConnection.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // hybridService keeps its old proxy here. Calls made until the next onServiceConnected
            // fail with RemoteException, which each wrapper logs.
            Log.e(TAG, "Hybrid Agent is dead.");
            mHybridAgentServiceConnection.onServiceDisconnected();
        }
    }

    /**
     * Sent to the other process inside the intent. The remote side calls back through it on a
     * binder thread of this process, not the main thread.
     */
    private class HybridOnActivityResultCallbackBinder extends
            IHybridOnActivityResultCallback.Stub {
        private final HybridOnActivityResultCallback hybridOnActivityResultCallback;

        private HybridOnActivityResultCallbackBinder(
                HybridOnActivityResultCallback hybridOnActivityResultCallback) {
            this.hybridOnActivityResultCallback = hybridOnActivityResultCallback;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) throws RemoteException {
            hybridOnActivityResultCallback.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Report the identity of this client process to the remote side.
         */
        @Override
        public int getPid() {
            return android.os.Process.myPid();
        }

        @Override
        public int getUid() {
            return android.os.Process.myUid();
        }
    }

    // Public methods that wrap around hybridService

    /********************************************************************************************************************

     * Begin methods that accept an intent.

     ********************************************************************************************************************/

    /**
     * Start an activity remotely.
     * @param intent The Intent description of the activity to start remotely.
     * @param uid The UID of the caller.
     */
    public void startRemoteActivity(Intent intent, int uid) {
        // Each short overload looks the other profile up again on every call.
        int destinationUid = HybridAgentUtils.findOtherUid(mContext);
        startRemoteActivity(intent, destinationUid, uid);
    }

    /**
     * Begin providing implementation for the startRemoteActivity API.
     * This method calls to the Hybrid Agent through a service interface
     * AIDL.
     *
     * @param intent The Intent description of the activity to start remotely.
     * @param destinationUid The UID of the other user.
     * @param uid The UID of the caller.
     */
    public void startRemoteActivity(Intent intent, int destinationUid, int uid) {
        try {
            // A RemoteException is only logged, so the caller gets no sign of failure.
            hybridService.startRemoteActivityWithUid(intent, destinationUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Send an Intent through the Hybrid Agent to the other user.
     *
     * @param intent The Intent to broadcast in the other profile.
     * @param destinationUid The UID of the other user.
     * @param uid The UID of the caller.
     */
    public void sendRemoteBroadcast(Intent intent, int destinationUid, int uid) {
        try {
            hybridService.sendRemoteBroadcastWithUid(intent,destinationUid,uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start an activity remotely.
     * @param intent  The intent description of the activity requested.
     * @param options The data for details controlling the launch of the activity.
     * @param uid The UID of the caller.
     */
    public void startRemoteActivity(Intent intent, Bundle options, int uid) {
        int destinationUid = HybridAgentUtils.findOtherUid(mContext);
        startRemoteActivity(intent, options, destinationUid, uid);
    }
    /**
     * Begins providing implementation for the startRemoteActivity with options API.
     * Calls to the Hybrid Agent through the service interface with AIDL.
     *
     * @param intent  The intent description of the activity requested.
     * @param options The data for details controlling the launch of the activity.
     * @param destinationUid The UID of the other user.
     * @param uid The UID of the caller.
     */
    public void startRemoteActivity(Intent intent, Bundle options, int destinationUid, int uid) {
        try {
            hybridService.startRemoteActivityWithOptionsAndUid(intent, options, destinationUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Call on other profile and return result to callback, you can use this instead of startActivityForResult
     *
     * @param hybridOnActivityResultCallback This gets the result
     * @param intent                   The intent which will be started in the other profile
     * @param requestCode              Identifies who this result came from
     * @param options                  Options to pass to startActivity
     * @param uid The UID of the caller.
     */
    public void startRemoteActivityForResult(
            HybridOnActivityResultCallback hybridOnActivityResultCallback, Intent intent, int requestCode, @Nullable Bundle options, int uid) {
        int destinationUid = HybridAgentUtils.findOtherUid(mContext);
        startRemoteActivityForResult(hybridOnActivityResultCallback, intent, requestCode, options, destinationUid, uid);
    }
    /**
     * Call on other profile and return result to callback, you can use this instead of startActivityForResult
     *
     * @param hybridOnActivityResultCallback This gets the result
     * @param intent                   The intent which will be started in the other profile
     * @param requestCode              Identifies who this result came from
     * @param options                  Options to pass to startActivity
     * @param destinationUid The UID of the other user.
     * @param uid The UID of the caller.
     */
    public void startRemoteActivityForResult(
            HybridOnActivityResultCallback hybridOnActivityResultCallback, Intent intent, int requestCode, @Nullable Bundle options, int destinationUid, int uid) {
        // Intent has no putExtra for a binder, so the callback binder travels inside a Bundle. The
        // same key is used for the Bundle entry and the extra.
        Bundle bundleWrapper = new Bundle(1);
        bundleWrapper.putBinder(Start_Remote_Activity_For_Result_CallbackBinder_Tag,
                new HybridOnActivityResultCallbackBinder(hybridOnActivityResultCallback));
        // These extras are added to the caller's own Intent object, so reusing it carries them
        // into later calls.
        intent.putExtra(Start_Remote_Activity_For_Result_CallbackBinder_Tag, bundleWrapper);
        intent.putExtra(Start_Remote_Activity_For_Result_RequestCode_Tag, requestCode);
        // Without options, no options extra is added at all, rather than a null one.
        if (options != null) {
            intent.putExtra(Start_Remote_Activity_For_Result_Options_Tag, options);
        }

        try {
            // The callback fires only if the remote side answers. On RemoteException it is never
            // called.
            hybridService.startRemoteActivityForResultWithUid(intent, destinationUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolve the Intent via the Hybrid Agent service's PackageManager.
     *
     * @param intent to resolve.
     * @param flags  to control additional info.
     * @param uid The UID of the caller.
     * @return ResolveInfo is an object of data about the resolved intent.
     */
    public ResolveInfo resolveActivity(Intent intent, int flags, int uid) {
        int destinationUid = HybridAgentUtils.findOtherUid(mContext);
        return resolveActivity(intent, flags, destinationUid, uid);
    }

    /**
     * Resolve the Intent via the Hybrid Agent service's PackageManager.
     *
     * @param intent to resolve.
     * @param flags  to control additional info.
     * @param destinationUid The UID of the other user.
     * @param uid The UID of the caller.
     * @return ResolveInfo is an object of data about the resolved intent.
     */
    public ResolveInfo resolveActivity(Intent intent, int flags, int destinationUid, int uid) {
        // Stays null when the remote call throws.
        ResolveInfo resolvedInfo = null;
        try {
            resolvedInfo = hybridService.resolveActivityWithUid(intent, flags, destinationUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return resolvedInfo;
    }

    /********************************************************************************************************************

     * Begin methods that accept package and class names.

     ********************************************************************************************************************/

    /**
     * Get a service handle.
     *
     * @param packageName packageName of the service to connect to.
     * @param className className of the service to connect to.
     * @param uid The UID of the caller
     * @return A service handle.
     */
    public HybridAgentBinderProxy getServiceHandle(String packageName, String className, int uid) {
        // The class name is used as the intent action, not as a component.
        Intent serviceIntent = new Intent(className);
        serviceIntent.setPackage(packageName);
        return getServiceHandle(serviceIntent, uid);
    }

    /**
     * Get a service handle.
     *
     * @param serviceIntent The Intent which identifies the service to connect to.
     * @param uid The UID of the caller
     * @return A service handle.
     */
    public HybridAgentBinderProxy getServiceHandle(Intent serviceIntent, int uid) {
        int destinationUid = HybridAgentUtils.findOtherUid(mContext);
        return getServiceHandle(serviceIntent, destinationUid, uid);
    }

    /**
     * Get a service handle.
     *
     * @param serviceIntent The Intent which identifies the service to connect to.
     * @param destinationUid The UID of the other user.
     * @param uid The UID of the caller
     * @return A service handle.
     */
    public HybridAgentBinderProxy getServiceHandle(Intent serviceIntent, int destinationUid, int uid) {
        IBinder internalBinder = null;
        // A fresh token for each handle. The service side receives it with the request, and
        // unbindFromService must pass it back to release this connection.
        IBinder clientBinder = new Binder();
        try {
            internalBinder = hybridService.getServiceHandleWithUid(serviceIntent, destinationUid, clientBinder, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Null when the remote service returned no binder or the call failed.
        if(internalBinder!=null){
            return new HybridAgentBinderProxy(internalBinder,clientBinder);
        }

        return null;
    }
    /**
     * Releases a handle from getServiceHandle. A null proxy is ignored.
     */
    public void unbindFromService(HybridAgentBinderProxy proxy, int uid) {
        try {
            if(proxy!=null) {
                hybridService.unbindFromService(proxy.getServiceBinder(), proxy.getClientBinder(), uid);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolve the Intent via the Hybrid Agent service's PackageManager.
     *
     * @param intent to resolve.
     * @param flags  to control additional info.
     * @return ResolveInfo is an object of data about the resolved intent.
     */
    public ResolveInfo resolveService(Intent intent, int flags, int uid) {
        int destinationUid = HybridAgentUtils.findOtherUid(mContext);
        return resolveService(intent, flags, destinationUid, uid);
    }
    /**
     * Resolve the Intent via the Hybrid Agent service's PackageManager.
     *
     * @param intent to resolve.
     * @param flags  to control additional info.
     * @return ResolveInfo is an object of data about the resolved intent.
     */
    public ResolveInfo resolveService(Intent intent, int flags, int destinationUid, int uid) {
        // Stays null when the remote call throws.
        ResolveInfo info = null;
        try {
            info = hybridService.resolveServiceWithUid(intent, flags,destinationUid,uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return info;
    }

    public ComponentName startService(Intent service, int uid) {
        int destinationUid = HybridAgentUtils.findOtherUid(mContext);
        return startService(service, destinationUid, uid);
    }

    public ComponentName startService(Intent service, int destinationUid, int uid) {
        // Stays null if the remote call throws.
        ComponentName componentName = null;
        try {
            componentName = hybridService.startService(service, destinationUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return componentName;
    }


    public boolean stopService(Intent service, int uid) {
        int destinationUid = HybridAgentUtils.findOtherUid(mContext);
        return stopService(service, destinationUid, uid);
    }
    public boolean stopService(Intent service, int destinationUid, int uid) {
        // Stays false if the remote call throws, the same as "not stopped".
        boolean isStopped = false;
        try {
            isStopped = hybridService.stopService(service, destinationUid, uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isStopped;
    }

}
