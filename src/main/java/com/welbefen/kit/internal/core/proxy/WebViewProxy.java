package com.welbefen.kit.internal.core.proxy;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;

import java.util.List;

/**
 * The local tunnel proxy for web pages. The proxy is set as the process's HTTP(S) proxy (which
 * the platform network stack and older WebViews follow), and a WebView switched to it is marked so
 * getWebViewProxySignl can tell. Addresses whose host is not in MXKit's proxy white list (when one
 * is set) are exclusions and are loaded without the proxy.
 */
public class WebViewProxy {

    private static final WebViewProxy INSTANCE = new WebViewProxy();
    private static final int TAG_PROXY = R.id.mx_webview_proxy_tag;

    public static WebViewProxy getInstance() {
        return INSTANCE;
    }

    public boolean isExclusionUrl(String url) {
        return url != null && isExclusionUrl(Uri.parse(url));
    }

    public boolean isExclusionUrl(Uri uri) {
        List<String> whiteList = MXKit.getInstance().getProxyWhiteList();
        String host = uri == null ? null : uri.getHost();
        // Without a white list, or for an address without a host, nothing is excluded and
        // everything goes through the proxy.
        if (whiteList == null || whiteList.isEmpty() || host == null) {
            return false;
        }
        for (String entry : whiteList) {
            // A "*." entry and a bare domain both match the domain itself and all of its
            // subdomains.
            String allowed = entry.startsWith("*.") ? entry.substring(2) : entry;
            // The leading dot keeps a host that only ends with the same letters from matching the
            // domain.
            if (host.equalsIgnoreCase(allowed) || host.toLowerCase().endsWith("." + allowed.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    public static void setProxyKitKat(Context context, String host, int port) {
        String value = String.valueOf(port);
        // These system properties are process-wide, so every HTTP stack that reads them is
        // affected, not only WebViews.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", value);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", value);
    }

    public static void revertProxyKKPlus(Context context) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    public static void setWebViewProxyP(Context context, WebView webView, String host, int port) {
        setProxyKitKat(context, host, port);
        // The tag only marks this WebView; the proxy itself is the process-wide one set above.
        webView.setTag(TAG_PROXY, Boolean.TRUE);
    }

    public static void revertWevViewProxyP(Context context, WebView webView) {
        // This clears the proxy for the whole process, including for other WebViews still marked.
        revertProxyKKPlus(context);
        webView.setTag(TAG_PROXY, Boolean.FALSE);
    }

    /** True while the WebView is switched to the proxy. */
    public static boolean getWebViewProxySignl(WebView webView) {
        return Boolean.TRUE.equals(webView.getTag(TAG_PROXY));
    }
}
