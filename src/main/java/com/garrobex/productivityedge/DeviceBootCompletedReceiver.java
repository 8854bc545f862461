/*
 * On any broadcast it receives, starts EdgeService, but only when Utilities.isServiceEnabled
 * reports the service as enabled; the start intent carries the boolean extra BOOT_COMPLETED_KEY
 * set to true.
 */
package com.garrobex.productivityedge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.productivityedge.service.EdgeService;

public class DeviceBootCompletedReceiver extends BroadcastReceiver {
    public static final String BOOT_COMPLETED_KEY = "boot_completed";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utilities.isServiceEnabled(context)) {
            Intent bootup = new Intent(context, EdgeService.class);
            bootup.putExtra(BOOT_COMPLETED_KEY, true);
            context.startService(bootup);
        }
    }
}
