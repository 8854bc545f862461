/*
 * Reads the color value held by a PorterDuffColorFilter through a static helper.
 */
package bb.aosp21.android.graphics;

import android.graphics.PorterDuffColorFilter;

public class BbPorterDuffColorFilter {

    public static int getColor(PorterDuffColorFilter colorFilter) {
        return colorFilter.getColor();
    }

}
