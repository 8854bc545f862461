/*
 * Adapts the IIccPhoneBook binder interface for reading SIM contact records, either by wrapping a
 * given instance or through a static lookup of the simphonebook service. getMSimCardMaxCount
 * counts ADN records, choosing the per-subscriber call only when multi-SIM is enabled and an id
 * exists, and yields zero when the service or the records are missing or the call fails.
 * Stub.asInterface turns a raw binder into a wrapper, or null when it cannot be converted.
 */
package bb.aosp21.com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import bb.aosp21.android.telephony.BbSubscriptionManager;
import bb.aosp21.android.telephony.BbTelephonyManager;
import bb.aosp21.com.android.internal.telephony.uicc.BbIccConstants;

import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.uicc.AdnRecord;

import java.util.List;

public class BbIIccPhoneBook {

    private static final String TAG = BbIIccPhoneBook.class.getSimpleName();

    private IIccPhoneBook mPhoneBook;

    public BbIIccPhoneBook(IIccPhoneBook phoneBook) {
        mPhoneBook = phoneBook;
    }

    public List<AdnRecord> getAdnRecordsInEfForSubscriber(long subId, int efid)
            throws RemoteException {
        return mPhoneBook.getAdnRecordsInEfForSubscriber(subId, efid);
    }

    /**
     * The result is the size of the returned record list, e.g. a list of 250 entries gives 250; a
     * RemoteException is logged and yields 0.
     */
    public static int getMSimCardMaxCount(int subscription) {
        int count = 0;
        long[] subId = BbSubscriptionManager.getSubId(subscription);

        try {
            IIccPhoneBook iccIpb = IIccPhoneBook.Stub.asInterface(
                    ServiceManager.getService("simphonebook"));

            if (iccIpb != null) {
                List<AdnRecord> records = null;
                // Only the first subscription id is used when several are returned.
                if ((subId != null) && (BbTelephonyManager.isMultiSimEnabled())) {
                    records = iccIpb.getAdnRecordsInEfForSubscriber(subId[0], BbIccConstants.EF_ADN);
                } else {
                    records = iccIpb.getAdnRecordsInEf(BbIccConstants.EF_ADN);
                }

                if (records != null)
                    count = records.size();
            }
        } catch (RemoteException ex) {
            Log.e(TAG, "Failed to IIccPhoneBookMSim", ex);
        }

        return count;
    }

    public static abstract class Stub extends Binder {
        public static BbIIccPhoneBook asInterface(IBinder b) {
            IIccPhoneBook phoneBook = IIccPhoneBook.Stub.asInterface(b);
            if (phoneBook == null)
                return null;
            else
                return new BbIIccPhoneBook(phoneBook);
        }
    }
}
