/*
 * Each test logs in and opens MXWebActivity on a server page through the launch-URL extra. WebPage
 * then loads the page, runs injected scripts and makes cordova.exec calls. Checks read the
 * container's views, the JavaScript the host evaluates in reply, and the server's WebArea visits,
 * which visit() searches. The certificate test calls the WebViewClient's onReceivedSslError
 * directly with certificates from the test resources and records whether the handler proceeded or
 * cancelled.
 */
package com.welbefen.client;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.plugin.web.MXWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import server.StandInServer;
import server.WebArea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The web container: a server page or H5 app opened in MXWebActivity, and its page calling the plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    private StandInServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        main = AppHost.login("zhangsan", "zs123456");
    }

    private String host() {
        return AppHost.string(R.string.client_conf_http_host);
    }

    /**
     * Opens the container on host() plus the given path and wraps the started screen in a WebPage;
     * nothing is fetched until load().
     */
    private WebPage open(String path) throws Exception {
        Intent intent = new Intent(main, MXWebActivity.class);
        intent.putExtra("MXKIT_WEB_LAUNCH_URL", host() + path);
        return new WebPage(AppHost.start(intent));
    }

    /** The server's record of the latest request of a path. */
    private JSONObject visit(String path) {
        // Scans every record and keeps the last match, so a path requested twice yields its latest
        // request; if the path has no record at all, the test fails.
        JSONObject found = null;
        for (JSONObject v : server.area(WebArea.class).visits()) {
            if (path.equals(v.getString("path"))) {
                found = v;
            }
        }
        assertNotNull("no request of " + path, found);
        return found;
    }

    @org.junit.After
    public void tearDown() throws Exception {
        AppCenterHost.quiet();
    }

    @Test
    public void pageShowsAndHidesTheHeaderMenu() throws Exception {
        WebPage page = open("/web/pages/notice.html");
        page.load();
        android.view.View more = page.activity.findViewById(R.id.title_right_more);
        // The menu starts hidden until the page asks for it.
        assertEquals(android.view.View.GONE, more.getVisibility());
        // A success reply carries true as its success flag and 1 as its status, which is Cordova's
        // OK result, between commas in callbackFromNative.
        assertTrue(page.call("WebUi", "showOptionMenu", "[]").contains(",true,1,"));
        // The menu's visibility changes in a later UI step, so the test polls instead of checking
        // right after the reply.
        AppHost.await(() -> more.isShown());
        page.call("WebUi", "hideOptionMenu", "[]");
        AppHost.await(() -> !more.isShown());
    }

    @Test
    public void serverPageOpensWithWatermarkCustomHeadersInjectedScriptAndCookieSso() throws Exception {
        // mxInjected names the script by this hash, and the container requests it as
        // /injected/<hash>.js from the server.
        String md5 = "5d41402abc4b2a76b9719d911017c592";
        WebPage page = open("/web/pages/notice.html?watermark=true&mxControl=1&mxInjected=" + md5);
        String html = page.load();
        assertTrue(html, html.contains("Office notice"));
        // load() reports the page's <title> to the chrome client, so the title text comes first
        // among the screen's texts.
        assertTrue(AppHost.texts(page.activity), AppHost.texts(page.activity).startsWith("Notice\n"));
        // The page went out with the login's custom header as a cookie (the web request settings of the login).
        JSONObject visit = visit("/web/pages/notice.html");
        // WebPage sends whatever CookieManager holds for the URL, so this cookie proves the
        // container set it before the page was fetched.
        assertTrue(visit.getString("cookie"), visit.getString("cookie").contains("portal_token=pt-zhangsan-7f3a"));
        // The script named by mxInjected is injected, and the container fetches it with the custom header.
        assertTrue(page.runInjectedScript().contains("mx-watermark"));
        JSONObject script = visit("/injected/" + md5 + ".js");
        // The script is fetched through the container's shouldInterceptRequest, and the server
        // logs the custom header under portal_token.
        assertEquals("pt-zhangsan-7f3a", script.getString("portal_token"));
        // watermark=true lays the login's watermark tile over the window.
        final ViewGroup decor = (ViewGroup) page.activity.getWindow().getDecorView();
        // The watermark is the decor view's last child; the test waits until it has a background,
        // then checks that the tile was requested with the login name.
        AppHost.await(() -> decor.getChildAt(decor.getChildCount() - 1).getBackground() != null);
        assertTrue(server.area(WebArea.class).visits().stream().anyMatch(v -> "/photos/watermark".equals(v.getString("path"))
                && "zhangsan".equals(v.getJSONObject("params").getString("loginname"))));
        // mxControl=1 turns cookie SSO on: the page's initCheckSSOToken makes the host call loginByCookie().
        page.exec("MXOAuth", "initCheckSSOToken", "[]");
        // Here the host answers by evaluating loginByCookie() instead of a callbackFromNative, so
        // the test calls exec and waits on the evaluated script, not on result().
        AppHost.await(() -> "loginByCookie()".equals(page.shadow().getLastEvaluatedJavascript()));
    }

    @Test
    public void withoutMxControlTheCookieSsoCallIsRefused() throws Exception {
        WebPage page = open("/web/pages/notice.html");
        page.load();
        // Without mxControl the reply is success false with status 7 and empty arguments. MXOAuth1
        // is the callback id because WebPage numbers ids per page, starting at 1.
        assertEquals("cordova.callbackFromNative(\"MXOAuth1\",false,7,[],false);", page.call("MXOAuth", "initCheckSSOToken", "[]"));
    }

    /**
     * Loads an X.509 certificate from /tls/ in the test resources and wraps it in an SSL_UNTRUSTED
     * SslError for a local https URL. Slot 0 of the result records proceed() and slot 1 records
     * cancel().
     */
    private static boolean[] sslAnswer(WebPage page, String certificate) throws Exception {
        java.security.cert.X509Certificate cert;
        try (java.io.InputStream in = WebTest.class.getResourceAsStream("/tls/" + certificate)) {
            cert = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        final boolean[] answer = new boolean[2];
        android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = true;
            }

            @Override
            public void cancel() {
                answer[1] = true;
            }
        };
        android.net.http.SslError error = new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED,
                new android.net.http.SslCertificate(cert), "https://127.0.0.1:8443/web/pages/notice.html");
        page.shadow().getWebViewClient().onReceivedSslError(page.view, handler, error);
        return answer;
    }

    @Test
    public void onlyThePinnedCertificateIsAccepted() throws Exception {
        WebPage page = open("/web/pages/notice.html");
        boolean[] pinned = sslAnswer(page, "localhost.crt");
        // The container must proceed for the pinned localhost certificate and cancel for any
        // other.
        assertTrue(pinned[0] && !pinned[1]);
        boolean[] other = sslAnswer(page, "other.crt");
        assertTrue(!other[0] && other[1]);
    }
}
