/*
 * Copies the applicationScale float from a CompatibilityInfo once, at construction, into a public
 * final field that never changes afterwards.
 */
package bb.aosp19.android.content.res;

import android.content.res.CompatibilityInfo;

public final class BbCompatibilityInfo {

	public final float applicationScale;

	public BbCompatibilityInfo(CompatibilityInfo compatibilityInfo) {
		applicationScale = compatibilityInfo.applicationScale;
	}

}
