/*
 * Wraps an NfcAdapter given at construction and forwards enable and disable requests, returning
 * the adapter's boolean result for each.
 */
package bb.aosp21.android.nfc;

import android.nfc.NfcAdapter;

public class BbNfcAdapter {

    private NfcAdapter mNfcAdapter;

    public BbNfcAdapter(NfcAdapter nfcAdapter) {
        mNfcAdapter = nfcAdapter;
    }

    public boolean enable() {
        return mNfcAdapter.enable();
    }

    public boolean disable() {
        return mNfcAdapter.disable();
    }

}
