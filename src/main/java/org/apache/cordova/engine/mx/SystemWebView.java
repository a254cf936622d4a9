/*
 * Provides a WebView that the Cordova system engine wires up. init attaches the engine's page and
 * chrome clients and opens downloads in an external activity. Key events go to the engine's client
 * first, and two methods use reflection on WebView internals to register http and https as local
 * URL schemes.
 */
package org.apache.cordova.engine.mx;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbefen.kit.utils.logutils.MXLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;

/**
 * Custom WebView subclass that sends some messages to its CordovaWebViewEngine.
 *
 */
public class SystemWebView extends WebView implements CordovaWebViewEngine.EngineView {

    /**
     * Set through the overridden setters, so a null value means no client has been installed yet.
     */
    SystemWebChromeClient chromeClient;
    private SystemWebViewClient viewClient;
    private CordovaInterface cordova;
    private SystemWebViewEngine parentEngine;

    public SystemWebView(Context context) {
        this(context, null);
    }

    public SystemWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before key events arrive, since dispatchKeyEvent reads parentEngine without a
     * null check.
     */
    void init(SystemWebViewEngine parentEngine, CordovaInterface cordova) {
        this.cordova = cordova;
        this.parentEngine = parentEngine;
        // Clients installed before init are kept. The overridden setters record them, so only
        // missing ones get defaults here.
        if (viewClient == null) {
            setWebViewClient(new SystemWebViewClient(parentEngine));
        }
        if (chromeClient == null) {
            setWebChromeClient(new SystemWebChromeClient(parentEngine));
        }

        setDownloadListener(new DownloadListener() {

            // Downloads are not fetched in the view. The URL is handed to whatever activity
            // handles ACTION_VIEW, and if none does, the failure is only logged.
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("direct", true);
                try {
                    cordova.getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MXLog.e("mx_app_warning", e);
                }
            }
        });
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Any client that is not a SystemWebViewClient causes a ClassCastException before the
        // client reaches WebView.
        this.viewClient = (SystemWebViewClient) client;
        super.setWebViewClient(client);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        this.chromeClient = (SystemWebChromeClient) client;
        super.setWebChromeClient(client);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null answer from the engine's client means it leaves the event alone, so WebView's own
        // handling decides.
        Boolean ret = parentEngine.client.onDispatchKeyEvent(event);
        if (ret != null) {
            return ret.booleanValue();
        }
        return super.dispatchKeyEvent(event);
    }

    public CordovaWebView getCordovaWebView() {
        // Returns null until init has supplied the engine.
        return parentEngine != null ? parentEngine.getCordovaWebView() : null;
    }

    public void enablecrossdomain() {
        try {
            // Reads the private mWebViewCore field of WebView, then calls its
            // nativeRegisterURLSchemeAsLocal once for http and once for https.
            Field f = WebView.class.getDeclaredField("mWebViewCore");
            f.setAccessible(true);
            Object webviewcore = f.get(this);
            Method g = webviewcore.getClass().getDeclaredMethod("nativeRegisterURLSchemeAsLocal", String.class);
            g.setAccessible(true);
            g.invoke(webviewcore, "http");
            g.invoke(webviewcore, "https");
        } catch (Exception e) {
            MXLog.d("wokao", "enablecrossdomain error");
            MXLog.e("mx_app_warning", e);
        }
    }

    public void enablecrossdomain41() {
        try {
            // Reaches the core through the private mProvider field instead. The native method here
            // also takes the provider's mNativeClass value as its int argument.
            Field f = WebView.class.getDeclaredField("mProvider");
            f.setAccessible(true);
            Object provider = f.get(this);

            Field f1 = provider.getClass().getDeclaredField("mWebViewCore");
            f1.setAccessible(true);
            Object core = f1.get(provider);

            Field f2 = provider.getClass().getDeclaredField("mNativeClass");
            f2.setAccessible(true);
            Object nativeCore = f2.get(provider);

            Method g = core.getClass().getDeclaredMethod("nativeRegisterURLSchemeAsLocal", int.class, String.class);
            g.setAccessible(true);
            g.invoke(core, nativeCore, "http");
            g.invoke(core, nativeCore, "https");

        } catch (Exception e) {
            MXLog.d("wokao", "enablecrossdomain error");
            MXLog.e("mx_app_warning", e);
        }
    }
}
