package com.garrobex.util;

import java.io.File;
import java.io.IOException;

public class DDT {

    /**
     * Common logging tag. To enable the logging, use the following command:
     * <p>
     * adb shell setprop log.tag.ddt-api-v1 VERBOSE
     */
    public static final String LOG_TAG = "ddt-api-v1";

    /**
     * Default size of buffer used for I/O operations such as file copy.
     */
    public static final int DEFAULT_BUFFER_SIZE_IN_BYTES = 8192;

    /**
     * Create temp file in /data/data/com.garrobex.ddt/ss/storage/ directory
     * @deprecated
     * @param filename; in form of filename.ext
     * @return File
     * @throws IOException
     *
     */
    @Deprecated
    public static File createTempFile(String filename) throws IOException
    {
        // The lookahead splits only at the last dot, so "a.b.txt" gives "a.b" and "txt"; a name
        // with no dot yields one token and tokens[1] throws ArrayIndexOutOfBoundsException.
        String[] tokens = filename.split("\\.(?=[^\\.]+$)"); // split file name and extension
        // File.createTempFile needs a prefix of at least three characters and inserts generated
        // characters before the suffix, so the name differs from filename.
        File tempFile = File.createTempFile(tokens[0], "." + tokens[1], new File("/data/data/com.garrobex.ddt/ss/storage/"));

        return tempFile;
    }
}
