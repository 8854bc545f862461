/*
 * Calls forceStopPackage on the supplied ActivityManager with the given package name and returns
 * nothing.
 */
package bb.aosp21.android.app;

import android.app.ActivityManager;

public class BbActivityManager {

    /**
     * {@link ActivityManager#forceStopPackage}
     */
	public static void forceStopPackage(ActivityManager acm, String packageName) {
		acm.forceStopPackage(packageName);
	}
}
