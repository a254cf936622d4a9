/*
 * Builds the JSON result object that Cordova plugins send back to their callers.
 */
package org.apache.cordova.engine.mx;

import com.welbefen.kit.utils.logutils.MXLog;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class MXCordovaPlugin extends CordovaPlugin {

    public JSONObject generateCallBackResult (boolean success,String message){
        JSONObject callbackJO=new JSONObject();
        try {
            callbackJO.put("success", success);
            // The error message is added only on failure, so a successful result holds just the
            // success flag.
            if (!success){
                callbackJO.put("errorMessage", message);
            }
        } catch (JSONException e) {
            MXLog.e("mx_app_warning", e);
        }
        return callbackJO;
    }


}
