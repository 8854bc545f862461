// Stands for the infrastructure app's Concierge service provider, content://com.garrobex.concierge.service.
package stubs.concierge;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserManager;

import com.garrobex.concierge.ConciergeContract;

import java.util.ArrayList;
import java.util.Date;

import stubs.TableProvider;

/**
 * Table "modules" (infrastructure, package, public_name, module) holds the modules each
 * infrastructure APK offers: "getModuleList" answers from it, the infrastructure APK of
 * com.garrobex.infrastructure being the common one. The permission checks answer whether the
 * caller holds every permission the Concierge requires (the CCL list when asked for it), with this
 * service's binder; PROVIDER_STATUS answers whether the user's data is still locked.
 */
public class ConciergeServiceProvider extends TableProvider {
    public static final String AUTHORITY = ConciergeContract.AUTHORITY;
    public static final String METHOD_PROVIDER_STATUS = "com.garrobex.concierge.PROVIDER_STATUS";

    /** The service process: it dies when a new one is started. */
    private static Binder sProcess;

    /**
     * Starts the service in a new process; the previous process dies, so its binder's death
     * recipients are told.
     */
    public static ConciergeServiceProvider start() {
        if (sProcess != null) {
            for (IBinder.DeathRecipient r : shadowOf(sProcess).getDeathRecipients()) {
                r.binderDied();
            }
        }
        sProcess = new Binder();
        return register(ConciergeServiceProvider.class, AUTHORITY);
    }

    @Override
    protected String[] schema() {
        return new String[] {"CREATE TABLE modules (_id INTEGER PRIMARY KEY, infrastructure TEXT,"
                + " package TEXT, public_name TEXT, module TEXT)"};
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (ConciergeContract.ACTION_GET_MODULE_LIST.equals(method)) {
            return moduleList();
        } else if (ConciergeContract.ACTION_CHECK_PERMISSIONS.equals(method)
                || ConciergeContract.ACTION_CHECK_PERMISSIONS_DO_NOT_REQUEST.equals(method)) {
            return checkPermissions(extras == null ? new Bundle() : extras);
        } else if (METHOD_PROVIDER_STATUS.equals(method)) {
            Bundle result = new Bundle();
            result.putBoolean(Intent.EXTRA_RETURN_RESULT,
                    !getContext().getSystemService(UserManager.class).isUserUnlocked());
            return result;
        }
        return super.call(method, arg, extras);
    }

    private Bundle moduleList() {
        Bundle result = new Bundle();
        ArrayList<String> others = new ArrayList<>();
        try (Cursor c = db().query("modules", new String[] {"infrastructure", "package",
                "public_name", "module"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                String infra = c.getString(0);
                ArrayList<String> modules = result.getStringArrayList(infra + ".modules");
                if (modules == null) {
                    modules = new ArrayList<>();
                    result.putString(infra + ".package", c.getString(1));
                    result.putString(infra + ".public-name", c.getString(2));
                    result.putStringArrayList(infra + ".modules", modules);
                    if (ConciergeContract.BBCI_PACKAGE.equals(c.getString(1))) {
                        result.putString("commonInfrastructure", infra);
                    } else {
                        others.add(infra);
                    }
                }
                modules.add(c.getString(3));
            }
        }
        result.putStringArrayList("otherInfrastructures", others);
        result.putString("createdDate", new Date().toString());
        return result;
    }

    private Bundle checkPermissions(Bundle extras) {
        boolean granted = true;
        for (String p : extras.getBoolean(ConciergeContract.BUNDLE_CCL)
                ? ConciergeContract.REQUIRED_PERMISSIONS_CCL : ConciergeContract.REQUIRED_PERMISSIONS) {
            if (getContext().checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        Bundle result = new Bundle();
        result.putBoolean(ConciergeContract.EXTRA_RESULT, granted);
        result.putBinder("binder", sProcess);
        PendingIntent reply = extras.getParcelable(ConciergeContract.BUNDLE_PENDING_INTENT);
        if (reply != null) {
            try {
                reply.send(getContext(), 0, new Intent().putExtras(result));
            } catch (PendingIntent.CanceledException e) {
                return null;
            }
        }
        return result;
    }
}
