package com.garrobex.hybridagent;

/** The hybrid agent's client service: carries intents and bindings to another profile (destinationUid). */
interface IHybridClientService {
    void startRemoteActivityWithUid(in Intent intent, int destinationUid, int uid);
    void sendRemoteBroadcastWithUid(in Intent intent, int destinationUid, int uid);
    void startRemoteActivityWithOptionsAndUid(in Intent intent, in Bundle options, int destinationUid, int uid);
    /** The intent carries the IHybridOnActivityResultCallback binder, request code and options as extras. */
    void startRemoteActivityForResultWithUid(in Intent intent, int destinationUid, int uid);
    ResolveInfo resolveActivityWithUid(in Intent intent, int flags, int destinationUid, int uid);
    /** Binds the service in the other profile for clientBinder; returns its binder. */
    IBinder getServiceHandleWithUid(in Intent serviceIntent, int destinationUid, IBinder clientBinder, int uid);
    void unbindFromService(IBinder serviceBinder, IBinder clientBinder, int uid);
    ResolveInfo resolveServiceWithUid(in Intent intent, int flags, int destinationUid, int uid);
    ComponentName startService(in Intent service, int destinationUid, int uid);
    boolean stopService(in Intent service, int destinationUid, int uid);
}
