/*
 * Relays bytes from an OS pipe into an in-process piped stream. The constructor creates the pipe.
 * A client writes into the descriptor from getParcelFileDescriptor, while run, on its own thread,
 * reads the pipe's read end in 2048-byte chunks and writes them to outStream. Its connected
 * inStream is what getInputStream returns. When the stream ends or fails, destroy flushes and
 * closes outStream, so readers of inStream reach end of stream, and then closes both pipe ends.
 */
package com.garrobex.ddt;

import android.os.ParcelFileDescriptor;

import com.garrobex.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Copies the raw data written to the write end of a pipe into
 * an InputStream readable by the client.
 */

public class RealtimeCrashDebugger implements Runnable
{
  private final static String LOG_TAG = RealtimeCrashDebugger.class.getName();
  private final static boolean CLASS_LOGGING = true;
  private final static boolean LOG_VERBOSE = false & CLASS_LOGGING;
  private final static boolean LOG_DEBUG = true & CLASS_LOGGING;
  /**
   * createPipe returns the read end at index 0 and the write end at index 1.
   */
  ParcelFileDescriptor[] in_out_pipe = null;

  //Out: Stream to send
   PipedOutputStream outStream = new PipedOutputStream();

   // IN: Stream to get data
   PipedInputStream inStream = new PipedInputStream(outStream);
   /**
    * Running total of relayed bytes, logged by destroy.
    */
   long totalBytesSend = 0;


   public RealtimeCrashDebugger() throws IOException
   {
     in_out_pipe = ParcelFileDescriptor.createPipe();
   }

   public InputStream getInputStream()
   {
     return inStream;
   }

   public ParcelFileDescriptor getParcelFileDescriptor()
   {
      // Gives out the write end; this returns null once destroy has run.
      return (in_out_pipe != null) ? in_out_pipe[1] : null;
   }

    @Override
    public void run() {
     try (ParcelFileDescriptor.AutoCloseInputStream fdInputStream = new ParcelFileDescriptor.AutoCloseInputStream(in_out_pipe[0]) ){
      int count = 0;
      byte[] buf = new byte[2048];
        // Each chunk is copied at once. PipedOutputStream blocks when the reader's buffer is full,
        // so inStream must be read on another thread.
        while ((count = fdInputStream.read(buf)) != -1)
        {
          outStream.write(buf, 0, count);
          totalBytesSend = totalBytesSend + count;
        }
    }catch(IOException ex){
      Log.e(LOG_TAG, "Can not wrap client RAW data via Output stream",ex);
    }finally{
      // Runs on normal end of stream and after an IOException alike, so the pipe is always torn
      // down when run exits.
      destroy();
    }

    }

    private void destroy()
      {
        if(LOG_DEBUG) Log.d(LOG_TAG,"destroy() invoked...");
        if(outStream != null){
          try
          {
            outStream.flush();
            outStream.close();
            if(LOG_DEBUG) Log.d(LOG_TAG,"totalBytesSend: " + totalBytesSend);
          }
          catch(IOException ex)
          {
            Log.e(LOG_TAG,ex.getMessage());
          }
        // Setting the field to null makes a later call to destroy skip the flush and close.
        outStream = null;
        }
        if(this.in_out_pipe != null){
          try { in_out_pipe[0].close(); }
          catch(IOException ex)
          {
            Log.e(LOG_TAG,ex.getMessage());
          }
          try { in_out_pipe[1].close(); }
          catch(IOException ex)
          {
          Log.e(LOG_TAG, ex.getMessage());
          }
          in_out_pipe[0] = null;
          in_out_pipe[1] = null;
          in_out_pipe = null;
        }
        System.gc();
      }
}
