/*
 * A nested Threads class inherits the ThreadsColumns constants and returns the thread id for a
 * recipient from Telephony.Threads.getOrCreateThreadId.
 */
package bb.aosp21.android.provider;

import android.content.Context;
import android.provider.Telephony;

public class BbTelephony {

    public static final class Threads implements Telephony.ThreadsColumns {

        public static long getOrCreateThreadId(Context context, String recipient) {
            return Telephony.Threads.getOrCreateThreadId(context, recipient);
        }

    }

}
