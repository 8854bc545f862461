package bb.aosp21.com.android.internal.telephony;

/**
 * Intents broadcasted when telephony state changes.
 * {@hide}
 */
public class BbTelephonyIntents {

    /**
     * Broadcast Action: The sim card state has changed.
     */
    public static final String ACTION_SIM_STATE_CHANGED =
            "android.intent.action.SIM_STATE_CHANGED";

}
