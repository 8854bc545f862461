/*
 * Returns the default TelephonyManager, reports whether any call-capable phone account supports
 * video calling, and defines telecom intent extra keys. isVideoEnabled gets the TelecomManager
 * from the context, walks its call-capable account handles, and checks each account with
 * hasCapability, stopping at the first match.
 */
package bb.aosp21.android.telecom;

import android.content.Context;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

public class BbTelecomManager {

    public static TelephonyManager getDefault() {
        return TelephonyManager.getDefault();
    }

    public static boolean isVideoEnabled(Context context) {
        boolean hasVideo = false;
        TelecomManager mManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        // Without a telecom service the result stays false.
        if (mManager != null) {
            for (PhoneAccountHandle handle : mManager.getCallCapablePhoneAccounts()) {
                if (hasCapability(mManager.getPhoneAccount(handle), PhoneAccount.CAPABILITY_VIDEO_CALLING)) {
                    hasVideo = true;
                    break;
                }
            }
        }
        return hasVideo;
    }

    /**
     * Every bit of capability must be set: capabilities 0b0110 masked with 0b0100 gives 0b0100, a
     * match, while 0b0010 gives 0, no match. A null account counts as lacking it.
     */
    private static boolean hasCapability(PhoneAccount phoneAccount, int capability) {
        return (phoneAccount != null)
                && ((phoneAccount.getCapabilities() & capability) == capability);
    }

    public static final String EXTRA_START_CALL_WITH_VIDEO_STATE = "android.telecom.extra.START_CALL_WITH_VIDEO_STATE";
    public static final String EXTRA_OUTGOING_CALL_EXTRAS = "android.telecom.extra.OUTGOING_CALL_EXTRAS";
    public static final String EXTRA_PHONE_ACCOUNT_HANDLE = "android.telecom.extra.PHONE_ACCOUNT_HANDLE";

}
