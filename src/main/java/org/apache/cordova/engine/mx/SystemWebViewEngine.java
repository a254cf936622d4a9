package org.apache.cordova.engine.mx;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;

/**
 * The kit's web view engine: an android.webkit.WebView (SystemWebView) whose page reaches the
 * plug-ins through the "_cordovaNative" JavaScript interface and whose page events go to the host.
 */
public class SystemWebViewEngine implements CordovaWebViewEngine {

    protected final SystemWebView webView;

    protected CordovaWebView parentWebView;

    protected CordovaInterface cordova;

    protected CordovaWebViewEngine.Client client;

    protected CordovaResourceApi resourceApi;

    protected PluginManager pluginManager;

    protected CordovaBridge bridge;

    /** Whether the page has been reloaded through the engine as a server (MX) address. */
    private boolean mxURL;

    /** Set by a load that clears the navigation stack, until that page has loaded. */
    private boolean clearHistoryOnLoad;

    public SystemWebViewEngine(Context context) {
        this(new SystemWebView(context));
    }

    public SystemWebViewEngine(SystemWebView webView) {
        this.webView = webView;
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, CordovaWebViewEngine.Client client,
                     CordovaResourceApi resourceApi, PluginManager pluginManager, CordovaBridge bridge) {
        this.parentWebView = parentWebView;
        this.cordova = cordova;
        this.client = client;
        this.resourceApi = resourceApi;
        this.pluginManager = pluginManager;
        // Set before webView.init, so the view and its clients reach pluginManager and bridge.
        this.bridge = bridge;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Third-party cookies are set for this view, so it must exist first.
        getCookieManager().setAcceptThirdPartyCookies(webView, true);

        webView.init(this, cordova);
        // Page script finds the bridge under this name; renaming it cuts the page off from the
        // plug-ins.
        webView.addJavascriptInterface(new ExposedJsApi(bridge), "_cordovaNative");
    }

    public CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    public boolean isMXURL() {
        return mxURL;
    }

    public void setMXURL(boolean mxURL) {
        this.mxURL = mxURL;
    }

    @Override
    public CordovaWebView getCordovaWebView() {
        return parentWebView;
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(String url, boolean clearNavigationStack) {
        // Set before loading so the page loaded next clears history; a later load without clearing
        // resets it.
        clearHistoryOnLoad = clearNavigationStack;
        webView.loadUrl(url);
    }

    /** Called once the page has loaded: a load that asked for it leaves no way back. */
    void onPageLoaded() {
        if (clearHistoryOnLoad) {
            clearHistoryOnLoad = false;
            // Cleared only after the load, so the new page stays and every entry before it goes.
            webView.clearHistory();
        }
    }

    @Override
    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        webView.evaluateJavascript(js, callback);
    }

    /** The page's exec(service, action, callbackId, argsJson) calls. */
    private static class ExposedJsApi {

        private final CordovaBridge bridge;

        ExposedJsApi(CordovaBridge bridge) {
            this.bridge = bridge;
        }

        /**
         * Without this annotation the method is not visible to page script.
         */
        @JavascriptInterface
        public String exec(String service, String action, String callbackId, String arguments) {
            // The bridge's answer goes back to the page as the call's return value.
            return bridge.jsExec(service, action, callbackId, arguments);
        }
    }
}
