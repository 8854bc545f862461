/*
 * Constructs a new SystemVibrator for the given context on every call and returns it typed as the
 * Vibrator base class.
 */
package bb.aosp19.android.os;

import android.content.Context;
import android.os.SystemVibrator;
import android.os.Vibrator;

public final class BbSystemVibrator {

	private BbSystemVibrator() {
	}

	/**
	 * @see android.os.SystemVibrator#SystemVibrator(Context)
	 */	
	public static Vibrator newSystemVibrator(final Context context) {
		return new SystemVibrator(context);
	}
}
