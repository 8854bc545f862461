/*
 * Owns a single MemInfoReader, created in the constructor, and sends both readMemInfo and
 * getTotalSize to it, so whatever a read stores is shared with later size queries on the same
 * wrapper.
 */
package bb.aosp19.com.android.internal.util;

import com.android.internal.util.MemInfoReader;

public final class BbMemInfoReader {

	private MemInfoReader mMemInfoReader;

	public BbMemInfoReader() {
		mMemInfoReader = new MemInfoReader();
	}

	/**
	 * {@link MemInfoReader#readMemInfo()}
	 */
	public void readMemInfo() {
		mMemInfoReader.readMemInfo();
	}

	/**
	 * {@link MemInfoReader#getTotalSize()}
	 */
	public long getTotalSize() {
		return mMemInfoReader.getTotalSize();
	}
}
