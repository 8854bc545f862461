/*
 * Static pass-throughs to libcore ICU: one turns a generic pattern and a locale string into a
 * best-fit date-time pattern, the other gives the order of date fields in a pattern.
 */
package bb.aosp19.libcore.icu;

import libcore.icu.ICU;

public class BbICU {

	private BbICU() {
	}
	
    /**
     * {@link ICU#getBestDateTimePattern}
     */
	public final static String getBestDateTimePattern(final String genericPattern, final String locale) {
		return ICU.getBestDateTimePattern(genericPattern, locale);
	}

	/**
	 * {@link ICU#getDateFormatOrder}
	 */
	public final static char[] getDateFormatOrder(final String pattern) {
		return ICU.getDateFormatOrder(pattern);
	}
}
