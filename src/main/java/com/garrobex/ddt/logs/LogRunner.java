package com.garrobex.ddt.logs;

import android.net.Uri;

import com.garrobex.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogRunner {

	private static final String LOG_TAG = LogRunner.class.getName();
	private static final boolean CLASS_LOGGING = true;
	private static final boolean LOG_VERBOSE = false;
	private static final boolean LOG_DEBUG = true;
	
	
	HashMap<String, ArrayList<Object>> resultsMap = new HashMap<String, ArrayList<Object>>();
	
	// The "nonramdump" key is assigned to any log request that is NOT a ramdump
	public static final String NON_RAMDUMP_TASKS_KEY = "nonramdump";
	// The RAMDUMP_TASK_KEY corresponds to the key used to save the ramdump log task
	public static final String RAMDUMP_TASK_KEY = LogTypeURI.getURI(5); // "ramdump"
	
	public LogRunner(){
		// Registers the SysTasks and UsrTask classes so they can be found using their URIs
		try
		{
			// The getName function is used to retrieve the full class name. The forName
		    // function will call the class loader to load the class so that it is available
			Class.forName(UsrTasks.class.getName());
			Class.forName(SysTasks.class.getName());
			
		}
		catch( ClassNotFoundException e )
		{
			e.printStackTrace();
		}
	}
	
	public HashMap<String, ArrayList<Object>> parse(int dtype, String logDataType, Object additionalInfo){
		resultsMap.clear();
		
		String cmd = LogTypeURI.getURI(dtype);
		if( cmd.equals("null") ){
			// No match
			Log.e(LOG_TAG, "Big bada boom... no match!");
		}
		else{
			// There is a match
			try {
				logDataType = (logDataType == null) ? "" : logDataType;
				cmd += "://" + logDataType;
				parse(cmd, null, additionalInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return resultsMap;
	}
	
	
	public Capturer<Object> parse(String str, String fileName, Object additionalInfo) throws Exception{
		
		Uri u = Uri.parse(str);
		String schema = u.getScheme();
		if(CLASS_LOGGING)Log.d(LOG_TAG, "Got schema: " + schema);
		
		// strip the leading "//" of the scheme specific part
		String args = u.getSchemeSpecificPart().substring(2);
		if(CLASS_LOGGING)Log.d(LOG_TAG, "Got args: " + args);
		
		String theArgs = args.trim();  // remove leading and trailing spaces from arguments
		
		Capturer<Object> lTask = null;
		if(LogTypeURI.getURI(11).equals(schema) && 
			   (SysTasks.LEGACY_KERNEL_LOG_CMD.equals(theArgs) || SysTasks.LEGACY_FULL_KERNEL_LOG_CMD.equals(theArgs)))
		{
			// A legacy kernel log "exec" command is a wrapper for the kerneldump task
			args = "";
			schema = LogTypeURI.getURI(14); // "kerneldump"
		}
		
		lTask = LogTaskRegistry.get(schema);

		if( lTask != null ){
			Object results = lTask.call(args, fileName, additionalInfo);
			if( results != null ){
				// Ramdump results are kept under their own key, everything else under the non ramdump key
				String useDirectoryName;
				if(RAMDUMP_TASK_KEY.equals(lTask.schema)){
					// there is a ramdump in the log request
					useDirectoryName = RAMDUMP_TASK_KEY;
				}
				else{
					useDirectoryName = NON_RAMDUMP_TASKS_KEY;
				}
				
				if( !resultsMap.containsKey(useDirectoryName) ){
					resultsMap.put(useDirectoryName, new ArrayList<Object>());
				}
				if( results instanceof ArrayList ){
					@SuppressWarnings("unchecked")
					ArrayList<Object> list = (ArrayList<Object>)results;
					resultsMap.get(useDirectoryName).addAll(list);
				}
				else{
					if( !resultsMap.get(useDirectoryName).contains(results) ){
						resultsMap.get(useDirectoryName).add(results);
					}
				}
			}
		}
		else
			Log.e(LOG_TAG, "No capturer for schema: " + schema);
		
		return lTask;
	}
	
	
	public HashMap<String, ArrayList<Object>> parseFromJSON(String jStr, Object additionalInfo) {
		resultsMap.clear();
		
		// Read an array of task values. Each task can be an object like: [{ "mylog.txt" : "dumpsys://" }, ...].
		// Note the above object includes the required file name in the value.
		// Individual tasks can also be represented by a string like: [ "dumpsys://modemglo" ].
		JSONArray jTasks = null;
		try {
			jTasks = new JSONArray(jStr);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Parsing JSON array failed: ", e);
			return resultsMap;
		}
		
		// Execute each of the tasks.
		for (int i = 0; i < jTasks.length(); ++i) {
			String task = null;
			try {
				task = jTasks.getString(i);
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Error parsing JSON string (skipped): ", e);
				continue;
			}
			
			// Try treating each task first as an object. If it's a name/single-string-value
			// pair, use it as the output file name.
			JSONObject jTask = null;
			try {
				jTask = new JSONObject(task);
			} catch( JSONException e ) {
				// Task is not an object, ignore the name and go with the single string.
			}
			
			String fileName = null;
			String uri = task;
			if (jTask != null) {
				Iterator<?> i2 = jTask.keys();
				if ( jTask.length() != 1 || !i2.hasNext() ) {
					Log.e(LOG_TAG, "Error: JSON object should have only one name/value pair (skipped): " + jTask.toString());
					continue;
				}
				
				fileName = (String)i2.next();
				if( fileName.indexOf(File.separatorChar) != -1 ){
					Log.e(LOG_TAG, "Error: JSON object file name should not include the path (skipped): " + fileName);
					continue;
				}
				
				try {
					uri = jTask.getString(fileName);
				} catch( JSONException e ) {
					Log.e(LOG_TAG, "Error parsing JSON object (skipped): ", e);
					continue;
				}
			}
			
			try {
				parse(uri, fileName, additionalInfo);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to run task: " + uri, e);
			}
		}
		
		return resultsMap;
	}
	
	public static void test() {
		String jStr = "[ 'dumpsys://power', 'dumpsys://cpuinfo', 'pkg://apitest.sh' ]";
		
		LogRunner test = new LogRunner();
		test.parseFromJSON(jStr, null);
	}
	
	public static void test(String jStr) {
		LogRunner test = new LogRunner();
		test.parseFromJSON(jStr, null);
	}

	public static void main(String[] args) throws Exception {
		Log.d(LOG_TAG, "Starting...");
		test();
	}
}
