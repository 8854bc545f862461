/*
 * Fetches the UserInfo for a user handle from a UserManager and returns it wrapped in a
 * BbUserInfo.
 */
package bb.aosp21.android.os;

import android.os.UserManager;

import bb.aosp21.android.content.pm.BbUserInfo;

public class BbUserManager {

    public static BbUserInfo getUserInfo(UserManager userManager, int userHandle) {
        return new BbUserInfo(userManager.getUserInfo(userHandle));
    }

}
