/*
 * Exposes AsyncTask.init as a public static call and keeps no state.
 */
package bb.aosp19.android.os;

import android.os.AsyncTask;

public class BbAsyncTask {

	/**
	 * @see AsyncTask#init()
	 */
	public static void init() {
		AsyncTask.init();
	}
}
