/*
 * Fetches a Resources object's CompatibilityInfo and wraps it in a new BbCompatibilityInfo, so
 * callers get only the copied application scale.
 */
package bb.aosp19.android.content.res;

import android.content.res.Resources;

public final class BbResources {

	private BbResources() {
	}

	/**
	 * @see Resources#getCompatibilityInfo()
	 */	
	public static BbCompatibilityInfo getCompatibilityInfo(final Resources res) {
		return new BbCompatibilityInfo(res.getCompatibilityInfo());
	}
}
