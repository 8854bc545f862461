/*
 * Base for helpers that supply an app's launch intent and action intent. isAvailable pairs an
 * intent with a profile and reports whether Utilities resolves an activity that can start it.
 */
package com.garrobex.productivityedge.content;

import android.content.Context;
import android.content.Intent;

import com.garrobex.productivityedge.Utilities;

public abstract class IntentHelper {
    private Context mContext;

    public IntentHelper(Context context) {
        mContext = context;
    }

    public abstract Intent getAppLaunchIntent();

    public abstract Intent getActionIntent();

    public boolean isAvailable(Intent i, Profile p) {
        UserIntent intent = new UserIntent(i, p);
        return (Utilities
                .safeResolveActivityForStart(mContext, intent) != null);
    }
}
