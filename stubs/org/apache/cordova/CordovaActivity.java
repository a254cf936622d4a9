// Stand-in for Apache Cordova's CordovaActivity, with the members this kit's web container adds
// (web manager, back history listeners). It reads res/xml/config.xml (<feature> plug-ins,
// <preference>s, <content src>), creates the engine named by the "webview" preference and the web
// view around it on the first load, and routes activity results back to the plug-in that asked.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.welbefen.kit.ui.web.WebManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaActivity extends Activity {

    public static String TAG = "CordovaActivity";

    private static final String DEFAULT_ENGINE = "org.apache.cordova.engine.mx.SystemWebViewEngine";

    protected CordovaWebView appView;
    /** The start page named by the configuration's <content src>. */
    protected String launchUrl;

    private final Map<String, String> pluginClasses = new LinkedHashMap<String, String>();
    private final Map<String, String> preferences = new HashMap<String, String>();
    private final Map<Integer, CordovaPlugin> resultPlugins = new HashMap<Integer, CordovaPlugin>();
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private WebManager webManager;
    private CordovaPlugin activityResultCallback;

    private final CordovaInterface cordovaInterface = new CordovaInterface() {
        @Override
        public Activity getActivity() {
            return CordovaActivity.this;
        }

        @Override
        public ExecutorService getThreadPool() {
            return threadPool;
        }

        @Override
        public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
            resultPlugins.put(requestCode, command);
            CordovaActivity.this.startActivityForResult(intent, requestCode);
        }

        @Override
        public void setActivityResultCallback(CordovaPlugin plugin) {
            activityResultCallback = plugin;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfig();
    }

    private void loadConfig() {
        int id = getResources().getIdentifier("config", "xml", getPackageName());
        if (id == 0) {
            Log.w(TAG, "No res/xml/config.xml: no plug-ins");
            return;
        }
        XmlResourceParser parser = getResources().getXml(id);
        try {
            String feature = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlResourceParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("feature".equals(tag)) {
                    feature = parser.getAttributeValue(null, "name");
                } else if ("param".equals(tag) && feature != null && "android-package".equals(parser.getAttributeValue(null, "name"))) {
                    pluginClasses.put(feature, parser.getAttributeValue(null, "value"));
                } else if ("preference".equals(tag)) {
                    preferences.put(parser.getAttributeValue(null, "name").toLowerCase(), parser.getAttributeValue(null, "value"));
                } else if ("content".equals(tag)) {
                    String src = parser.getAttributeValue(null, "src");
                    // With no <content> tag, launchUrl stays null here, unlike Cordova, whose
                    // config parser falls back to www/index.html in the assets.
                    launchUrl = src == null || src.contains(":") ? src : "file:///android_asset/www/" + src;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read config.xml", e);
        } finally {
            parser.close();
        }
    }

    private String preference(String name, String defaultValue) {
        String value = preferences.get(name.toLowerCase());
        return value == null ? defaultValue : value;
    }

    /** Creates the engine and the web view around it, with the configured plug-ins, and shows it. */
    protected void init() {
        if (appView != null) {
            appView.destroy();
        }
        CordovaWebViewEngine engine;
        String engineClass = preference("webview", DEFAULT_ENGINE);
        try {
            engine = (CordovaWebViewEngine) Class.forName(engineClass).getConstructor(android.content.Context.class).newInstance(this);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create web view engine " + engineClass, e);
        }
        appView = new CordovaWebView(engine);
        long timeout = Long.parseLong(preference("LoadUrlTimeoutValue", "20000"));
        appView.init(cordovaInterface, pluginClasses, timeout, new CordovaWebView.Listener() {
            @Override
            public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CordovaActivity.this.onReceivedError(errorCode, description, failingUrl);
                    }
                });
            }

            @Override
            public void onGoBack(String destUrl) {
                if (webManager == null) {
                    return;
                }
                if (webManager.getWebViewPageEventListenerList() != null) {
                    for (WebManager.WebViewPageEventListener l : webManager.getWebViewPageEventListenerList()) {
                        l.onGoBack(destUrl);
                    }
                }
                if (webManager.getPageEventListener() != null) {
                    webManager.getPageEventListener().onGoBack(destUrl);
                }
            }
        });
        View view = appView.getView();
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(view);
        view.requestFocusFromTouch();
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    public void sendJavascript(String js) {
        if (appView != null) {
            appView.sendJavascript(js);
        }
    }

    public WebManager getWebManager() {
        return webManager;
    }

    public void setWebManager(WebManager webManager) {
        this.webManager = webManager;
    }

    /** Applies the "Orientation" preference (portrait, landscape, or any other value for the default). */
    public void setScreenOrientation() {
        String orientation = preference("Orientation", "default");
        if ("portrait".equalsIgnoreCase(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equalsIgnoreCase(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /** A page failed to load: shows the "ErrorUrl" page when one is configured, else a page naming the error. */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        if (appView == null) {
            return;
        }
        String errorUrl = preference("ErrorUrl", null);
        if (errorUrl != null && !errorUrl.equals(failingUrl)) {
            appView.loadUrl(errorUrl);
        } else {
            // When no other error page applies, this stub loads a small HTML page naming the
            // error, unlike Cordova, which shows an error dialog and closes the activity.
            String html = "<html><body><p>" + TextUtils.htmlEncode(String.valueOf(description)) + " (" + errorCode + ")</p><p>"
                    + TextUtils.htmlEncode(String.valueOf(failingUrl)) + "</p></body></html>";
            appView.loadUrl("data:text/html;charset=utf-8," + Uri.encode(html));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results go to the plug-in stored under their own request code, so pending requests from
        // several plug-ins each reach the right one. Cordova keeps a single result callback
        // instead. A code with no entry here falls back to the plug-in set through
        // setActivityResultCallback.
        CordovaPlugin plugin = resultPlugins.remove(requestCode);
        if (plugin == null) {
            plugin = activityResultCallback;
        }
        if (plugin != null) {
            plugin.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.destroy();
        }
        threadPool.shutdown();
    }
}
