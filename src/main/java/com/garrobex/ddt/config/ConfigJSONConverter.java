package com.garrobex.ddt.config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Class for format generation/parsing configuration JSON string using in "configure" command of ddtd utility
 *
 * @category Utils
 */
public final class ConfigJSONConverter{
    private ConfigJSONConverter(){};// private constructor - need to prevent creation of class instances
    /**
     *  Convert JSON object with configuration parameters {@code JSONObject} to HashMap
     *
     * @param cfgJSONStr String with JSON object (string) with configuration keys. I.e. Daemon configuration JSON: { "ret_code":[ { "code":0, "message":"Ok" } ], "configuration":[ { "name":"enabled", "value":"1", "otherInfo":"some text" },
     *              ... { "name":"log_level", "value":"2" } ] }
     * @throws ConfigJSONConverterException
     * @return {@code HashMap<String, String>} - contain all configuration parameters {@code String} as:;
     *                                          Key in first String
     *                                          Value in the second String
     */
    public static final HashMap<String, String> getMapOfConfig(String cfgJSONStr)throws ConfigJSONConverterException{
        // Null or empty input raises an unchecked IllegalArgumentException, not
        // ConfigJSONConverterException, so callers catching only the converter exception will not
        // see it.
        if(cfgJSONStr==null || cfgJSONStr.isEmpty()){
            throw new IllegalArgumentException("Illegal argument value.");
        }

        final JSONObject incommingJSONObj;
        try {
            incommingJSONObj = new JSONObject(cfgJSONStr);
        } catch (JSONException e) {
            throw new ConfigJSONConverterException("Invalid parameter. Looks like not a JSON Object string.");
        }

        // The ret_code block is checked before the configuration is read. A missing ret_code or
        // any non-zero code aborts, even when a configuration array is present.
        final ConfigRetValue retValue = getRetValueArray(incommingJSONObj);
        if(retValue.retCodeValue != 0){
            throw new ConfigJSONConverterException(String.format("Something wrong.\nERROR_CODE: %d \nERROR_MSG: %s", retValue.retCodeValue, retValue.msgValue));
        }

        final HashMap<String, String> ret = new HashMap<String, String>();

        try {
            // A missing "configuration" array is also reported as a converter exception, so a
            // reply with only ret_code counts as invalid.
            final JSONArray array = incommingJSONObj.getJSONArray("configuration");
            // Walks from last to first, so with duplicate names the earliest entry wins. For
            // example, [{a:1},{a:2}] yields a=1.
            for(int index=array.length()-1; index!=-1; --index){
                // Elements that are not objects are skipped silently.
                final JSONObject o = array.optJSONObject(index);
                if(o != null){
                        // An absent name becomes "" and the entry is dropped. An absent value is
                        // stored as "".
                        final String key = o.optString("name");
                        final String value = o.optString("value", "");
                        if(key != null && value != null && !key.isEmpty()){
                            ret.put(key, value);
                        }
                }
            }
        } catch (JSONException e) {
            throw new ConfigJSONConverterException("Incorrect values in parameter: configuration");
        }

        return ret;
    }

    /**
     *  Generate JSONString - String for "configure_set" call (parameter for the call)
     *
     * @param map {@code HashMap<String, String>} - contain parameter names, JSONString for which need to be generated
     * @return {@code String} with required JSON object (string) with configuration parameters. I.e. contain: { "configuration":[{"name":"logsizedays", "value":"3"}, {"name":"log_level", "value":"3"}]}
     */
    public static final String  getJSONStrForSetParams(HashMap<String, String> map){
        final JSONArray paramsArray = new JSONArray();
        if(map != null){
            // Entry order follows HashMap iteration, not insertion. A null map gives
            // {"configuration":[]}.
            for(final String key : map.keySet()){
                final JSONObject obj = new JSONObject();

                try {
                    obj.put("name", key);
                    obj.put("value", map.get(key));
                    paramsArray.put(obj);
                } catch (JSONException e) {
                    // A failing entry is logged and left out; the remaining entries are still
                    // generated.
                    e.printStackTrace();
                }

            }
        }

        final JSONObject retValueObject = new JSONObject();

        try {
            retValueObject.put("configuration", paramsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return retValueObject.toString();
    }


    private static ConfigRetValue getRetValueArray(JSONObject obj)throws ConfigJSONConverterException{
        final JSONObject o;
        try {
            // Only the first element of ret_code is read; any further elements are ignored.
            o = obj.getJSONArray("ret_code").getJSONObject(0);
            final ConfigRetValue ret = new ConfigRetValue();
            // A missing "code" becomes -1, which getMapOfConfig treats as an error.
            ret.retCodeValue = o.optInt("code", -1);
            ret.msgValue = o.optString("message");
            return  ret;
        } catch (JSONException e) {
           throw new ConfigJSONConverterException("Incorrect structure of JSON string.\nDon't have required parameter: ret_code");
        }

    }

    /**
     * Holder for the status code and message taken from the first ret_code element.
     */
    private static class ConfigRetValue{
        int retCodeValue;
        String msgValue;
    }

    /**
     * Catch this type of exceptions to handle errors, related to format incorrectness of JSON string or others, related this Converter
     */
    public static class ConfigJSONConverterException extends Exception{
        ConfigJSONConverterException(String errorMsg){
            super(errorMsg);
        }
    }
}
