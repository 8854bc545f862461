/*
 * Lets callers fill a rectangle with a view's on-screen bounds through one static call.
 */
package bb.aosp21.android.view;

import android.graphics.Rect;
import android.view.View;

public final class BbView {
    
    private BbView() { }
    
    public static void getBoundsOnScreen(View view, Rect outRect) {
        view.getBoundsOnScreen(outRect);
    }

}
