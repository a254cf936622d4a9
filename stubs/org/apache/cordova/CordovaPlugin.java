// Stand-in for Apache Cordova's CordovaPlugin: the base of the kit's web plug-ins. The host sets
// cordova and webView before calling initialize, then hands each exec call to execute and tells
// every plug-in of page events through onMessage.
package org.apache.cordova;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    public CordovaWebView webView;
    public CordovaInterface cordova;

    final void privateInitialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
        // Cordova's CordovaPlugin also calls pluginInitialize() after initialize; this stub has no
        // such step.
        initialize(cordova, webView);
    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }

    /** Returns false when the action is unknown to this plug-in. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** Page events ("onPageStarted", "onPageFinished", "onReceivedTitle", ...); non-null stops the round. */
    public Object onMessage(String id, Object data) {
        return null;
    }

    /** True when the plug-in took over a navigation the web view was about to make. */
    public boolean onOverrideUrlLoading(String url) {
        return false;
    }

    /** Whether the web view may load a resource; null leaves the decision to others. */
    public Boolean shouldAllowRequest(String url) {
        return null;
    }

    /** Whether a URL the web view won't load may be opened by another app; null leaves it to others. */
    public Boolean shouldOpenExternalUrl(String url) {
        return null;
    }

    /** A replacement for a resource URI, or null to leave it. */
    public Uri remapUri(Uri uri) {
        return null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    /** True when the plug-in will answer the HTTP auth challenge through the handler. */
    public boolean onReceivedHttpAuthRequest(CordovaWebView view, CordovaHttpAuthHandler handler, String host, String realm) {
        return false;
    }
}
