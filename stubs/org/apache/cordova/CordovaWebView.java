// Stand-in for Apache Cordova's web view: the host side of one page container. It runs the engine,
// the plug-ins and the bridge, times page loads out, and delivers each PluginResult to the page's
// callback as a call of cordova.callbackFromNative.
package org.apache.cordova;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A class here; in Cordova, CordovaWebView is an interface, and CordovaWebViewImpl does this work.
 */
public class CordovaWebView {

    private static final String TAG = "CordovaWebView";
    /** Error code reported when a page does not finish loading in time. */
    private static final int ERROR_TIMEOUT = -6;

    /** What the activity hosting the web view hears of it. */
    interface Listener {
        void onReceivedError(int errorCode, String description, String failingUrl);

        void onGoBack(String destUrl);
    }

    private final CordovaWebViewEngine engine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CordovaInterface cordova;
    private PluginManager pluginManager;
    private CordovaResourceApi resourceApi;
    private CordovaBridge bridge;
    private Listener listener;
    private long loadTimeoutMs;
    private int loadGeneration;
    private boolean backKeyEnabled = true;

    CordovaWebView(CordovaWebViewEngine engine) {
        this.engine = engine;
    }

    void init(CordovaInterface cordova, Map<String, String> pluginClasses, long loadTimeoutMs, Listener listener) {
        this.cordova = cordova;
        this.loadTimeoutMs = loadTimeoutMs;
        this.listener = listener;
        pluginManager = new PluginManager(this, cordova, pluginClasses);
        resourceApi = new CordovaResourceApi(engine.getView().getContext(), pluginManager);
        bridge = new CordovaBridge(pluginManager);
        engine.init(this, cordova, new EngineClient(), resourceApi, pluginManager, bridge);
        pluginManager.startup();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CordovaResourceApi getResourceApi() {
        return resourceApi;
    }

    public View getView() {
        return engine.getView();
    }

    public Context getContext() {
        return engine.getView().getContext();
    }

    private WebView webView() {
        View view = engine.getView();
        return view instanceof WebView ? (WebView) view : null;
    }

    public void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            startLoadTimeout(url);
        }
        engine.loadUrl(url, false);
    }

    public String getUrl() {
        WebView view = webView();
        return view == null ? null : view.getUrl();
    }

    public void reload() {
        WebView view = webView();
        if (view != null) {
            startLoadTimeout(view.getUrl());
            view.reload();
        }
    }

    public boolean canGoBack() {
        WebView view = webView();
        return view != null && view.canGoBack();
    }

    public boolean canGoForward() {
        WebView view = webView();
        return view != null && view.canGoForward();
    }

    /** Goes one page back when there is one and tells the host which URL it returns to. */
    public boolean backHistory() {
        WebView view = webView();
        if (view == null || !view.canGoBack()) {
            return false;
        }
        WebBackForwardList history = view.copyBackForwardList();
        String destUrl = history.getCurrentIndex() > 0 ? history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl() : null;
        view.goBack();
        if (listener != null) {
            listener.onGoBack(destUrl);
        }
        return true;
    }

    /** With false, the back key no longer reaches the page or the activity. */
    public void setBackKeyEnable(boolean enable) {
        backKeyEnabled = enable;
    }

    public void setZoom() {
        WebView view = webView();
        if (view != null) {
            view.getSettings().setSupportZoom(true);
            view.getSettings().setBuiltInZoomControls(true);
            view.getSettings().setDisplayZoomControls(false);
        }
    }

    public void setTextZoom(int textZoom) {
        WebView view = webView();
        if (view != null) {
            view.getSettings().setTextZoom(textZoom);
        }
    }

    public int getTextZoom() {
        WebView view = webView();
        return view == null ? 100 : view.getSettings().getTextZoom();
    }

    /**
     * Cordova queues such scripts on its native-to-JS message queue; this stub evaluates each one
     * directly through the engine on the main thread.
     */
    public void sendJavascript(final String js) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                engine.evaluateJavascript(js, null);
            }
        });
    }

    public void sendPluginResult(PluginResult result, String callbackId) {
        // A NO_RESULT that keeps the callback open carries nothing for the page.
        if (result.getStatus() == PluginResult.Status.NO_RESULT && result.getKeepCallback()) {
            return;
        }
        if (bridge.deliverable(callbackId, result.getKeepCallback())) {
            sendJavascript(result.toCallbackJs(callbackId));
        }
    }

    /**
     * Cordova's handleDestroy also tells the plug-ins (onDestroy) and destroys the engine; here
     * only the WebView is destroyed.
     */
    void destroy() {
        loadGeneration++;
        WebView view = webView();
        if (view != null) {
            view.destroy();
        }
    }

    private void startLoadTimeout(final String url) {
        final int generation = ++loadGeneration;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation == loadGeneration) {
                    WebView view = webView();
                    if (view != null) {
                        view.stopLoading();
                    }
                    new EngineClient().onReceivedError(ERROR_TIMEOUT, "The connection to the server was unsuccessful.", url);
                }
            }
        }, loadTimeoutMs);
    }

    private class EngineClient implements CordovaWebViewEngine.Client {

        @Override
        public Boolean onDispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !backKeyEnabled) {
                return Boolean.TRUE;
            }
            return null;
        }

        @Override
        public void clearLoadTimeoutTimer() {
            loadGeneration++;
        }

        @Override
        public void onPageStarted(String newUrl) {
            // Cordova's client also clears the bound key codes and resets the plug-ins (onReset)
            // before posting this message; this stub does neither.
            pluginManager.postMessage("onPageStarted", newUrl);
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
            clearLoadTimeoutTimer();
            JSONObject data = new JSONObject();
            try {
                data.put("errorCode", errorCode);
                data.put("description", description);
                data.put("url", failingUrl);
            } catch (JSONException e) {
                Log.e(TAG, "onReceivedError", e);
            }
            if (pluginManager.postMessage("onReceivedError", data) == null && listener != null) {
                listener.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageFinishedLoading(String url) {
            clearLoadTimeoutTimer();
            // Cordova's client also posts "exit" when about:blank finishes loading; this one does
            // not.
            pluginManager.postMessage("onPageFinished", url);
        }

        @Override
        public boolean onNavigationAttempt(String url) {
            if (pluginManager.onOverrideUrlLoading(url)) {
                return true;
            }
            // Cordova's client asks the plug-ins' shouldAllowNavigation instead of checking
            // schemes, and opens a URL in another app only when a plug-in's shouldOpenExternalUrl
            // says true, blocking it otherwise.
            String scheme = Uri.parse(url).getScheme();
            if (scheme == null || scheme.matches("(?i)https?|file|about|data|javascript")) {
                return false;
            }
            // Other schemes (tel:, mailto:, ...) go to another app unless a plug-in says no.
            if (Boolean.FALSE.equals(pluginManager.shouldOpenExternalUrl(url))) {
                return true;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                cordova.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No app for " + url);
            }
            return true;
        }
    }
}
