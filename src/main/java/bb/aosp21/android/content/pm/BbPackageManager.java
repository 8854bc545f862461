/*
 * Forwards per-user package queries to a supplied PackageManager: listing broadcast receivers that
 * match an intent, and resolving one activity for an intent.
 */
package bb.aosp21.android.content.pm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class BbPackageManager {

    public static List<ResolveInfo> queryBroadcastReceivers(PackageManager manager, Intent intent, int flags, int userId) {
        return manager.queryBroadcastReceivers(intent, flags, userId);
    }

    /**
     * Flags and user id pass through unchanged.
     */
    public static ResolveInfo resolveActivityAsUser(PackageManager packageManager, Intent intent, int flags, int userId) {
        return packageManager.resolveActivityAsUser(intent, flags, userId);
    }

}
