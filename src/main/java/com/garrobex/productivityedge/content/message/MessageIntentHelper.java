/*
 * Builds the two intents for message content: a compose intent with an empty mailto address, sent
 * only to the HUB_PACKAGE_NAME package, and a launch intent for a fixed activity in that package.
 */
package com.garrobex.productivityedge.content.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrobex.productivityedge.content.IntentHelper;

public class MessageIntentHelper extends IntentHelper {

    public static final String HUB_PACKAGE_NAME = "com.garrobex.hub";
    private static final String HUB_ACTIVITY_NAME = "com.garrobex.hub.ui.IntroActivity";

    public MessageIntentHelper(Context context) {
        super(context);
    }

    @Override
    public Intent getActionIntent() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that isn't an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // restricting the package to the Hub keeps the system from asking
        // the user to choose among several mail handlers
        intent.setPackage(HUB_PACKAGE_NAME);
        // An empty scheme-specific part gives a "mailto:" uri with no recipient filled in.
        intent.setData(Uri.fromParts("mailto", "", null));
        return intent;
    }

    @Override
    public Intent getAppLaunchIntent() {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClassName(HUB_PACKAGE_NAME, HUB_ACTIVITY_NAME);
        return launchIntent;
    }

}
