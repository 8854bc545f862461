/*
 * Static helpers set and read a Drawable's layout direction, passing the int value straight
 * through without checking it.
 */
package bb.aosp21.android.graphics.drawable;

import android.graphics.drawable.Drawable;

public class BbDrawable {

    public static final void setLayoutDirection(Drawable drawable, int layoutDirection) {
        drawable.setLayoutDirection(layoutDirection);
    }

    public static final int getLayoutDirection(Drawable drawable) {
        return drawable.getLayoutDirection();
    }

}
