/*
 * Holds a single string constant, country_detector, and has only a private constructor.
 */
package bb.aosp19.android.content;

public class BbContext {
	/**
	 * CountryDetector
	 */
	public static final String COUNTRY_DETECTOR = "country_detector";

	private BbContext() {
	}
}
