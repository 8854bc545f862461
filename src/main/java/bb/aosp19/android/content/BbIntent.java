/*
 * Holds one intent action string constant; the private constructor prevents instances.
 */
package bb.aosp19.android.content;

public final class BbIntent {

	public static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

	private BbIntent() {
	}
}
