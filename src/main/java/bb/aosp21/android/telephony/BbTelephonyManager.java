/*
 * Gives static access to telephony state through either the default TelephonyManager or one the
 * caller supplies. The slot and SIM helpers call getDefault() on every call and do not cache it,
 * while the helpers taking a manager forward to that instance. newTelephonyManager builds a
 * manager bound to a given context. Two SIM state constants copy the TelephonyManager values.
 */
package bb.aosp21.android.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class BbTelephonyManager {

    public static final int SIM_STATE_UNKNOWN = TelephonyManager.SIM_STATE_UNKNOWN;
    public static final int SIM_STATE_READY = TelephonyManager.SIM_STATE_READY;

    public static TelephonyManager getDefault() {
        return TelephonyManager.getDefault();
    }

    public static int getPhoneCount() {
        return getDefault().getPhoneCount();
    }

    public static int getSimState(int slotId) {
        return getDefault().getSimState(slotId);
    }

    public static boolean isMultiSimEnabled() {
        return getDefault().isMultiSimEnabled();
    }

    public static boolean hasIccCard() {
        return getDefault().hasIccCard();
    }

    /**
     * The slot id here is a long, unlike the int slot taken by getSimState.
     */
    public static boolean hasIccCard(long slotId) {
        return getDefault().hasIccCard(slotId);
    }

    public static TelephonyManager newTelephonyManager(Context context) {
        return new TelephonyManager(context);
    }

    public static boolean isVoiceCapable(TelephonyManager tm) {
        return tm.isVoiceCapable();
    }

    public static void endCall(TelephonyManager tm) {
        tm.endCall();
    }

    public static String getImei(TelephonyManager tm) {
        return tm.getImei();
    }

    public static int getCallState(TelephonyManager tm) {
        return tm.getCallState();
    }

    public static int getPreferredNetworkType(TelephonyManager tm) {
        return tm.getPreferredNetworkType();
    }

    /**
     * Returns the manager's boolean result for the change request.
     */
    public static boolean setPreferredNetworkType(TelephonyManager tm, int networkType) {
        return tm.setPreferredNetworkType(networkType);
    }

    public static void answerRingingCall(TelephonyManager tm) {
        tm.answerRingingCall();
    }

    /**
     * Returns the manager's string result for the given numeric item id.
     */
    public static String nvReadItem(TelephonyManager tm, int itemID) {
        return tm.nvReadItem(itemID);
    }

}
