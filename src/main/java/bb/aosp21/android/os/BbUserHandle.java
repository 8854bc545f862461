/*
 * Static UserHandle helpers: derive a user id from a uid, read a handle's id, and get this
 * process's user id.
 */
package bb.aosp21.android.os;

import android.os.UserHandle;

public class BbUserHandle {

    public static final int getUserId(int uid) {
        return UserHandle.getUserId(uid);
    }

    public static int getIdentifier(UserHandle userHandle) {
        return userHandle.getIdentifier();
    }

    public static final int myUserid() {
        return UserHandle.myUserId();
    }

}
