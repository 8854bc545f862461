/*
 * Returns NumberPicker's two-digit Formatter through a static method; the class itself cannot be
 * instantiated.
 */
package bb.aosp19.android.widget;

import android.widget.NumberPicker;

public final class BbNumberPicker {
	private BbNumberPicker() {
	}
	
    /**
     * @see NumberPicker#getTwoDigitFormatter()
     */
    public final static NumberPicker.Formatter getTwoDigitFormatter() {
        return NumberPicker.getTwoDigitFormatter();
    }
}
