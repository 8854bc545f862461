/*
 * Stores an incident number and an email address, taken from args "incident/email", as two
 * configuration parameters through the diagnostic service. The email is written only if the
 * incident write succeeded, and the result stays null in every outcome.
 */
package com.garrobex.ddt.logs;

import android.util.Log;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.IDiagnosticService;
import com.garrobex.ddt.config.ConfigJSONConverter;

import java.util.HashMap;

public class CsoBugReportTask extends Capturer<String> { 
  private static final String LOG_TAG = CsoBugReportTask.class.getName();

  private static final boolean CLASS_LOGGING = true;
  private static final boolean LOG_VERBOSE = false & CLASS_LOGGING; // could output sensitive information
  private static final boolean LOG_DEBUG = true & CLASS_LOGGING;
  
  public CsoBugReportTask(String schema) {
      super(schema);
  }

  @Override
  public void run() {
      // An email or incident text containing "/" yields more than two parts and is rejected.
      final String[] arguments = args.split("/");
      if(arguments.length != 2){
          Log.e(LOG_TAG, "Incorrect parameters for CSO Bug Report capture.");
          return;
      }
      
      final String incidentStr = arguments[0];
      final String emailStr = arguments[1];
      
      if(incidentStr == null || incidentStr.isEmpty() 
              || emailStr == null || emailStr.isEmpty()){
          Log.e(LOG_TAG, "Incorrect parameters for CSO Bug Report capture.");
          return;
      }    
      
      // If the email write fails, the incident number already written stays stored.
      if(setParamValueToDb("cso_incident_number", incidentStr)){
        if(setParamValueToDb("cso_email_address", emailStr)){
          setResult(null);
        }
      }      
  }
  
  /**
   * Unlike ConfigurationUtils.setParam, the admin reply is not parsed, so true means only that the
   * call did not throw; a missing service returns false without logging.
   */
  private static boolean setParamValueToDb(String paramName, String paramValue){
      final IDiagnosticService svc = DiagnosticServiceManager.getDiagnosticService();
      if(svc != null){
          final HashMap<String, String> map = new HashMap<String, String>();
          map.put(paramName, paramValue);
          final String str = ConfigJSONConverter.getJSONStrForSetParams(map);
          try {
              svc.admin(String.format("configure_set %s", str));
              return true;                                 
          } catch (Exception e) {
              Log.e(LOG_TAG, String.format("Can not turn [%s] feature DDT.",paramValue), e);                                                                               
          }
      }
    return false;
  }
}
