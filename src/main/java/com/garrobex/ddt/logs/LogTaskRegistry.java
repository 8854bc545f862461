package com.garrobex.ddt.logs;

import java.util.HashMap;

public class LogTaskRegistry {
	
	private static final String LOG_TAG = LogRunner.class.getName();
	private static final boolean CLASS_LOGGING = true;
	private static final boolean LOG_VERBOSE = false;
	private static final boolean LOG_DEBUG = true;

	/**
	 * The schema to Capturer<Object> mapping 
	 */
	private static HashMap<String, Capturer<Object>> commands = new HashMap<String, Capturer<Object>>();
	
	/**
	 * Register a new log task
	 * @param schema the schema
	 * @return true if registered. false otherwise.
	 */
	public static boolean register(String schema, Capturer<Object> lTask){
		boolean res = false;
		if( !commands.containsKey(schema) ){
			commands.put(schema, lTask);
			res = true;
		}
		return res;
	}
	
	/**
	 * Get a function capable of generating a piece of a log.
	 * @param schema the schema to lookup
	 * @return a capturing function
	 */
	public static Capturer<Object> get(String schema){
		Capturer<Object> o = null;
		if( commands.containsKey(schema) ){
			o = commands.get(schema);
		}
		return o;
	}
	
	/**
	 * Walks all of the currently loaded log task types
	 */
	public static void list(){
		for (String key : commands.keySet()) {
			Capturer<Object> c = commands.get(key);
		}
	}
}
