// Stand-in for Apache Cordova's CallbackContext: one exec call's way back to the page. Once a result
// without keepCallback has gone, the callback is finished and later results are dropped.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallbackContext {

    private static final String TAG = "CallbackContext";

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public boolean isFinished() {
        return finished;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                Log.w(TAG, "Callback " + callbackId + " is finished; result dropped");
                return;
            }
            finished = !pluginResult.getKeepCallback();
        }
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    /** Success that leaves the callback open for more results when keepCallback is true. */
    public void mxSuccess(String message, boolean keepCallback) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        sendPluginResult(result);
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    /** Error in the kit's result form: {"success":false,"errorMessage":message}. */
    public void mxError(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("errorMessage", message);
        } catch (JSONException e) {
            Log.e(TAG, "mxError", e);
        }
        error(result);
    }
}
