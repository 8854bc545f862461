/*
 * Immutable holder of a subscription's id, display name and number, filled by
 * BbSubscriptionManager from each active subscription record and read back through plain getters.
 */
package bb.aosp21.android.telephony;

public class BbSubscriptionInfo {

    private final int mSubscriptionId;
    private final CharSequence mDisplayName;
    private final String mNumber;

    public BbSubscriptionInfo(int subscriptionId, CharSequence displayName, String number) {
        mSubscriptionId = subscriptionId;
        mDisplayName = displayName;
        mNumber = number;
    }

    public int getSubscriptionId() {
        return mSubscriptionId;
    }

    public CharSequence getDisplayName() {
        return mDisplayName;
    }

    public String getNumber() {
        return mNumber;
    }

}
