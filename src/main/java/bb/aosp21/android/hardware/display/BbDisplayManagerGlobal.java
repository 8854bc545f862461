/*
 * Looks up display info for display id 0 through the DisplayManagerGlobal singleton and returns
 * its refresh rate field.
 */
package bb.aosp21.android.hardware.display;

import android.hardware.display.DisplayManagerGlobal;
import android.view.DisplayInfo;

public class BbDisplayManagerGlobal {

    public static float getRefreshRate() {
        DisplayInfo di = DisplayManagerGlobal.getInstance().getDisplayInfo(0);
        return di.refreshRate;
    }

}
