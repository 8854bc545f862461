/*
 * Wraps a UserInfo so callers can ask whether that user is a managed profile.
 */
package bb.aosp21.android.content.pm;

import android.content.pm.UserInfo;

public class BbUserInfo {

    private UserInfo mUserInfo;

    public BbUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public boolean isManagedProfile() {
        return mUserInfo.isManagedProfile();
    }

}
