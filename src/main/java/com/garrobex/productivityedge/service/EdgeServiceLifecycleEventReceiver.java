package com.garrobex.productivityedge.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.productivityedge.Utilities;

/**
 * Class to receive Intents associated with host lifecycle and feed them
 * back into the EdgeService if it is enabled. This class is responsible for
 * handling incoming intents on the host while the EdgeService is still asleep and
 * care must be taken to ensure that intents are only fed to the service
 * if it is running. If it is not then the default implementation of
 * starting the EdgeService if it is enabled can be used and if it is not started
 * then the intent will be dropped.
 */
public class EdgeServiceLifecycleEventReceiver extends BroadcastReceiver {

    private final EdgeService mEdgeService;

    /**
     * Without a service, onReceive can only start EdgeService.
     */
    public EdgeServiceLifecycleEventReceiver() {
        mEdgeService = null;
    }

    public EdgeServiceLifecycleEventReceiver(EdgeService edgeService) {
        mEdgeService = edgeService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is forwarded only to an attached service. Otherwise the service may be
        // started, but this intent is not passed to it and is dropped.
        if (mEdgeService != null) {
            mEdgeService.onReceiveBroadcast(context, intent);
        } else if (Utilities.isServiceEnabled(context)) {
            Log.i("EdgeService", "Kick off EdgeService to handle incoming intent");
            context.startService(new Intent(context, EdgeService.class));
        }
    }
}
