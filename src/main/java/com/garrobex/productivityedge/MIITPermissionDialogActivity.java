/*
 * Hosts the MIIT consent dialog for a bound EdgeService. onCreate reads the request type from the
 * launching intent, binds to the service and shows the dialog at once, so a tap can arrive before
 * the connection exists; mAllowPending holds such a tap until onContentServiceConnected replays
 * it. Allow records consent through PermissionHelper, then either shows content or starts the
 * runtime permission request. Exit hides the edge and disables the service. Both paths finish the
 * activity, and onDestroy unbinds.
 */
package com.garrobex.productivityedge;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.productivityedge.content.PermissionHelper;
import com.garrobex.productivityedge.content.PermissionRequestData;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.productivityedge.service.EdgeServiceConnection;
import com.garrobex.productivityedge.service.EdgeServiceConnectionListener;

/**
 * Activity that provides a MIIT request to the user.
 */
public class MIITPermissionDialogActivity extends Activity
        implements MIITPermissionDialogFragment.MIITPermissionDialogListener {


    private EdgeServiceConnection mConnection;
    private EdgeServiceConnectionListener mConnectionListener;
    private EdgeService mService;
    private PermissionHelper mPermissionHelper;
    /**
     * Set when Allow is tapped before the service connects, and cleared when that tap is replayed.
     */
    private boolean mAllowPending;
    /**
     * Read from the "PermissionType" extra, so it is null if the launching intent lacks that
     * extra.
     */
    PermissionRequestData.PermissionRequestType mPermissionRequestType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_request);
        Intent intent = getIntent();
        mPermissionRequestType = (PermissionRequestData.PermissionRequestType)
                intent.getSerializableExtra("PermissionType");

        // Service connection and listener
        mConnection = new EdgeServiceConnection();
        mConnectionListener = new EdgeServiceConnectionListener() {
            @Override
            public void onContentServiceConnected(EdgeService contentService) {
                mService = contentService;
                // The helper is created only here, so onDialogPositiveClick treats a null helper
                // as "service not yet connected".
                mPermissionHelper = PermissionHelper.getInstance(mService);
                if (mAllowPending) {
                    mAllowPending = false;
                    // Replays the earlier Allow tap; null is passed because onDialogPositiveClick
                    // never reads its argument.
                    onDialogPositiveClick(null);
                }
            }

            @Override
            public void onContentServiceDisconnected() {
                // The helper is kept, so a later Allow still records consent and requests
                // permissions, but skips showing content while mService is null.
                mService = null;
            }
        };
        mConnection.register(mConnectionListener);
        Intent bindIntent = new Intent(this, EdgeService.class);
        // The connection arrives asynchronously, after onCreate has already shown the dialog.
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        showMIITDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void showMIITDialog() {
        MIITPermissionDialogFragment dialog = new MIITPermissionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MIITPermissionDialogFragment.MIIT_PERMISSION_REQUEST,
                MIITPermissionDialogFragment.MIIT_GENERIC);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "MIITDialogFragment");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero animation resources suppress the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
        mService = null;
        mConnection = null;
        mConnectionListener = null;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialogFragment) {
        // Consent is recorded first. Content is then shown straight away if every permission for
        // this request type is already held; otherwise the runtime request is started. In both
        // cases the activity closes. A tap before the service connects is applied once it does.
        if (mPermissionHelper == null) {
            mAllowPending = true;
            return;
        }
        mPermissionHelper.setMIITPermission(true);
        if (mPermissionHelper.isAllPermissionsGranted(mPermissionRequestType)) {
            if (mService != null) {
                mService.showContentAfterRequestingPermissions(mPermissionRequestType);
            }
        } else {
          mPermissionHelper.requestPermissions(mPermissionRequestType);
        }
        finish();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialogFragment) {
        // finish only schedules destruction, so mService is still bound for the calls below.
        finish();
        if (mService != null) {
            mService.hideEdge();
            mService.disableService();
        }

    }
}
