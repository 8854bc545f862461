/*
 * Drains the read end of an OS pipe into a file on whatever thread runs it, while the write end is
 * handed to a producer through getParcelFileDescriptor. The write end must be fetched before run
 * finishes, since destroy closes both ends and clears the array. run returns only once reading
 * reaches end of stream or fails.
 */
package com.garrobex.ddt.logs;

import android.os.ParcelFileDescriptor;

import com.garrobex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class PipeIOStream implements Runnable {
	
	private final static String LOG_TAG = PipeIOStream.class.getName();
	private final static boolean CLASS_LOGGING = true;
	private final static boolean LOG_VERBOSE = false;
	private final static boolean LOG_DEBUG = true;
	
	private ParcelFileDescriptor[] pipe = null;
	private FileOutputStream fileOutputStream = null;

	PipeIOStream(File f) throws IOException {
		fileOutputStream = new FileOutputStream(f);
		pipe = ParcelFileDescriptor.createPipe();
	}

	public ParcelFileDescriptor getParcelFileDescriptor() {
		// Returns null once destroy has run.
		return pipe != null ? pipe[1] : null;
	}

	public void run() {
		try {
			ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);
			long counter = 0;
			byte[] b = new byte[2048];
			int read = -1;
			// Copies in 2048-byte chunks until end of stream, counting the total bytes for the
			// debug log.
			while( (read = in.read(b)) != -1 ){
				if (fileOutputStream != null) {
					fileOutputStream.write(b, 0, read);
				}
				counter += read;
			}
			in.close();
			if (CLASS_LOGGING) Log.d(LOG_TAG, "Total bytes received: " + counter);
		} catch (IOException ioe) {
			Log.e(LOG_TAG, "IOException: " + ioe);
		} finally {
			// Runs after both a normal end and an IOException, so the file and both pipe ends are
			// closed either way.
			destroy();
		}
	}

	private void destroy() {
		if (fileOutputStream != null) {
			try {
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch( IOException e ) {
				Log.e(LOG_TAG, e.getMessage());
			}
			fileOutputStream = null;
		}
		if (pipe != null) {
			try {
				pipe[0].close();
			} catch( IOException e ) {
				Log.e(LOG_TAG, e.getMessage());
			}
			try {
				pipe[1].close();
			} catch( IOException e ) {
				Log.e(LOG_TAG, e.getMessage());
			}
			// Clearing the fields makes a second destroy call do nothing.
			pipe[0] = null;
			pipe[1] = null;
			pipe = null;
		}
	}
}
