/*
 * Wraps a single BatteryStatsHelper made from the caller's context, so callers need not pick a
 * statistics window or list user profiles. create and storeState forward to the helper, and
 * refreshStats reloads the figures that the remaining-time getters read.
 */
package bb.aosp21.com.android.internal.os;

import android.content.Context;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.UserManager;

import com.android.internal.os.BatteryStatsHelper;

public class BbBatteryStatsHelper {

    private BatteryStatsHelper mHelper;
    private UserManager mUserManager;

    public BbBatteryStatsHelper(Context context) {
        mHelper = new BatteryStatsHelper(context);
        mUserManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
    }

    public void create(Bundle savedInstanceState){
        mHelper.create(savedInstanceState);
    }

    public void refreshStats(){
        // Counts since the last charge, across every profile the UserManager returns.
        mHelper.refreshStats(BatteryStats.STATS_SINCE_CHARGED,mUserManager.getUserProfiles());
    }

    public long getBatteryTimeRemaining(){
        return mHelper.getBatteryTimeRemaining();
    }

    public long getChargeTimeRemaining(){
        return mHelper.getChargeTimeRemaining();
    }

    public void storeState(){
        mHelper.storeState();
    }
}
