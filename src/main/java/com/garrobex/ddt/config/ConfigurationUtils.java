/*
 * Reads and writes single configuration parameters through the diagnostic service's admin command,
 * using ConfigJSONConverter to build and parse the JSON. setParam wraps one name/value pair in a
 * "configure_set" request and counts as successful only when the reply parses with ret code 0.
 * getParam fetches the whole configuration with "configure" and picks out one key. Neither method
 * lets an exception escape: a missing service or any failed step is logged and yields false or the
 * caller's default.
 */
package com.garrobex.ddt.config;

import android.util.Log;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.IDiagnosticService;

import java.util.HashMap;

public final class ConfigurationUtils {

  private ConfigurationUtils() {}
  
  private static final String TAG = ConfigurationUtils.class.getSimpleName();
  
  private static final boolean CLASS_LOGGING = true;
  private static final boolean LOG_VERBOSE = false & CLASS_LOGGING; // could output sensitive information
  private static final boolean LOG_DEBUG = true & CLASS_LOGGING;
  
  /**
   * getMapOfConfig throws on a null or empty reply, non-JSON text, a missing ret_code or a nonzero
   * code, so any of these leaves success false.
   */
  public static boolean setParam(String paramName, String paramValue) {
    boolean success = false;
    
    IDiagnosticService svc = DiagnosticServiceManager.getDiagnosticService();
    if (svc != null) {
      HashMap<String, String> map = new HashMap<String, String>();
      map.put(paramName, paramValue);
      final String str = ConfigJSONConverter.getJSONStrForSetParams(map);
      try {
        // The request is the command word, a space, then the JSON object, for example
        // configure_set {"configuration":[{"name":"log_level","value":"3"}]}.
        final String result = svc.admin(String.format("configure_set %s", str));
        ConfigJSONConverter.getMapOfConfig(result); // check if there 
                                                    // is no error in result
        success = true;
      } catch (Exception e) {
        Log.e(TAG, "Can not set param " + paramName, e);                                                                               
        e.printStackTrace();
      }
    } else {
      Log.e(TAG, "Cannot get diagnostics service");
    }
    
    return success;
  }
  
  /**
   * Returns defaultValue when the service is missing, the reply fails to parse, or the key is
   * absent; an entry whose JSON has no "value" is stored as "" by getMapOfConfig, so it returns ""
   * rather than the default.
   */
  public static String getParam(String paramName, String defaultValue) {
    String value = defaultValue;
    
    IDiagnosticService svc = DiagnosticServiceManager.getDiagnosticService();
    if (svc != null) {
      try {
        final String configInJSON = svc.admin("configure");        
        HashMap<String, String> prefsMap = ConfigJSONConverter.getMapOfConfig(configInJSON);
        if(prefsMap.containsKey(paramName)){
          if(prefsMap.get(paramName)!=null){
            value=prefsMap.get(paramName);
            Log.d(TAG, "getParam(); param: " + paramName + " value: " + value);
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Cannot retrieve param " + paramName, e);
      }
    } else {
      Log.e(TAG, "Cannot get diagnostics service");
    }
    
    return value;
  }
  

}
