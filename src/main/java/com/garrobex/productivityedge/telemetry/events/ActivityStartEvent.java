/*
 * Reports that an activity was launched as a telemetry event in the "activity" category with
 * action "launched". The static fire method builds the event from the service, a launch type and
 * optional extra info. It checks, through the system user manager, whether the intent's profile is
 * a managed profile, then passes the event to the shared report path in ReportableEvent. The
 * payload later built by prepareBundle carries the launch type, the extra info when present, and
 * the managed-profile flag.
 */
package com.garrobex.productivityedge.telemetry.events;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;

import com.garrobex.productivityedge.content.ProfileHelper;
import com.garrobex.productivityedge.content.UserIntent;
import com.garrobex.productivityedge.service.EdgeService;

public class ActivityStartEvent extends ReportableEvent {
    private static final String LOG_TAG =
            ActivityStartEvent.class.getSimpleName();

    /**
     * Launch type is 'browser'.
     */
    public static final String LAUNCH_TYPE_BROWSER = "browser";

    /**
     * Launch type is 'widgets'.
     */
    public static final String LAUNCH_TYPE_WIDGETS = "widgets";

    /**
     * Launch type is 'permissions'.
     */
    public static final String LAUNCH_TYPE_PERMISSIONS = "permissions";

    private static final String CATEGORY = "activity";
    private static final String ACTION = "launched";

    private static final String KEY_LAUNCH_TYPE = "launchType";
    private static final String KEY_LAUNCH_INFO = "launchInfo";
    /**
     * Payload key for the boolean managed-profile flag that fire computes from the intent's
     * profile.
     */
    private static final String KEY_AFW = "afw";

    private final String launchType;
    private final String launchInfo;
    private final boolean isManagedProfile;

    /**
     * Without a user intent there is no profile to check, so the call only logs a warning and
     * reports nothing; launchType and launchInfo are passed on unchecked.
     */
    public static void fire(EdgeService service,
                            UserIntent userIntent,
                            String launchType,
                            String launchInfo) {
        if (userIntent == null) {
            Log.w(LOG_TAG, "Missing intent.");
            return;
        }

        // A fresh helper is made on each call from the system user service, and its answer for the
        // intent's profile fixes the afw flag of this event.
        ProfileHelper helper = new ProfileHelper((UserManager) service.getSystemService(Context.USER_SERVICE));
        report(service,
                new ActivityStartEvent(System.currentTimeMillis(),
                        launchType,
                        launchInfo,
                        helper.isManagedProfile(userIntent.profile)));
    }

    private ActivityStartEvent(Long timestamp,
                               String launchType,
                               String launchInfo,
                               boolean isManagedProfile) {
        super(CATEGORY, ACTION, timestamp);
        this.launchType = launchType;
        this.launchInfo = launchInfo;
        this.isManagedProfile = isManagedProfile;
    }

    @Override
    protected Bundle prepareBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_LAUNCH_TYPE, launchType);
        // launchInfo is optional: when it is null the key is left out of the payload rather than
        // stored, so a reader sees only launchType, afw and the timestamp added by toBundle.
        if (launchInfo != null) {
            bundle.putString(KEY_LAUNCH_INFO, launchInfo);
        }
        bundle.putBoolean(KEY_AFW, isManagedProfile);
        return bundle;
    }
}
