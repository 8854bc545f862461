/*
 * Wraps an android.net.WebAddress built from a string; the string is parsed once in the
 * constructor, and toString delegates to that parsed address.
 */
package bb.aosp19.android.net;

import android.net.WebAddress;

public final class BbWebAddress {

    private WebAddress mWebAddress;

    /**
     * @see WebAddress#WebAddress(String)
     */
    public BbWebAddress(String address) {
    	// Any exception thrown while WebAddress is built propagates out of this constructor, so no
    	// half-built wrapper is ever returned.
    	mWebAddress = new WebAddress(address);
	}

	/**
	 * @see WebAddress#toString()
	 * 
	 */
    @Override
    public String toString() {
    	return mWebAddress.toString();
    }
}
