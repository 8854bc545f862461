/*
 * Forwards a query for the active device admin components of a given user id to the supplied
 * DevicePolicyManager.
 */
package bb.aosp21.android.app.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.util.List;

public class BbDevicePolicyManager {

    public static List<ComponentName> getActiveAdminsAsUser(DevicePolicyManager manager, int userId) {
        return manager.getActiveAdminsAsUser(userId);
    }

}
