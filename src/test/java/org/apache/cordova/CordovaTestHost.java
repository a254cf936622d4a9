/*
 * Builds a Cordova web view for tests around a Robolectric activity, with a single plug-in class
 * registered under the given service name. The anonymous engine keeps the CordovaBridge passed to
 * its init and never runs script: it only stores the last string given to evaluateJavascript. exec
 * drives that bridge the way a page's exec call would, then drains the main looper. Afterwards
 * lastJavascript holds the script the plug-in's result was turned into.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A web container for tests: the host's web view with one configured plug-in, on an engine that records the page's JavaScript. */
public class CordovaTestHost {

    /**
     * A one-element array lets the anonymous engine store the bridge from init, because a field
     * captured there must be final; exec needs init to have filled it.
     */
    private final CordovaBridge[] bridge = new CordovaBridge[1];
    private String lastJavascript;

    public CordovaTestHost(String service, Class<? extends CordovaPlugin> pluginClass) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final WebView view = new WebView(activity);
        CordovaWebViewEngine engine = new CordovaWebViewEngine() {
            private CordovaWebView parent;

            @Override
            public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client,
                             CordovaResourceApi resourceApi, PluginManager pluginManager, CordovaBridge cordovaBridge) {
                parent = parentWebView;
                bridge[0] = cordovaBridge;
            }

            @Override
            public CordovaWebView getCordovaWebView() {
                return parent;
            }

            @Override
            public View getView() {
                return view;
            }

            @Override
            public void loadUrl(String url, boolean clearNavigationStack) {
                view.loadUrl(url);
            }

            @Override
            public void evaluateJavascript(String js, ValueCallback<String> callback) {
                // The callback is never called and each call overwrites the one before, so only
                // the latest script can be checked.
                lastJavascript = js;
            }
        };
        CordovaInterface cordova = new CordovaInterface() {
            // A single thread runs work given to the pool one job at a time, in submission order.
            private final ExecutorService pool = Executors.newSingleThreadExecutor();

            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public ExecutorService getThreadPool() {
                return pool;
            }

            @Override
            public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
                activity.startActivityForResult(intent, requestCode);
            }

            @Override
            public void setActivityResultCallback(CordovaPlugin plugin) {
            }
        };
        // The map holds just this one service-to-class-name pair, so this plug-in is the only one
        // the web view is configured with.
        new CordovaWebView(engine).init(cordova, Collections.singletonMap(service, pluginClass.getName()), 20000, null);
    }

    /** The page calls exec(service, action, args); results reach the page on the main thread. */
    public void exec(String service, String action, String callbackId, String args) {
        bridge[0].jsExec(service, action, callbackId, args);
        // Idling runs the tasks queued on the main looper, so the result script is recorded before
        // the test reads lastJavascript.
        ShadowLooper.idleMainLooper();
    }

    public String lastJavascript() {
        return lastJavascript;
    }
}
