// Stand-in for Apache Cordova's PluginManager: creates the plug-ins the host's configuration names,
// hands each exec call to the named plug-in's execute and asks the plug-ins about page events,
// navigations and resource loads.
package org.apache.cordova;

import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {

    private static final String TAG = "PluginManager";

    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    /** Service name to plug-in class name, in configuration order. */
    private final Map<String, String> classNames;
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();

    PluginManager(CordovaWebView webView, CordovaInterface cordova, Map<String, String> classNames) {
        this.webView = webView;
        this.cordova = cordova;
        this.classNames = classNames;
    }

    /** Creates every configured plug-in, so each one hears page events from the first page on. */
    void startup() {
        // Cordova creates at startup only the plug-ins marked onload, the rest on first use; this
        // stub creates all.
        for (String service : classNames.keySet()) {
            getPlugin(service);
        }
    }

    /** The plug-in serving the given service, created on first use; null when none is configured. */
    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        String className = classNames.get(service);
        if (plugin == null && className != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                Log.e(TAG, "Cannot create plug-in " + service + " (" + className + ")", e);
                return null;
            }
            plugins.put(service, plugin);
            plugin.privateInitialize(cordova, webView);
        }
        return plugin;
    }

    /** Runs service.action(args) for the page; the result goes back to the page's callbackId. */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "No plug-in for service " + service));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs == null ? "[]" : rawArgs), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            Log.e(TAG, "exec " + service + "." + action, e);
            // Cordova sends JSON_EXCEPTION here; this stub sends ERROR.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        } catch (RuntimeException e) {
            // As Cordova does: a plug-in's uncaught exception is the call's error, not the page's crash.
            Log.e(TAG, "Uncaught exception from plug-in " + service + "." + action, e);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
    }

    private synchronized CordovaPlugin[] created() {
        return plugins.values().toArray(new CordovaPlugin[0]);
    }

    /** Tells every plug-in of an event; the first non-null answer ends the round and is returned. */
    public Object postMessage(String id, Object data) {
        for (CordovaPlugin plugin : created()) {
            Object answer = plugin.onMessage(id, data);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    public boolean onOverrideUrlLoading(String url) {
        for (CordovaPlugin plugin : created()) {
            if (plugin.onOverrideUrlLoading(url)) {
                return true;
            }
        }
        return false;
    }

    /** A plug-in's answer when one gives it; otherwise the request is allowed. */
    public boolean shouldAllowRequest(String url) {
        for (CordovaPlugin plugin : created()) {
            Boolean answer = plugin.shouldAllowRequest(url);
            if (answer != null) {
                return answer;
            }
        }
        // With no plug-in answer, Cordova allows only a few schemes such as data: and file:; this
        // stub allows any URL.
        return true;
    }

    public Boolean shouldOpenExternalUrl(String url) {
        for (CordovaPlugin plugin : created()) {
            Boolean answer = plugin.shouldOpenExternalUrl(url);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    public Uri remapUri(Uri uri) {
        for (CordovaPlugin plugin : created()) {
            Uri remapped = plugin.remapUri(uri);
            if (remapped != null) {
                return remapped;
            }
        }
        return null;
    }

    public boolean onReceivedHttpAuthRequest(CordovaWebView view, CordovaHttpAuthHandler handler, String host, String realm) {
        for (CordovaPlugin plugin : created()) {
            if (plugin.onReceivedHttpAuthRequest(view, handler, host, realm)) {
                return true;
            }
        }
        return false;
    }
}
