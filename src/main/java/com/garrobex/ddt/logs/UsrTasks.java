/*
 * Sets up basic capture handlers at class initialization, each built with a schema: either a
 * literal such as manifest, pkg or file, or one from LogTypeURI.getURI. The instances are not
 * kept. FileTask reports its argument as the result when it names an existing file or directory,
 * and ManifestTask reports the fixed string <manifest>.
 */
package com.garrobex.ddt.logs;

import com.garrobex.util.Log;

import java.io.File;

/**
 * class provide basic logs capture handlers
 */
public class UsrTasks {

    private static final boolean LOG_DEBUG = true;
    private static final boolean LOG_VERBOSE = false;
    private static final boolean CLASS_LOGGING = LOG_DEBUG;

    public static final String LOG_TAG = UsrTasks.class.getName();
    static {
        new ManifestTask("manifest");
        // The same FileTask class is built for both the pkg and file schemas.
        new FileTask("pkg");
        new FileTask("file");
        new CrashTask(LogTypeURI.getURI(4099));
        new CsoBugReportTask(LogTypeURI.getURI(4101));
        new ContentProviderCapturer(LogTypeURI.getURI(4100));
        new StringMessageCapturer(LogTypeURI.getURI(4102));
    }

    /**
     * return file or directory by argument
     */
    public static class FileTask extends Capturer<String> {

        public FileTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            if (LOG_DEBUG) {
                Log.d(LOG_TAG, "run task for " + schema);
            }
            String filePath = args;
            File file = new File(filePath);
            // The path is returned exactly as given, not resolved; a path that is neither a file
            // nor a directory yields a null result.
            if (file.isFile() || file.isDirectory()) {
                setResult(filePath);
            } else {
                Log.e(LOG_TAG, "file or directory doesn't exist " + filePath);
                setResult(null);
            }
        }
    }


    /**
     * return task result as manifest data
     */
    public static class ManifestTask  extends Capturer<String> {

        public ManifestTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            if (LOG_DEBUG) {
                Log.d(LOG_TAG, "run task for " + schema);
            }
            setResult("<manifest>");
        }
    }
}
