package stubs.hybrid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.hybridagent.IHybridClientService;
import com.garrobex.hybridagentclient.IHybridOnActivityResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the hybrid agent's client service (action com.garrobex.hybridagent.client.service
 * of com.garrobex.infrastructure), which starts activities and services, sends broadcasts and
 * binds services in the other profile (the destination user) for its clients. The other profile
 * runs in this process: it does so through this context, as that user. The result of an activity
 * started for a result goes back through the client's callback binder when onActivityResult is
 * called, as the agent's own activity would receive it.
 */
public class HybridClientService extends IHybridClientService.Stub {
    public static final String PACKAGE = "com.garrobex.infrastructure";
    private static final String FOR_RESULT = "com.garrobex.HybridAgent.startRemoteActivityForResult.";

    private final Context mContext;
    private final Map<IBinder, ServiceConnection> mConnections = new HashMap<>();
    private final List<Object[]> mPendingResults = new ArrayList<>();

    public HybridClientService(Context context) {
        mContext = context;
    }

    /**
     * Makes the service the one that the hybrid agent's bind intent reaches.
     */
    public static HybridClientService register(Application app) {
        HybridClientService service = new HybridClientService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.garrobex.hybridagent.client.service").setPackage(PACKAGE),
                new ComponentName(PACKAGE, "com.garrobex.hybridagent.ClientService"), service);
        return service;
    }

    @Override
    public void startRemoteActivityWithUid(Intent intent, int destinationUid, int uid) {
        mContext.startActivityAsUser(intent, UserHandle.of(destinationUid));
    }

    @Override
    public void sendRemoteBroadcastWithUid(Intent intent, int destinationUid, int uid) {
        mContext.sendBroadcastAsUser(intent, UserHandle.of(destinationUid));
    }

    @Override
    public void startRemoteActivityWithOptionsAndUid(Intent intent, Bundle options, int destinationUid, int uid) {
        mContext.startActivityAsUser(intent, options, UserHandle.of(destinationUid));
    }

    @Override
    public void startRemoteActivityForResultWithUid(Intent intent, int destinationUid, int uid) {
        Bundle callback = intent.getBundleExtra(FOR_RESULT + "callbackBinder");
        mPendingResults.add(new Object[] {
                IHybridOnActivityResultCallback.Stub.asInterface(callback.getBinder(FOR_RESULT + "callbackBinder")),
                intent.getIntExtra(FOR_RESULT + "requestCode", -1)});
        Bundle options = intent.getBundleExtra(FOR_RESULT + "options");
        Intent target = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        target.removeExtra(FOR_RESULT + "callbackBinder");
        target.removeExtra(FOR_RESULT + "requestCode");
        target.removeExtra(FOR_RESULT + "options");
        mContext.startActivityAsUser(target, options, UserHandle.of(destinationUid));
    }

    /**
     * The earliest activity started for a result finished: its client gets the result under the
     * request code it gave.
     */
    public void onActivityResult(int resultCode, Intent data) throws RemoteException {
        Object[] pending = mPendingResults.remove(0);
        ((IHybridOnActivityResultCallback) pending[0]).onActivityResult((Integer) pending[1], resultCode, data);
    }

    @Override
    public ResolveInfo resolveActivityWithUid(Intent intent, int flags, int destinationUid, int uid) {
        return mContext.getPackageManager().resolveActivity(intent, flags);
    }

    @Override
    public IBinder getServiceHandleWithUid(Intent serviceIntent, int destinationUid, IBinder clientBinder, int uid) {
        final IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound[0] = null;
            }
        };
        if (!mContext.bindServiceAsUser(serviceIntent, connection, Context.BIND_AUTO_CREATE, UserHandle.of(destinationUid))) {
            return null;
        }
        // the connection arrives on the main thread
        shadowOf(Looper.getMainLooper()).idle();
        mConnections.put(clientBinder, connection);
        return bound[0];
    }

    @Override
    public void unbindFromService(IBinder serviceBinder, IBinder clientBinder, int uid) {
        ServiceConnection connection = mConnections.remove(clientBinder);
        if (connection != null) {
            mContext.unbindService(connection);
        }
    }

    @Override
    public ResolveInfo resolveServiceWithUid(Intent intent, int flags, int destinationUid, int uid) {
        return mContext.getPackageManager().resolveService(intent, flags);
    }

    @Override
    public ComponentName startService(Intent service, int destinationUid, int uid) {
        return mContext.startServiceAsUser(service, UserHandle.of(destinationUid));
    }

    @Override
    public boolean stopService(Intent service, int destinationUid, int uid) {
        return mContext.stopService(service);
    }
}
