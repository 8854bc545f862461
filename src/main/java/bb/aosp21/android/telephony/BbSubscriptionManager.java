/*
 * Maps between SIM slot ids and subscription ids and builds a list of BbSubscriptionInfo from the
 * active subscription records. The list method returns null rather than an empty list when the
 * record list is null or holds no records, so callers must check for null. Each record becomes one
 * entry, in the records' order.
 */
package bb.aosp21.android.telephony;

import android.content.Context;
import android.telephony.SubInfoRecord;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

public class BbSubscriptionManager {

    public static long[] getSubId(int slotId) {
        return SubscriptionManager.getSubId(slotId);
    }

    public static int getSlotId(int subId) {
        return SubscriptionManager.getSlotId(subId);
    }

    public static List<BbSubscriptionInfo> getActiveSubscriptionInfoList(Context context) {
        List<BbSubscriptionInfo> subs = null;
        SubscriptionManager subscriptionManager = new SubscriptionManager();
        if (subscriptionManager != null) {
            List<SubInfoRecord> subInfoRecords = SubscriptionManager.getActiveSubInfoList();
            if (subInfoRecords != null) {
                subs = new ArrayList<>();
                for (SubInfoRecord record : subInfoRecords) {
                    // The cast to int keeps only the low 32 bits of subId.
                    subs.add(new BbSubscriptionInfo((int) record.subId, record.displayName, record.number));
                }
                if (subs.size() == 0) {
                    subs = null;
                }
            }
        }
        return subs;
    }

}
