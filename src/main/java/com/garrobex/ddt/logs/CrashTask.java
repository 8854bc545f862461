/*
 * Checks crash-capture arguments of the form "package/file" and only logs the event; the result is
 * null on every path.
 */
package com.garrobex.ddt.logs;

import android.util.Log;

public class CrashTask extends Capturer<String> { 
  private static final String LOG_TAG = CrashTask.class.getName();
      
      private static final boolean CLASS_LOGGING = true;
      private static final boolean LOG_VERBOSE = false & CLASS_LOGGING; // could output sensitive information
      private static final boolean LOG_DEBUG = true & CLASS_LOGGING;
      
      public CrashTask(String schema) {
          super(schema);
      }

      @Override
      public void run() {
          // "com.example.app/crash.txt" gives two parts; an extra "/" in either part changes the
          // count and aborts.
          final String[] arguments = args.split("/");
          if(arguments.length != 2){
              Log.e(LOG_TAG, "Incorrect parameters for crash capture.");
              return;
          }
          
          final String pkgName = arguments[0];
          final String fileName = arguments[1];
          
          if(pkgName == null || pkgName.isEmpty() 
                  || fileName == null || fileName.isEmpty()){
              Log.e(LOG_TAG, "Incorrect parameters for crash capture.");
              return;
          }    
          
          // Success leaves the result null just as the failure paths do, so callers cannot tell
          // them apart by the result.
          setResult(null);
          Log.d(LOG_TAG, String.format("App Crash occured in package [%s].\nDetails will be provided later in file [%s]", pkgName, fileName));
      }

}
