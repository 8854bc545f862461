/*
 * Static pass-throughs to PhoneNumberUtils for detecting URI numbers, formatting numbers and
 * converting them to E.164; the class has no state and no instances.
 */
package bb.aosp19.android.telephony;

import android.annotation.SuppressLint;
import android.telephony.PhoneNumberUtils;

public class BbPhoneNumberUtils {
	
    private BbPhoneNumberUtils() {
    }

	public static boolean isUriNumber(String number){
		return PhoneNumberUtils.isUriNumber(number);
	}
	
    /**
     * SuppressLint NewApi silences Android lint's API-level check for the three-argument
     * formatNumber call below.
     */
    @SuppressLint("NewApi")
	public static String formatNumber(String phoneNumber, String phoneNumberE164, String defaultCountryIso){
		return PhoneNumberUtils.formatNumber(phoneNumber, phoneNumberE164, defaultCountryIso);
	}    
    
	public static String formatNumberToE164(String phoneNumber, String defaultCountryIso){
		return PhoneNumberUtils.formatNumberToE164(phoneNumber, defaultCountryIso);
	}
}
