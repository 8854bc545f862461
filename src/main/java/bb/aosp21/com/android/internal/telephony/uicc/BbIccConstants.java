package bb.aosp21.com.android.internal.telephony.uicc;

/**
 * {@hide}
 */
public class BbIccConstants {
    /** Service Type EF[ADN] */
    static public final int EF_ADN                     = 0x6F3A;
}
