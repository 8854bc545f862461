/*
 * Captures a text report about a package install or removal event and hands it out as a readable
 * stream. run expects args "package/action", writes a header plus package details into a pipe from
 * a separate thread, and sets the result at once to a DdtInputStream over the pipe's other end, so
 * the consumer reads while the writer produces. Package details come from the package manager for
 * user 0 and are left out when the action is "removed".
 */
package com.garrobex.ddt.logs;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.util.Printer;

import com.garrobex.ddt.DdtInputStream;
import com.garrobex.util.StringUtils;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Task to capture package info on install/uninstall actions. 
 *
 */
public class AppInstallUninstallTask extends Capturer<DdtInputStream> { 
  private final String LOG_TAG = AppInstallUninstallTask.class.getName();
  
  private static final boolean CLASS_LOGGING = true;
  private static final boolean LOG_VERBOSE = false & CLASS_LOGGING; // could output sensitive information
  private static final boolean LOG_DEBUG = true & CLASS_LOGGING;

  public AppInstallUninstallTask(String schema) {
      super(schema);
  }
  
  @Override
  public void run() {
      if(LOG_DEBUG) Log.d(LOG_TAG, "run task for " + schema);
      
      // split drops trailing empty strings, so "com.example.app/added" gives two parts, but
      // "com.example.app/" gives one and is rejected; "/added" gives ["", "added"] and is caught
      // by the emptiness check below.
      final String[] arguments = args.split("/");
      if(arguments.length != 2){
        Log.e(LOG_TAG, "Incorrect parameters for capture.");
        return;
      }
      
      final String pkgName = arguments[0];
      final String action = arguments[1];
      
      if(pkgName == null || action == null || pkgName.isEmpty() || action.isEmpty()){
        Log.e(LOG_TAG, "Incorrect parameters for capture.");
        return;
      }    
      
      final StringBuilder info = new StringBuilder();
      info.append("PACKAGE NAME:").append(pkgName).append("\n");
      info.append("ACTION: ").append(action).append("\n");
      
      // For action "added" at time 1700000000000 this gives
      // package_action_added_1700000000000.log; it is passed with userDefinedFileName to
      // StringUtils.getCorrectFileName to name the result.
      final String outFileName = "package_action_"+action+"_"+System.currentTimeMillis()+".log";
      final PipedInputStream in = new PipedInputStream();
      final PipedOutputStream fos;
      try {
          // Connecting here means every byte written to fos becomes readable from in.
          fos = new PipedOutputStream(in);
      } catch (IOException e1) {
          Log.e(LOG_TAG,"Can not create stream for save package actions logging.",e1);
          return;
      }
      
      // Writing happens on its own thread because a piped stream blocks once its buffer fills
      // until the reader drains it, and the reader only gets the stream after run returns.
      new Thread(new Runnable() {
          @Override
          public void run() {
              try{
                  fos.write(info.toString().getBytes());
                  fos.write(generatePkgInfo(pkgName, action).getBytes());
              }catch(Throwable t){
                  Log.e(LOG_TAG, "Something wrong in stream writing: "+t.getMessage());
              }
              // Closing runs even after a write failure, so the reader sees end-of-stream instead
              // of waiting for more data.
              try{
                  fos.flush();
                  fos.close();
              }catch(Exception e){
                  Log.e(LOG_TAG, "Can not close output stream for package actions logging."+e.getMessage());
              }
          }
      }).start();
      // The result is set before the writer thread finishes, so the returned stream may still be
      // filling.
      setResult(new DdtInputStream(in, StringUtils.getCorrectFileName(userDefinedFileName, outFileName.toString())));           
  }
  
  /**
   * Returns an empty string for "removed" or when any lookup throws. Otherwise each
   * ApplicationInfo dump line is prefixed with ";" and appended with no line break, followed by
   * VersionName and VersionCode lines.
   */
  private String generatePkgInfo(String pkgName, String action){
      final StringBuilder retValue = new StringBuilder();
      if(!action.equals("removed")){
          try{
              final IPackageManager pm =ActivityThread.getPackageManager();
              final int userId = 0;
              final ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0, userId);
              final PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0, userId);
              appInfo.dump(new Printer() {
                
                @Override
                public void println(String s) {
                    retValue.append(s);
                    
                }
              }, ";");
              retValue.append("\nVersionName=").append(pkgInfo.versionName).append("\n");
              retValue.append("VersionCode=").append(pkgInfo.versionCode).append("\n");
          }catch(Exception e){
              Log.e(LOG_TAG, "Can't takes package info."+e.getMessage());
          }
      }
      return retValue.toString();
  }
}
