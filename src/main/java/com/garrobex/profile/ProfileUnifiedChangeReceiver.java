package com.garrobex.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This gets called whenever the Hybrid Agent reports a change of the cross-profile state.
 */
public class ProfileUnifiedChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ProfilePolicy";
    private static final String HYBRID_AGENT_CROSS_PROFILE_STATE_CHANGED =
            "com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(HYBRID_AGENT_CROSS_PROFILE_STATE_CHANGED)) {
            Log.i(TAG, "Cross-profile state changed");
            // Reset the cross-profile state and then re-check it
            try {
                // The state is cleared first so that the following call re-evaluates it instead of
                // returning the earlier result. The return value is ignored, and the call only
                // refreshes the state.
                ProfileManager.resetCrossProfileState();
                ProfileManager.crossProfileCommunicationEnabled(context);
            } catch (Exception ex) {
                Log.w(TAG, "onReceive: can't communicate with profile manager, signature mismatch? " +
                        "Caused by " + ex.getMessage());
            }
        }
    }
}
