package com.garrobex.common.utils;

import android.support.annotation.NonNull;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A filter that converts naked NL characters (0x0A) to CRLF and passes all
 * other characters unchanged.  It keeps state across buffers and remembers the
 * last character it wrote. Keep in mind some cautions:
 * <ul>
 * <li>Source bytes with CR characters that aren't followed by NL are not
 * distinguished from naked CR or NL. They are left alone.
 * <li>Source data ending with a naked CR spuriously has an NL appended and
 * written on flush().
 * </ul>
 */
public class EOLConvertingOutputStream extends FilterOutputStream {

    /**
     * The character that was most recently written. If <code>mLastChar</code>
     * is CR (0x0D), a following NL gets no extra CR.
     */
    private int mLastChar;

    /**
     * When null, naked-newline logging is off.
     */
    private String mTag = null;

    public EOLConvertingOutputStream(OutputStream out) {
        this(out, null);
    }

    public EOLConvertingOutputStream(OutputStream out, String tag) {
        super(out);
        mTag = tag;
    }

    @Override
    public void write(int oneByte) throws IOException {
        // A newline not preceded by CR gets a CR written first.
        if (oneByte == '\n' && mLastChar != '\r') {
            out.write('\r');
        }
        out.write(oneByte);
        mLastChar = oneByte;
    }

    @Override
    public void write(@NonNull byte[] buffer, int offset, int length)
            throws IOException {
        // A zero or negative length writes nothing and leaves mLastChar unchanged.
        if (length <= 0) {
            return;
        }
        // A newline not preceded by CR gets a CR written first.
        if (buffer[offset] == '\n' && mLastChar != '\r') {
            out.write('\r');
        }

        int nlOffset;
        int end = offset + length;
        // Scanning starts one past the first byte because that byte was already checked against
        // mLastChar; later bytes are checked against the byte before them in the buffer.
        for (nlOffset = offset + 1; nlOffset < end; ++nlOffset) {
            if (buffer[nlOffset] == '\n' && buffer[nlOffset - 1] != '\r') {
                if (mTag != null) {
                    LogUtils.w(mTag, "EOL: Saw a naked newline, writing out %d bytes", nlOffset - offset);
                }
                // Write out the bytes up to the naked newline.
                // Also write extra CR before the naked NL.
                out.write(buffer, offset, nlOffset - offset);
                out.write('\r');
                // Start writing again at the NL and advance to the next byte.
                length -= nlOffset - offset;
                // The chunk restarts at the NL itself, so it goes out with the next write. For
                // "a\nb" at offset 0, this writes "a", then CR, then "\nb".
                offset = nlOffset;
            }
        }

        // Write remaining bytes.
        if (length > 0) {
            out.write(buffer, offset, length);
        }
        // The last byte is kept so that a CR ending this buffer stops the next call from adding a
        // CR before a leading NL.
        mLastChar = buffer[end - 1];
    }

    @Override
    public void flush() throws IOException {
        // If a newline was left hanging, write it out.
        if (mLastChar == '\r') {
            // A trailing CR is completed with NL here, even if the source never had one.
            out.write('\n');
            // Record the NL so the hanging CR is not completed again.
            mLastChar = '\n';
        }
        super.flush();
    }
}
