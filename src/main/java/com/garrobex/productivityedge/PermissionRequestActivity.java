/*
 * Runs a runtime permission request for EdgeService and reports the outcome back to it. onCreate
 * reads the permission list and request type from the intent, records for each permission whether
 * a rationale should be shown, and binds to the service. onStart issues the request once.
 * onRequestPermissionsResult compares each denied permission's rationale flag with the recorded
 * one to find permissions that can no longer be requested here; if any exist it opens app
 * settings, otherwise it asks the service to show content. Every result path finishes the
 * activity.
 */
package com.garrobex.productivityedge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garrobex.productivityedge.content.PermissionHelper;
import com.garrobex.productivityedge.content.PermissionRequestData;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.service.EdgeServiceConnection;
import com.garrobex.productivityedge.service.EdgeServiceConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionRequestActivity extends Activity {

    private String[] mPermissions;
    /**
     * Rationale flags taken before the request. A permission counts as blocked only if it was
     * denied and its flag is false both before and after the request.
     */
    private Map<String, Boolean> mPermissionsNeedRationale;
    private PermissionRequestData.PermissionRequestType mPermissionRequestType;
    private EdgeService mService;
    private EdgeServiceConnection mConnection;
    private EdgeServiceConnectionListener mConnectionListener;
    private boolean mFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_request);

        Intent intent = getIntent();
        // Must be non-null, since the loop below iterates it directly.
        mPermissions = intent.getStringArrayExtra("PermissionsList");

        mPermissionsNeedRationale = new HashMap<>();
        for (String permission : mPermissions) {
            mPermissionsNeedRationale.put(permission, shouldShowRequestPermissionRationale(permission));
        }

        mPermissionRequestType = (PermissionRequestData.PermissionRequestType)
                intent.getSerializableExtra("PermissionType");

        mConnection = new EdgeServiceConnection();
        mConnectionListener = new EdgeServiceConnectionListener() {
            @Override
            public void onContentServiceConnected(EdgeService contentService) {
                mService = contentService;
            }

            @Override
            public void onContentServiceDisconnected() {
                mService = null;
            }
        };
        mConnection.register(mConnectionListener);
        Intent bindIntent = new Intent(this, EdgeService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Permissions are requested only once per activity instance.
        if (!mFinished) {
            // The request type must be non-null here because its ordinal is the request code;
            // onRequestPermissionsResult does not read that code.
            requestPermissions(mPermissions, mPermissionRequestType.ordinal());
        }

        // Set after every start, so a later onStart of this same instance does not request again.
        mFinished = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
        // Unregistered after unbinding so no connection callback reaches a cleared listener.
        mConnection.unregister(mConnectionListener);
        mService = null;
        mConnection = null;
        mConnectionListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        List<String> stopAskingPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // Example: denied, flag false now and false before, so added; denied with flag
                // true now, so not added and content is still shown.
                if (!shouldShowRequestPermissionRationale(permission)
                    && !mPermissionsNeedRationale.get(permission)) {
                    stopAskingPermissions.add(permission);
                }
            }
        }

        if (stopAskingPermissions.size() > 0) {
            // Some permissions can no longer be requested from here, so open
            // Settings > App > Permissions for the user to enable them manually.
            if (mService != null) {
                // Without a bound service, settings are not opened, but the activity still
                // finishes.
                PermissionHelper.getInstance(mService).openAppSettings();
            }
            finish();
        } else {
            showContent();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void showContent() {
        if (mService != null) {
            // Also reached when some permissions were denied but can still be requested again.
            mService.showContentAfterRequestingPermissions(mPermissionRequestType);
        }
        finish();
    }
}
