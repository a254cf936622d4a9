// Stand-in for Apache Cordova's CordovaWebViewEngine: what the host needs from a web view engine
// (the first commit's org.apache.cordova.engine.mx engine is one). The host creates the engine named
// by the "webview" preference through its (Context) constructor and calls init once.
package org.apache.cordova;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;

public interface CordovaWebViewEngine {

    /**
     * Takes a ready CordovaBridge; Cordova's init takes a NativeToJsMessageQueue instead, and the
     * engine builds its own bridge.
     */
    void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client,
              CordovaResourceApi resourceApi, PluginManager pluginManager, CordovaBridge bridge);

    CordovaWebView getCordovaWebView();

    /** The engine's view; the host puts it on screen and, being a WebView, navigates it. */
    View getView();

    void loadUrl(String url, boolean clearNavigationStack);

    void evaluateJavascript(String js, ValueCallback<String> callback);

    /** The view an engine shows implements this. */
    interface EngineView {
        CordovaWebView getCordovaWebView();
    }

    /** The host's side: the engine reports page events and navigations here. */
    interface Client {
        /** Non-null when the host handled (true) or swallowed (false) the key event. */
        Boolean onDispatchKeyEvent(KeyEvent event);

        void clearLoadTimeoutTimer();

        void onPageStarted(String newUrl);

        void onReceivedError(int errorCode, String description, String failingUrl);

        void onPageFinishedLoading(String url);

        /** True when the host took the navigation over and the engine must not load the URL. */
        boolean onNavigationAttempt(String url);
    }
}
