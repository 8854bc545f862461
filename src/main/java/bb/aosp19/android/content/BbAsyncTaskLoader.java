/*
 * Static-only helper that calls waitForLoader on the AsyncTaskLoader it is given; the private
 * constructor blocks instantiation.
 */
package bb.aosp19.android.content;

import android.content.AsyncTaskLoader;

public final class BbAsyncTaskLoader {
	private BbAsyncTaskLoader() {
	}

	/**
	 * @see AsyncTaskLoader#waitForLoader()
	 */
	public final static void waitForLoader(final AsyncTaskLoader<?> loader) {
		loader.waitForLoader();
	}
}
