/*
 * Copies a file exposed by a content URI into a fixed bugreports directory and returns the
 * destination path as the result. The URI is rebuilt from schema and args and opened through the
 * activity manager's openContentUri. Its last one or two path segments choose the destination
 * under the base directory. A canonical-path check rejects destinations that resolve outside that
 * directory, and the bytes are then transferred channel to channel. Any failure is logged and
 * leaves the result null.
 */
package com.garrobex.ddt.logs;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Task to copy files from content URI to storage. 
 *
 */
public class ContentProviderCapturer extends Capturer<String> { 
  private static final String LOG_TAG = ContentProviderCapturer.class.getName();
  
  private static final boolean CLASS_LOGGING = true;
  private static final boolean LOG_VERBOSE = false & CLASS_LOGGING; // could output sensitive information
  private static final boolean LOG_DEBUG = true & CLASS_LOGGING;


  public ContentProviderCapturer(String schema) {
      super(schema);
  }
  
  @Override
  public void run() {
      final Uri uri = Uri.parse(schema + "://"+args);
      if(LOG_DEBUG) Log.d(LOG_TAG, "URI: "+uri.toString());
      
      try{
          final ParcelFileDescriptor pfd = open(uri);
          String dstFileName = null;
          
          if(pfd != null){
              try {

                // Segments ["x","bugreport","r.zip"] give "bugreport/r.zip", while
                // ["bugreport","r.zip"] give just "r.zip"; an empty path throws, the finally block
                // closes the descriptor, and the outer catch logs it.
                final List<String> pathSegments = uri.getPathSegments();
                String tmpFilePath = pathSegments.get(pathSegments.size() - 1);
                if (pathSegments.size() > 2) {
                  tmpFilePath = pathSegments.get(pathSegments.size() - 2) + "/" + tmpFilePath; // bugreport/filename
                }
                final File baseDir = new File("/data/data/com.garrobex.ddt/ss/storage/bugreports");
                final File f = new File(baseDir, tmpFilePath);
                // Canonical paths resolve ".." segments, and the added separator stops a sibling
                // such as "bugreports2", or the base directory itself, from passing the prefix
                // test.
                if (!f.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                  throw new IOException("Destination outside bugreport directory: " + tmpFilePath);
                }
                dstFileName =  f.getAbsolutePath();
                // The mkdirs result is ignored; if the directory cannot be made, the
                // FileOutputStream constructor throws and the copy catch logs it.
                f.getParentFile().mkdirs();
                if(LOG_DEBUG) Log.d(LOG_TAG, "Copying bugreport's " + uri.getLastPathSegment() + " file to " + dstFileName);
                try(FileOutputStream outStream = new FileOutputStream(f);){
                    try(FileInputStream inStream = new FileInputStream(pfd.getFileDescriptor());){
                            FileChannel outChannel = outStream.getChannel();
                            FileChannel inChannel =  inStream.getChannel();
                            final long size = inChannel.size();
                            long pos = 0;
                            while (pos < size) {
                                // transferTo may move fewer bytes than asked, so the loop
                                // continues from pos; a count of zero or less is treated as
                                // failure so the loop cannot spin forever.
                                final long n = inChannel.transferTo(pos, size - pos, outChannel);
                                if (n <= 0) {
                                    throw new IOException("Incomplete copy: " + pos + " of " + size + " bytes.");
                                }
                                pos += n;
                            }
                            if(LOG_DEBUG) Log.d(LOG_TAG,"write completed....");
                            // The path is published only after every byte has been copied.
                            setResult(dstFileName);
                    }
                }catch(IOException e) { 
                  Log.e(LOG_TAG, "Cannot copy file.", e);
                }
              } finally {
                pfd.close();
              }
          }                    
      }catch(Exception e){
          Log.e(LOG_TAG,"Cannot copy URI.",e);
          return;
      }
  }
  
  /**
   * Returns null on any failure, in which case run copies nothing and sets no result.
   */
  private static ParcelFileDescriptor open(final Uri uri) {
    ParcelFileDescriptor pfd = null;

    try {
      final IActivityManager am = getAM();
      pfd = am.openContentUri(uri.toString());
    } catch (Exception e) {
      Log.e(LOG_TAG,
        "Failed to get a file descriptor.", e);
    }

    return pfd;
  }

  private static IActivityManager getAM() {
    final IBinder b = ServiceManager.getService("activity");
    return ActivityManagerNative.asInterface(b);
  }
}
