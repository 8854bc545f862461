package bb.aosp21.android.tethering;

import android.net.ConnectivityManager;

/**
 * Static pass-through to ConnectivityManager tethering calls. The private constructor means it is
 * never instantiated.
 */
public class BbTetheringManager {

    private BbTetheringManager() {
    }

    public static int setUsbTethering(ConnectivityManager connectivityMgr, boolean state) {
        return connectivityMgr.setUsbTethering(state);
    }

    /**
     * @return Returns an array of the names of all interfaces currently in tethered mode
     */
    public static String[] getTetheringStatus(ConnectivityManager connectivityMgr) {
        return connectivityMgr.getTetheredIfaces();
    }

}
