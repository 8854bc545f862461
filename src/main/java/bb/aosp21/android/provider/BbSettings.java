/*
 * Declares setting key names as string constants inside nested Secure and System classes that
 * extend Settings.NameValueTable.
 */
package bb.aosp21.android.provider;

import android.provider.Settings;

public class BbSettings {

    public static final class Secure extends Settings.NameValueTable {

        public static final String USER_SETUP_COMPLETE = "user_setup_complete";

    }

    public static final class System extends Settings.NameValueTable {

        public static final String VIBRATE_WHEN_RINGING = "vibrate_when_ringing";

    }

}
