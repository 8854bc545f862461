/*
 * Fetches a system service binder by name from the ServiceManager.
 */
package bb.aosp21.android.os;

import android.os.IBinder;
import android.os.ServiceManager;

public class BbServiceManager {

    public static IBinder getService(String name) {
        return ServiceManager.getService(name);
    }

}
