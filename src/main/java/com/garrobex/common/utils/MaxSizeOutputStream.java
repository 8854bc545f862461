/*
 * Wraps an output stream so that writes past a byte limit fail. The base class counts the bytes
 * written and calls thresholdReached when a write would take the count past the limit. That method
 * records the overrun and throws ThresholdReachedException, an IOException that callers can catch
 * to tell a size overrun apart from other I/O errors.
 */
package com.garrobex.common.utils;

import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.io.output.ThresholdingOutputStream;

/**
 * A {@code MaxSizeOutputStream} is a {@link org.apache.commons.io.output.ThresholdingOutputStream} which can be used to control the size of an
 * output stream.
 */
public class MaxSizeOutputStream extends ThresholdingOutputStream {

    private OutputStream mOut;
    private boolean mThresholdExceeded;

    public MaxSizeOutputStream(@Nullable OutputStream out, int threshold) {
        super(threshold);
        // A null target is replaced by a stream that discards its bytes, so the class can still
        // enforce the limit without writing anywhere.
        mOut = out == null ? NullOutputStream.NULL_OUTPUT_STREAM : out;
    }

    @Override
    public boolean isThresholdExceeded() {
        return mThresholdExceeded;
    }

    @Override
    protected OutputStream getStream() {
        return mOut;
    }

    @Override
    protected void thresholdReached() throws IOException {
        mThresholdExceeded = true;
        throw new ThresholdReachedException(getThreshold());
    }

    public static class ThresholdReachedException extends IOException {

        private ThresholdReachedException(int threshhold) {
            super("Threshold exceeded: "+threshhold);
        }
    }
}
