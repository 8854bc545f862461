/*
 * Copies Android DropBox entries for one tag, from a given time onward, into a log file and
 * records that file's path as the task result. run parses args as tag/time, sets a placeholder
 * result first, looks up the system dropbox service, then pages through entries by feeding each
 * entry's timestamp back in as the next cursor. Any caught failure after the placeholder is set
 * leaves the placeholder as the result.
 */
package com.garrobex.ddt.logs;

import android.app.ActivityThread;
import android.os.DropBoxManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.format.Time;
import android.util.Log;

import com.android.internal.os.IDropBoxManagerService;
import com.garrobex.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DropboxTask extends Capturer<String> {
	
	private static final String LOG_TAG = DropboxTask.class.getName();
	private static final boolean CLASS_LOGGING = true;
	
	/**
	 * Cap of 256 KiB passed to getText, so at most that much of each entry's text is read.
	 */
	private static final int LOG_SIZE = 256 * 1024;
    
    public DropboxTask(String schema) {
		super(schema);
	}

	/**
	 * Looks up the "dropbox" system service binder; asInterface yields null when no binder is
	 * registered, which run checks.
	 */
	private static synchronized IDropBoxManagerService getDropBoxService()
    {
        IBinder b = ServiceManager.getService("dropbox"); 
        return IDropBoxManagerService.Stub.asInterface(b);
    }
    
    public void run() {
    	Log.d(LOG_TAG, "run task for " + schema );
    	
    	String errstring;
		
		// The arguments take the form <tag>/<time>
		String[] arguments = args.split("/", 2);		
		// The limit of 2 keeps any further slashes in the time part, e.g. "a/1/2" gives tag "a"
		// and time "1/2".
		if( arguments.length != 2 ){
			Log.e(LOG_TAG, "Incorrect parameters for dropbox capture.");
			return;
		}
		else if( arguments[0] == null || arguments[1] == null || (arguments[0].isEmpty()) || (arguments[1].isEmpty())){
			Log.e(LOG_TAG, "Incorrect parameters for dropbox capture.");
			return;
		}
		else{
			String tag = arguments[0];
			String time = arguments[1];
			
			errstring = "{dropbox://" + tag + "/" + time + "}";
			// Placeholder result, so every exit below that does not reach the final setResult
			// still reports which capture was asked for.
			setResult(errstring);
			IDropBoxManagerService dropbox = getDropBoxService();
			
			if( dropbox == null )
			{
				Log.e(LOG_TAG, "Can't capture dropbox. DropBoxManagerService is NULL." );
			}			
			else
			{
        		// Default name built from the tag and the current millis, e.g. tag "system" gives
        		// logsets_dropbox_system_<millis>.log.
        		StringBuilder file = new StringBuilder("/data/data/com.garrobex.ddt/ss").
                        append("/logsets_dropbox_").
                        append(tag).append("_").
                        append(System.currentTimeMillis()).
                        append(".log");
        		
        		// The final path comes from StringUtils.getCorrectFileName, given the user-defined
        		// name and this default.
        		file = new StringBuilder(StringUtils.getCorrectFileName(userDefinedFileName, file.toString()));    		        		
        		
				FileOutputStream fos = null;				
				try {
					fos = new FileOutputStream(file.toString());
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				
				if( fos == null )
				{
					Log.e(LOG_TAG, "Can not create file for save dropbox logs.");
				}
				else
				{
					// For example, time "1000" makes the token 999, so an entry stamped 1000 is
					// returned first, while "0" or a negative time stays at 0.
					long token = Long.parseLong(time);
					// Step back once so that an entry at exactly the requested time is included
					token = token > 0 ? token - 1 : 0;
					try 
					{
						Time timer = new Time();
						while (true)
						{
							// Each call returns the first entry strictly after the given time
							DropBoxManager.Entry entry = dropbox.getNextEntry(tag, token, ActivityThread.currentOpPackageName());
							if (entry == null) break;
							
							StringBuilder dropboxContent = new StringBuilder();
							
							dropboxContent.append("Tag: ").append(tag).append("\n");
							
							// Advancing the cursor to this entry's time is what moves the loop
							// forward; without it the same entry would come back on every call.
							token = entry.getTimeMillis();
							timer.set(token);
							dropboxContent.append("@").append(timer.format2445()).append("\n");
							String text = entry.getText(LOG_SIZE);
							if (text == null)
							{
								dropboxContent.append("Not text!");
							}else{
							
								dropboxContent.append("Text: ").append(text).append("\n");
								dropboxContent.append("==============\n");
								
								try{
									fos.write(dropboxContent.toString().getBytes());
									fos.flush();
								}
								catch( Exception e ) {
									Log.e(LOG_TAG, "Can't write dropbox log to file [" + file.toString() + "] " + e.getMessage());
								}
							}
							// Releases the entry's data before the next one is fetched.
							entry.close();
						}
					} catch (RemoteException re) {
						Log.e(LOG_TAG, "Error in IDropboxManagerService: ", re);
						// The result reverts to the placeholder instead of the file path.
						file = new StringBuilder(errstring);
					} catch (Throwable t) {
						Log.e(LOG_TAG, "Unexpected exception in \"Dropbox logs\" processing: ", t);
						file = new StringBuilder(errstring);
					} finally {
						try {
							fos.close();
						} catch (Exception e) {
							Log.e(LOG_TAG, "Cannot close file for dropbox logs: ", e);
							// Returning here skips the setResult below, so the result stays the
							// placeholder set earlier.
							return;
						}
					}	
					// Reached after the loop ends or an error is caught; file then holds either
					// the log path or the placeholder.
					setResult(file.toString());
				}
			}
			
		}
    }    
}
