/*
 * Holds two system service name strings and forwards base package name lookup and per-user
 * activity launches to a supplied Context.
 */
package bb.aosp21.android.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

public class BbContext {

    public static final String PRIVACY_STATS_SERVICE = "privacystats";
    public static final String PERSISTENT_DATA_BLOCK_SERVICE = "persistent_data_block";

    public static String getBasePackageName(Context context) {
        return context.getBasePackageName();
    }

    /**
     * Options and the target user are passed unchanged to the Context.
     */
    public static void startActivityAsUser(Context context, Intent intent, Bundle options, UserHandle user) {
        context.startActivityAsUser(intent, options, user);
    }

}
