package bb.aosp21.com.android.internal.telephony;

/**
 * {@hide}
 */
public class BbPhoneConstants {

    /**
     * The Key for SUB
     */
    public final static String SLOT_KEY = "slot";

    /*
     * Multi Sim subscriptions
     */
    public static final int SUB1 = 0;
    /**
     * Slot indices start at zero, so 0 is a valid subscription and not an unset value.
     */
    public static final int SUB2 = 1;

}
