/*
 * On any broadcast it receives, logs it and starts EdgeService with no extras, but only when
 * Utilities.isServiceEnabled reports the service as enabled.
 */
package com.garrobex.productivityedge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.productivityedge.service.EdgeService;

public class OnUpgradeReceiver extends BroadcastReceiver {
    public OnUpgradeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // When the app is upgraded, start up the service, if enabled.
        Log.i("OnUpgradeReceiver", "Edge upgrade occurred");
        if (Utilities.isServiceEnabled(context)) {
            Log.i("OnUpgradeReceiver", "Edge is enabled.  Starting service.");
            context.startService(new Intent(context, EdgeService.class));
        }

    }
}
