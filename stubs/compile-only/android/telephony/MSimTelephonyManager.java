/*
 * Compile-only stand-in for android.telephony.MSimTelephonyManager, a vendor class of multi-SIM
 * devices that no android-all holds. The build puts it on bb/aosp19's class path alone; it is not
 * packaged, so on Android the device's own class is used. Holds only the members
 * BbMSimTelephonyManager calls.
 */
package android.telephony;

public class MSimTelephonyManager {

    public static MSimTelephonyManager getDefault() {
        throw new RuntimeException("Stub!");
    }

    public int getPhoneCount() {
        throw new RuntimeException("Stub!");
    }

    public boolean hasIccCard(int subscription) {
        throw new RuntimeException("Stub!");
    }

    public boolean isMultiSimEnabled() {
        throw new RuntimeException("Stub!");
    }
}
