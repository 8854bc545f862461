/*
 * Exposes the platform's short elapsed-time formatter, passing the context and milliseconds
 * through unchanged.
 */
package bb.aosp21.android.text.format;

import android.content.Context;
import android.text.format.Formatter;

public class BbFormatter {

    public static String formatShortElapsedTime(Context context, long millis) {
        return Formatter.formatShortElapsedTime(context, millis);
    }
}
