/*
 * Runs a two-stage permission flow and then relaunches or simply finishes. On every resume the
 * activity asks Concierge to check the BBCI permissions, passing its retained fragment as the
 * listener. When that result arrives, the fragment either reports completion directly or asks
 * PermissionManager for the app permissions. It reads the permission list and both flags from the
 * launching intent's extras. Every outcome ends in onPermissionCheckCompleted. That method starts
 * the callback intent only on success, and always finishes the activity.
 */
package com.garrobex.concierge;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrobex.runtimepermissions.PermissionManager;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.PermissionRequestListener;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.util.ArrayList;

/**
 * Helper activity that checks the BBCI permissions, then requests the app permissions, and relaunches
 * the caller activity once everything is granted.
 */
public final class ConciergePermissionRequestActivity extends Activity {

    /**
     * Extra keys read from this activity's launching intent. The callback extra holds an Intent
     * parcel to start on success, and the permission list holds RuntimePermission parcels.
     */
    public static final String EXTRA_CALLBACK_ACTIVITY = "EXTRA_CALLBACK_ACTIVITY";
    public static final String EXTRA_PERMISSION_LIST = "EXTRA_PERMISSION_LIST";
    public static final String EXTRA_BBCI_ONLY = "EXTRA_BBCI_ONLY";
    public static final String EXTRA_SHOW_UPGRADE_RATIONALE = "EXTRA_SHOW_UPGRADE_RATIONALE";

    private static final String LOG_TAG = "PermReqBaseActivity";
    /**
     * Tag used to find the same fragment again after the activity is recreated.
     */
    private static final String PERMISSION_FRAGMENT = "permission_listener";

    /**
     * Listener handed to Concierge in onResume. It is assigned in onCreate, so onCreate must run
     * first.
     */
    private RetainedFragment mRetainedFragment;

    /**
     * Single exit point for the grant and both deny callbacks. If the callback extra is absent,
     * nothing is launched but the activity still finishes.
     */
    private void onPermissionCheckCompleted(boolean isSuccess) {
        if (isSuccess) {
            // permission is granted, launch the original activity
            Log.i(LOG_TAG, "Permissions are granted, launching the caller activity.");
            Intent callerActivity = getIntent().getParcelableExtra(EXTRA_CALLBACK_ACTIVITY);
            if (callerActivity != null) {
                startActivity(callerActivity);
            }
        } else {
            Log.w(LOG_TAG, "Permissions are not granted, finish.");
        }

        // finish the request activity, regardless the result
        this.finish();
    }

    public static class RetainedFragment
            extends Fragment
            implements ConciergePermissionCheckListener, PermissionRequestListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment instance survives activity recreation, so a late callback still reaches
            // it. getActivity() then returns whichever activity is currently attached.
            setRetainInstance(true);
        }

        // callback from BBCI
        @Override
        public void onResult(ConciergePermissionCheckResult result) {
            Activity activity = getActivity();
            // A result can arrive after the activity is gone or finishing. It is dropped here, so
            // onPermissionCheckCompleted is not called and finish() runs no second time.
            if (activity == null || activity.isFinishing()) {
                Log.w(LOG_TAG, "Activity is not valid");
                return;
            }

            Intent intent = activity.getIntent();
            if (result.hasPermissions()) {
                boolean isBbciOnly = intent.getBooleanExtra(EXTRA_BBCI_ONLY, false);
                boolean isShowUpgradeRationale = intent.getBooleanExtra(EXTRA_SHOW_UPGRADE_RATIONALE, false);
                // Only bbci-only true with rationale false skips the app request. For example,
                // bbci-only true with rationale absent (defaults to false) grants directly.
                // Bbci-only false, or rationale true, goes on to request app permissions.
                if (isBbciOnly && !isShowUpgradeRationale) {
                    Log.i(LOG_TAG, "BBCI essential permissions are granted.");
                    // user only want bbci permission, permission is granted, call onPermissionGranted directly
                    onPermissionGranted(null);
                } else {
                    Log.i(LOG_TAG, "BBCI essential permissions are granted. " +
                            "Continue to request app permissions");
                    // bbci is granted, now request app specified permissions
                    requestAppEssentialPermissions();
                }
            } else {
                Log.w(LOG_TAG, "BBCI essential permissions are not granted.");
                // BBCI essential permission is not granted, cancel the action directly.
                onEssentialPermissionDenied(null, null);
            }
        }

        @Override
        public void onPermissionGranted(PermissionRequest request) {
            ConciergePermissionRequestActivity activity =
                    (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.onPermissionCheckCompleted(true);
            }
        }

        @Override
        public void onEssentialPermissionDenied(PermissionRequest request,
                                                RuntimePermission[] permissions) {
            ConciergePermissionRequestActivity activity =
                    (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.onPermissionCheckCompleted(false);
            }
        }

        /**
         * A denied optional permission is treated like an essential denial, so the caller is not
         * relaunched.
         */
        @Override
        public void onOptionalPermissionDenied(PermissionRequest request,
                                               RuntimePermission[] permissions) {
            ConciergePermissionRequestActivity activity =
                    (ConciergePermissionRequestActivity) getActivity();
            if (activity != null) {
                activity.onPermissionCheckCompleted(false);
            }
        }

        /**
         * Reached only from onResult after the activity was checked non-null and not finishing.
         * That is why getActivity() is used here without a null check.
         */
        private void requestAppEssentialPermissions() {
            ConciergePermissionRequestActivity activity =
                    (ConciergePermissionRequestActivity) getActivity();
            ArrayList<RuntimePermission> permissionList =
                    activity.getIntent().getParcelableArrayListExtra(EXTRA_PERMISSION_LIST);
            boolean showUpgradeRationale =
                    activity.getIntent().getBooleanExtra(EXTRA_SHOW_UPGRADE_RATIONALE, false);

            // build the request, use implicit settings.
            PermissionRequest request = new PermissionRequest.Builder(activity, permissionList, this)
                    .setImplicit(true)
                    .setShowUpgradeRationale(showUpgradeRationale)
                    .build();
            // call Permission manager to request permissions
            PermissionManager.requestPermissions(request);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceStae) {
        super.onCreate(savedInstanceStae);
        // do not finish this activity when the user touches outside of it.
        this.setFinishOnTouchOutside(false);

        FragmentManager fm = getFragmentManager();
        // Returns the retained instance after a configuration change. A new fragment is added only
        // when none exists under the tag.
        mRetainedFragment = (RetainedFragment) fm.findFragmentByTag(PERMISSION_FRAGMENT);

        // no retained instance, create a new one
        if (mRetainedFragment == null) {
            mRetainedFragment = new RetainedFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(mRetainedFragment, PERMISSION_FRAGMENT);
            ft.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on each resume, not just once. It repeats whenever the activity returns
        // to the foreground, such as after a system permission dialog closes.
        Concierge concierge = Concierge.getInstance();
        // start to check bbci and app essential permissions
        concierge.checkRuntimePermissions(getApplicationContext(), mRetainedFragment);
    }
}
