/*
 * Forwards a millisecond duration to the platform DateUtils formatter.
 */
package bb.aosp21.android.text.format;

import android.text.format.DateUtils;

public class BbDateUtils {

    public static CharSequence formatDuration(long millis) {
        return DateUtils.formatDuration(millis);
    }
}
