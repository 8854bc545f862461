package com.garrobex.ddt.logs;

import android.util.SparseArray;

public class LogTypeURI {

	public static final SparseArray<String> types= new SparseArray<String>();
	public static final String SYS_UNKNOWN = "null";	// The type is not known
	
	// NOTE: the value returned can be used for comparison!! So, you should not change a value that is already defined.

	// File system URIs
	static{
		types.put(0, 		"/dev/null");	// The path /dev/null
		types.put(1, 		"file");		// It's a regular file system object
		
		// Command dependent URIs
		types.put(2, 		"logcat");		// It's the Android logcat results
		types.put(3, 		"dumpsys");		// It's the "dumpsys" command dump
		types.put(10, 		"bugreport");	// It's the "bugreport" command results
		
		types.put(4, 		"dropbox");		// It's the Android dropbox results
		types.put(5, 		"ramdump");		// It's the ram dumper
		types.put(6, 		"nvram");		// Modem NVRAM dump
		types.put(7, 		"devmem");		// Dump device memory at address
		types.put(8, 		"debugfs");		// Dump Debug FS contents
		types.put(9, 		"screen");		// It takes screenshots in the Android system
		types.put(11, 		"exec");		// Simply execute any command in the system shell
		types.put(12, 		"app");			// Same as exec but executes commands in the application context
		types.put(13,		"tcpdump");		// It's the tcpdump results
		types.put(14,		"kerneldump");	// It's the kernel log dump
		
		// Userland URIs
		types.put(4096, 	"");			// Go to previous scheme
		types.put(4097, 	"pkg");			// Application packages
		types.put(4098, 	"manifest");	// The manifest
		types.put(4099, 	"crash");		// Crash reports
		types.put(4100, 	"content");		// It's the Android content results
		types.put(4101, 	"annotations");	// Dumps the test annotations if any
		types.put(4102, 	"string");		// Dumps the string provider contents if available
        
	}
	
	public static String getURI(int dtype){
		return types.get(dtype, SYS_UNKNOWN);
	}
	
	public static int getTypeID(String uri){
		// Compare by value and return the type key, not the position in the array
		for (int index = 0; index < types.size(); index++) {
			if (types.valueAt(index).equals(uri)) {
				return types.keyAt(index);
			}
		}
		return -1;
	}
}
