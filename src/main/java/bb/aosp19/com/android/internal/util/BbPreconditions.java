/*
 * Forwards a reference to Preconditions.checkNotNull and discards any return value, so callers get
 * only the check.
 */
package bb.aosp19.com.android.internal.util;

import com.android.internal.util.Preconditions;

public final class BbPreconditions {

	private BbPreconditions() {
	}

	public static <T> void checkNotNull(final T reference) {
		Preconditions.checkNotNull(reference);
	}
}
