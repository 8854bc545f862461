/*
 * Stateless facade over MSimTelephonyManager: getDefault returns a fresh wrapper on each call, and
 * every query fetches MSimTelephonyManager.getDefault() again instead of caching it, so all
 * wrappers behave the same.
 */
package bb.aosp19.android.telephony;

import android.telephony.MSimTelephonyManager;

public final class BbMSimTelephonyManager {

    private BbMSimTelephonyManager() {

    }

    public static BbMSimTelephonyManager getDefault() {
        return new BbMSimTelephonyManager();
    }

    public int getPhoneCount() {
        return MSimTelephonyManager.getDefault().getPhoneCount();
    }

    public boolean hasIccCard(int subscription) {
        return MSimTelephonyManager.getDefault().hasIccCard(subscription);
    }

    public boolean isMultiSimEnabled() {
        return MSimTelephonyManager.getDefault().isMultiSimEnabled();
    }
}
