// Stand-in for Apache Cordova's CordovaHttpAuthHandler: hands a plug-in's answer to an HTTP auth
// challenge on to the web view's HttpAuthHandler.
package org.apache.cordova;

import android.webkit.HttpAuthHandler;

public class CordovaHttpAuthHandler {

    private final HttpAuthHandler handler;

    public CordovaHttpAuthHandler(HttpAuthHandler handler) {
        this.handler = handler;
    }

    public void proceed(String username, String password) {
        handler.proceed(username, password);
    }

    public void cancel() {
        handler.cancel();
    }
}
