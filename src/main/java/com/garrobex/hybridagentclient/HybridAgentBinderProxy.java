package com.garrobex.hybridagentclient;

import android.os.IBinder;

/**
 * Pairs the remote service binder with the token binder the client created for this connection.
 */
public class HybridAgentBinderProxy {
    private IBinder mBinder;
    private IBinder mClientBinder;
    /**
     * unbindFromService hands both binders back, so keep them unchanged.
     */
    public HybridAgentBinderProxy(IBinder binder, IBinder clientBinder){
        this.mBinder = binder;
        this.mClientBinder = clientBinder;
    }

    /**
     *
     * @return The binder created by the client to identify this connection.
     */
    public IBinder getClientBinder(){
        return mClientBinder;
    }

    /**
     *
     * @return The binder of the remote service.
     */
    public IBinder getServiceBinder(){
        return mBinder;
    }
}
