package com.welbefen.client;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The browser side of a web container screen, which Robolectric's WebView lacks: it fetches the page the
 * container loaded (asking the container's WebViewClient first, as a WebView does, and sending the cookies the
 * container set), reports the page load to the container's clients, and makes the page's cordova.exec calls
 * through the JavaScript interface the engine registered. Results come back where the host hands them to the
 * page: the last evaluated JavaScript (cordova.callbackFromNative).
 */
final class WebPage {

    final Activity activity;
    final WebView view;
    /**
     * Per-page counter that keeps callback ids unique across exec calls.
     */
    private int callbacks;

    WebPage(Activity activity) {
        this.activity = activity;
        // Depth-first search; the first WebView found under the decor view is the page's.
        this.view = find(activity.getWindow().getDecorView());
        if (view == null) {
            throw new AssertionError("no web view on " + activity);
        }
    }

    private static WebView find(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    ShadowWebView shadow() {
        return shadowOf(view);
    }

    /** Loads the URL the container last asked for and tells its clients the page loaded; the page's HTML. */
    String load() throws Exception {
        final String url = shadow().getLastLoadedUrl();
        // Page start is reported before the fetch, as a WebView does; the idle runs what the
        // client posts.
        shadow().getWebViewClient().onPageStarted(view, url, null);
        ShadowLooper.idleMainLooper();
        final String[] html = new String[1];
        final Exception[] failure = new Exception[1];
        // The fetch runs on its own thread while this thread keeps idling the main looper, so
        // main-thread work the fetch depends on still runs.
        Thread t = new Thread(() -> {
            try {
                html[0] = fetch(url, "text/html");
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        t.start();
        while (t.isAlive()) {
            ShadowLooper.idleMainLooper();
            t.join(20);
        }
        if (failure[0] != null) {
            // A fetch failure is rethrown on the test thread; runInjectedScript instead returns
            // null.
            throw failure[0];
        }
        // Non-greedy, and "." does not cross line breaks, so a title split over lines is not
        // reported.
        java.util.regex.Matcher title = java.util.regex.Pattern.compile("<title>(.*?)</title>").matcher(html[0]);
        // Title and full progress are reported only when the container set a chrome client, before
        // onPageFinished.
        if (shadow().getWebChromeClient() != null) {
            if (title.find()) {
                shadow().getWebChromeClient().onReceivedTitle(view, title.group(1));
            }
            shadow().getWebChromeClient().onProgressChanged(view, 100);
        }
        shadow().getWebViewClient().onPageFinished(view, url);
        ShadowLooper.idleMainLooper();
        return html[0];
    }

    /** Runs the script the container injected last (loadUrl("javascript:...") adding a script element): fetches its src. */
    String runInjectedScript() throws Exception {
        String js = shadow().getLastLoadedUrl();
        // Finds only a src set with single quotes as setAttribute('src', '...'); other forms fail
        // the check below.
        java.util.regex.Matcher src = java.util.regex.Pattern.compile("'src', '([^']*)'").matcher(js);
        if (!js.startsWith("javascript:") || !src.find()) {
            throw new AssertionError("no injected script: " + js);
        }
        final String url = src.group(1);
        final String[] body = new String[1];
        Thread t = new Thread(() -> {
            try {
                body[0] = fetch(url, "*/*");
            } catch (Exception e) {
                body[0] = null;
            }
        });
        t.start();
        while (t.isAlive()) {
            ShadowLooper.idleMainLooper();
            t.join(20);
        }
        return body[0];
    }

    private String fetch(final String url, final String accept) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.singletonMap("Accept", accept);
            }
        };
        // The container's client is asked first; a non-null response is used as is, with no
        // network request and no cookies.
        WebResourceResponse answer = shadow().getWebViewClient().shouldInterceptRequest(view, request);
        InputStream in;
        if (answer != null) {
            in = answer.getData();
        } else {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Sends the cookies the container stored for this URL, as the browser would.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            in = c.getInputStream();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A response may carry no data; the result is then the empty string.
        if (in != null) {
            in.transferTo(out);
            in.close();
        }
        // Always decoded as UTF-8, whatever encoding the response declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A resource the page names (a script, a page of an installed app), fetched through the container. */
    String resource(String url) throws Exception {
        return fetch(url, "*/*");
    }

    /** The page's cordova.exec(service, action, args): the callback id it waits on. */
    String exec(String service, String action, String args) throws Exception {
        // The JavaScript interface name under which the engine registers its bridge.
        Object bridge = shadow().getJavascriptInterface("_cordovaNative");
        Method exec = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
        // The bridge's class may not be public; without this the reflective call can be refused.
        exec.setAccessible(true);
        // For example, the second call to service "Device" waits on "Device2".
        String callbackId = service + (++callbacks);
        exec.invoke(bridge, service, action, callbackId, args);
        ShadowLooper.idleMainLooper();
        return callbackId;
    }

    /** Waits for the host's answer to the call, as handed to the page: cordova.callbackFromNative(...). */
    String result(final String callbackId) {
        final String prefix = "cordova.callbackFromNative(\"" + callbackId + "\"";
        // The host may answer after a delay of its own: the main thread's clock moves on while waiting.
        AppHost.await(() -> {
            // Each poll moves the main clock 50 ms so the host's delayed answers fall due.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            String js = shadow().getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, so a later evaluation can hide an earlier
            // answer.
            return js != null && js.startsWith(prefix);
        });
        return shadow().getLastEvaluatedJavascript();
    }

    /** exec, then the host's answer. */
    String call(String service, String action, String args) throws Exception {
        return result(exec(service, action, args));
    }
}
