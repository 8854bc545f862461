/*
 * Returns the test context held by an AndroidTestCase, through its getTestContext method.
 */
package bb.aosp19.android.test;

import android.content.Context;
import android.test.AndroidTestCase;

public class BbAndroidTestCase {

	public static Context getTestContext(AndroidTestCase atc) {
		return atc.getTestContext();
	}
	
}
