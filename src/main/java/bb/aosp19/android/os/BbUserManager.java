/*
 * Forwards to UserManager.get(Context) and returns its result; the class has no instances and no
 * state.
 */
package bb.aosp19.android.os;

import android.content.Context;
import android.os.UserManager;

public final class BbUserManager {
	

	private BbUserManager() {
	}

	/**
	 * @see UserManager#get(Context)
	 */
	public static UserManager get(final Context context) {
		return UserManager.get(context);
	}
}
