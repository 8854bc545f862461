/*
 * Static pass-throughs that read and write CharSequence values on a Parcel; reads must follow the
 * same order as the writes, so each sequence written here is read back at its matching position.
 */
package bb.aosp19.android.os;

import android.os.Parcel;

public final class BbParcel {
	private BbParcel() {
	}

	/**
	 * @see Parcel#readCharSequence()
	 */	
	public static CharSequence readCharSequence(final Parcel parcel) {
		return parcel.readCharSequence();
	}

	/**
	 * @see Parcel#writeCharSequence(CharSequence)
	 */
	public static void writeCharSequence(final Parcel parcel, final CharSequence charSequence) {
		parcel.writeCharSequence(charSequence);
	}
}
