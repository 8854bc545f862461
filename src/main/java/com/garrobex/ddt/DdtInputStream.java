package com.garrobex.ddt;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A captured log as a stream, with the name of the file it is to be saved under.
 */
public class DdtInputStream extends FilterInputStream {
    private final String mFileName;

    public DdtInputStream(InputStream in, String fileName) {
        super(in);
        mFileName = fileName;
    }

    public String getFileName() {
        return mFileName;
    }
}
