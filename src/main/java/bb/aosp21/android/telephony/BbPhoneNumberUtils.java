/*
 * Forwards checks of whether a number string is a URI-style number or a voicemail number to
 * PhoneNumberUtils.
 */
package bb.aosp21.android.telephony;

import android.telephony.PhoneNumberUtils;

public class BbPhoneNumberUtils {

    public static boolean isUriNumber(String number) {
        return PhoneNumberUtils.isUriNumber(number);
    }

    public static boolean isVoiceMailNumber(String number) {
        return PhoneNumberUtils.isVoiceMailNumber(number);
    }

}
