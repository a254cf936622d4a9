/*
 * Connects Android WebView callbacks to a Cordova-style engine. Navigation, page start and finish,
 * load errors and HTTP auth challenges are passed to parentEngine's client, bridge and plugin
 * manager. Resource loads go through shouldInterceptRequest. It remaps URIs with
 * CordovaResourceApi and serves the mxlocalresources scheme as JavaScript. On API 21 and later it
 * can also refetch GET requests with HttpURLConnection, so that MXKit's custom headers and cookies
 * are added. Before resource handling in either interceptor, handleProxy may switch the WebView
 * between a local proxy and direct access while the kit's VPN setting is on. Callbacks share the
 * isCurrentlyLoading and isFirstRequest flags and a token table keyed by host plus realm.
 */
package org.apache.cordova.engine.mx;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbefen.kit.ContextProvider;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.core.http.KeyStoreUtils;
import com.welbefen.kit.internal.core.proxy.WebViewProxy;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.CordovaHttpAuthHandler;
import org.apache.cordova.CordovaResourceApi;

public class SystemWebViewClient extends WebViewClient
{

    private static final String TAG = "SystemWebViewClient";

    /**
     * Engine that supplies the client, bridge, pluginManager, resourceApi, cookie manager, cordova
     * activity and webView used by every callback here; assigned once in the constructor.
     */
    protected final SystemWebViewEngine parentEngine;

    /**
     * Package-private flag that is true from onPageStarted until the next counted onPageFinished;
     * while it is false, onReceivedError returns early and onPageFinished ignores any URL not
     * starting with about:.
     */
    boolean   isCurrentlyLoading;

    /**
     * When true, the next counted onPageFinished clears the WebView history once and resets this
     * flag to false.
     */
    private boolean doClearHistory = false;

    /**
     * Starts true; while it is true, the API 21 interceptor leaves the next http(s) GET that
     * carries custom headers to the WebView and then clears the flag; the remapped-resource branch
     * also clears it.
     */
    private boolean isFirstRequest = true;

    /** The authorization tokens. */

    private Hashtable<String, AuthenticationToken> authenticationTokens    = new Hashtable<String, AuthenticationToken>();

    /**
     * Constructor.
     * 
     * @param parentEngine
     */
    public SystemWebViewClient(SystemWebViewEngine parentEngine)
    {
        this.parentEngine = parentEngine;
    }

    /**
     * Give the host application a chance to take over the control when a new url is about to be loaded in the current
     * WebView.
     * 
     * @param view
     *            The WebView that is initiating the callback.
     * @param url
     *            The url to be loaded.
     * @return true to override, false for default behavior
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        MXLog.i("injectHeader", "[shouldOverrideUrlLoading]:" + url);
        // Each custom header for this URL is written into the cookie manager as a name=value
        // cookie before the navigation decision, so the cookies are in place even when the WebView
        // loads the page itself.
        injectCookie(url, MXKit.getInstance().getCustomHeaders(url));
        // The client's answer becomes the override flag: true stops the WebView from loading the
        // URL itself.
        boolean result = parentEngine.client.onNavigationAttempt(url);
        if (!result)
        {
            // 尚未加载过mxurl且为服务器地址时，重新加载该url
            if (!parentEngine.isMXURL() && url.startsWith(MXKit.getInstance().getKitConfiguration().getServerHost()))
            {
                // The engine reloads a server-host URL itself, and setMXURL(true) makes later
                // server URLs fall through to the client's result while that flag stays set;
                // returning true cancels the WebView's own load of the same URL.
                parentEngine.loadUrl(url, true);
                parentEngine.setMXURL(true);
                return true;
            }
        }
        return result;
    }

    /**
     * On received http auth request.
     *
     * @param view
     *            the view
     * @param handler
     *            the handler
     * @param host
     *            the host
     * @param realm
     *            the realm
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, final String host, final String realm)
    {
        // Use a stored token first, then let plugins try to resolve the auth challenge
        AuthenticationToken authenticationToken = this.getAuthenticationToken(host, realm);
        // getAuthenticationToken tries host+realm first, then host alone, then realm alone, then
        // the empty key, so a broad default token answers any challenge without a more specific
        // match.
        if (authenticationToken != null)
        {
            handler.proceed(authenticationToken.getUserName(), authenticationToken.getPassword());
        }
        else
        {
            // pluginManager may be null, in which case the plugins are skipped; a plugin that
            // returns true has taken the challenge, and the client's load-timeout timer is stopped
            // while it resolves the credentials.
            if (parentEngine.pluginManager != null && (parentEngine.pluginManager.onReceivedHttpAuthRequest(null, new CordovaHttpAuthHandler(handler), host, realm)))
            {
                parentEngine.client.clearLoadTimeoutTimer();
            }
            else
            {
                // The default WebViewClient behaviour cancels the auth request.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

    }

    /**
     * Notify the host application that a page has started loading.
     * 
     * @param view
     *            The webview initiating the callback.
     * @param url
     *            The url of the page.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        // The flag is set before the bridge reset and the client notification, so errors reported
        // during this load are not filtered out by onReceivedError.
        isCurrentlyLoading = true;
        // broadcast page-started event
        parentEngine.bridge.reset();
        // Reached for every page start, including intermediate redirect targets.
        parentEngine.client.onPageStarted(url);
    }

    /**
     * Notify the host application that a page has finished loading.
     * 
     * @param view
     * @param url
     */
    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // Ignore excessive calls during redirects.
        if (!isCurrentlyLoading && !url.startsWith("about:"))
        {
            // Example: once a load has been counted as finished the flag is false, so a further
            // onPageFinished for a redirect URL returns here without notifying the client; about:
            // URLs always pass.
            return;
        }
        isCurrentlyLoading = false;
        // History is cleared only after a finished load, so the entry for the page just loaded is
        // gone as well.
        if (doClearHistory)
        {
            view.clearHistory();
            doClearHistory = false;
        }
        // Runs at most once per onPageStarted for non-about URLs, because the flag is reset just
        // above.
        parentEngine.client.onPageFinishedLoading(url);
    }

    /**
     * Report an error to the host application. These errors are unrecoverable (i.e. the main resource is unavailable).
     * Errors may be ignored on sub-resources because generally a sub-resources cannot be loaded from a cache. The
     * errorCode parameter corresponds to one of the ERROR_* constants.
     * 
     * @param view
     *            The WebView that is initiating the callback.
     * @param errorCode
     *            The error code.
     * @param description
     *            A String describing the error.
     * @param failingUrl
     *            The url that failed to load.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        // Ignore error due to stopLoading()
        if (!isCurrentlyLoading) { return; }
        // Errors that arrive after stopLoading() or after the page finished never reach this point
        // because of the flag check.
        MXLog.d(TAG, "CordovaWebViewClient.onReceivedError: Error code=%s Description=%s URL=%s", errorCode, description, failingUrl);
        // -10: unsupported scheme
        if (errorCode == -10)
        {
            // For an unsupported scheme the timeout timer is stopped; if there is history the
            // WebView goes back and the client is never told of the error, otherwise the default
            // handling runs and the error is still reported below.
            parentEngine.client.clearLoadTimeoutTimer();
            if (view.canGoBack())
            {
                view.goBack();
                return;
            }
            else
            {
                super.onReceivedError(view, errorCode, description, failingUrl);

            }
        }

        // Every error that passes the checks above, including -10 with no back history, is
        // forwarded to the client.
        parentEngine.client.onReceivedError(errorCode, description, failingUrl);
    }

    /**
     * The failing certificate is accepted only when it is byte-for-byte the certificate stored
     * under alias "ca" in the kit trust store; the handler is resolved only when the certificate
     * bytes are present.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error)
    {
        // Proceed silently only if the server certificate matches the "ca" certificate of the trust store
        byte[] certRawBytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
        if (certRawBytes != null)
        {
            try
            {
                // The raw bytes saved from SslCertificate are parsed back into an X.509
                // certificate so that its DER encoding can be hashed.
                Certificate certificateFromSslError = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certRawBytes));
                // Both certificates are reduced to SHA-256 digests of their DER encodings, so the
                // equality test compares the encodings rather than the certificate objects.
                byte[] sslDerCert = MessageDigest.getInstance("SHA-256").digest(((X509Certificate) certificateFromSslError).getEncoded());
                // If the trust store has no "ca" entry, the null certificate fails on getEncoded
                // and the catch below passes the error to the default handling.
                Certificate certificateFromKeyStore = KeyStoreUtils.getTrustStore(parentEngine.cordova.getActivity()).getCertificate("ca");
                byte[] keystoreDerCert = MessageDigest.getInstance("SHA-256").digest(((X509Certificate) certificateFromKeyStore).getEncoded());
                if (Arrays.equals(sslDerCert, keystoreDerCert))
                {
                    handler.proceed();
                }
                else
                {
                    // The default WebViewClient behaviour cancels the connection on an SSL error.
                    super.onReceivedSslError(view, handler, error);
                }
            }
            catch (Exception e1)
            {
                MXLog.e("mx_app_warning", e1);
                // Any parse, digest or keystore failure is logged and treated as an untrusted
                // certificate.
                super.onReceivedSslError(view, handler, error);
            }
        }
    }

    /**
     * Shows a yes/no dialog for an SSL error; YES calls handler.proceed() and NO calls
     * handler.cancel(), and each button then dismisses the dialog.
     */
    @SuppressWarnings("deprecation")
    private void showSSLErrorDialog(final SslErrorHandler handler, final SslError error)
    {
        MXDialog.Builder builder = new MXDialog.Builder(parentEngine.cordova.getActivity());
        builder.setTitle("Warning:Invalid CERT Authority");
        String message = "";
        // Long URLs are cut to keep the dialog short: a 150-character URL becomes its first 100
        // characters followed by "...", while one of 100 characters or fewer is shown whole.
        if (error.getUrl().length() > 100)
        {
            char[] urlchar = error.getUrl().toCharArray();
            for (int i = 0; i < 100; i++)
            {
                message = message + urlchar[i];
            }
            message = message + "...";
        }
        else
        {
            message = error.getUrl();
        }
        builder.setMessage("SSL error:" + message + "\r\n\r\nContinue to proceed?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handler.proceed();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handler.cancel();
                dialog.dismiss();
            }
        });
        try
        {
            Dialog mDialog = builder.create();
            if (!mDialog.isShowing())
            {
                mDialog.show();
            }
        }
        catch (Exception e)
        {
            // Failures while creating or showing the dialog are only logged, and no button
            // callback runs in that case.
            MXLog.e("mx_app_warning", e);
        }
    }

    /**
     * Method sets authorization tokens per host.
     * 
     * @param token
     *            the AuthenticationToken
     * @param host
     *            the host of the target resource
     * @param realm
     *            the realm of the target resource
     */
    public void setAuthenticationToken(AuthenticationToken token, String host, String realm)
    {
        // the hashtable needs a key so use an empty string if no realm was set
        if (host == null)
        {
            // Null host or realm becomes an empty string so the concatenated key is always
            // non-null, which Hashtable requires.
            host = "";
        }
        if (realm == null)
        {
            realm = "";
        }
        // The key is host followed directly by realm, e.g. host "hostA" and realm "realmB" give
        // "hostArealmB"; a token set with a null realm is stored under "hostA" and is found by the
        // host-only lookup.
        this.authenticationTokens.put(host.concat(realm), token);
    }

    /**
     * Remove all authorization tokens for the targeted host and realm.
     * 
     * @param host
     *            the host of the target resource
     * @param realm
     *            the realm of the target resource
     */
    public AuthenticationToken removeAuthenticationToken(String host, String realm)
    {
        // Unlike the setter, no null replacement happens here, so host and realm must both be
        // non-null or concat throws NullPointerException.
        return this.authenticationTokens.remove(host.concat(realm));
    }

    /**
     * Get AuthenticationToken.
     * 
     * @param host
     *            the host of the target resource
     * @param realm
     *            the realm of the target resource
     * @return the authentication token or null if did not exist
     */
    public AuthenticationToken getAuthenticationToken(String host, String realm)
    {
        AuthenticationToken token = null;
        // Same key scheme as setAuthenticationToken; host and realm must be non-null, since concat
        // and Hashtable.get reject null.
        token = this.authenticationTokens.get(host.concat(realm));

        if (token == null)
        {
            // try with just the host
            token = this.authenticationTokens.get(host);

            // Try the realm
            if (token == null)
            {
                token = this.authenticationTokens.get(realm);
            }

            // if no host found, just query for default
            if (token == null)
            {
                token = this.authenticationTokens.get("");
            }
        }

        return token;
    }

    /**
     * Clear all authentication tokens.
     */
    public void clearAuthenticationTokens()
    {
        // After this, every auth challenge falls through to the plugins or the default handling.
        this.authenticationTokens.clear();
    }

    /**
     * Serves remapped and local resources and loads GET requests with the custom headers injected.
     */
    @Override
    @RequiresApi(api = 21)
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request)
    {
        // A null response tells the WebView to load the request itself; it stays null for any path
        // below that does not set it.
        WebResourceResponse response = null;
        try
        {
            String url = request.getUrl().toString();
            MXLog.i("injectHeader", "[shouldInterceptRequest]:" + url);
            
            // When the custom headers include a "cookie" or "Cookie" key, its value is replaced
            // with the WebView's current cookie string for this URL, so the header carries the
            // existing cookie jar; other keys keep the kit's values.
            HashMap<String, String> customeHeaders = MXKit.getInstance().getCustomHeaders(url);
            if(customeHeaders !=null) {
                String oldCookie = parentEngine.getCookieManager().getCookie(url);
                if(oldCookie !=null) {
                    if(customeHeaders.containsKey("cookie")) {
                        customeHeaders.put("cookie", oldCookie);
                    }
                    if(customeHeaders.containsKey("Cookie")) {
                        customeHeaders.put("Cookie", oldCookie);
                    }
                }
            }

            CordovaResourceApi resourceApi = parentEngine.resourceApi;
            Uri origUri = Uri.parse(url);
            // The proxy choice is made from the remapped URI before any stream is opened, so the
            // fetch below uses the new proxy state.
            Uri remappedUri = resourceApi.remapUri(origUri);
            handleProxy(remappedUri);
            if (origUri.getScheme().equalsIgnoreCase("mxlocalresources"))
            {
                InputStream inputstream = null;
                // A non-http(s) target is opened through the ContentResolver; an http(s) target is
                // fetched with GET and a 3 second connect timeout, and on failure the stream stays
                // null.
                if (!remappedUri.getScheme().equalsIgnoreCase("http") && !remappedUri.getScheme().equalsIgnoreCase("https"))
                    inputstream = webView.getContext().getContentResolver().openInputStream(remappedUri);
                else
                {
                    URL url_connection;
                    try
                    {
                        url_connection = new URL(remappedUri.toString());
                        HttpURLConnection urlConnection = (HttpURLConnection) url_connection.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(3 * 1000);
                        inputstream = urlConnection.getInputStream();
                    }
                    catch (Exception e)
                    {
                        MXLog.e("mx_app_warning", e);
                    }
                }
                // mxlocalresources responses are always labelled application/javascript, whatever
                // the remapped target holds.
                response = new WebResourceResponse("application/javascript", "UTF8", inputstream);

            }
            // If our fixed-up request is the same as the original request,
            // then we don't handle this request.
            else if (origUri.equals(remappedUri) && !needsSpecialsInAssetUrlFix(origUri) && !needsKitKatContentUrlFix(origUri))
            {

                // Only URIs left unchanged by remapping, that need no asset or content fix and
                // have non-empty custom headers, are considered for refetching; others return
                // null.
                if (customeHeaders != null && customeHeaders.size() > 0)
                {
                    // Only GET requests are refetched, because the WebView request body is not
                    // available here.
                    if (request != null && request.getUrl() != null && request.getMethod().equalsIgnoreCase("get"))
                    {
                        MXLog.i("injectHeader", "[shouldInterceptRequest]->get:" + url);
                        String protocol = request.getUrl().getScheme().trim();
                        // A whitelist-blocked URL gets a response with a null stream, which shows
                        // as a 404.
                        if (!parentEngine.pluginManager.shouldAllowRequest(url))
                        {
                            MXLog.w(TAG, "URL blocked by whitelist: " + url);
                            // Results in a 404.
                            response = new WebResourceResponse("text/plain", "UTF-8", null);

                        }
                        else if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
                        {
                            try
                            {
                                // Cookies are injected again here because this path can be reached
                                // without shouldOverrideUrlLoading, for example by sub-resource
                                // loads.
                                injectCookie(url, customeHeaders);
                                Map<String, String> reqestHeaders = request.getRequestHeaders();
                                boolean isHtml = false;
                                if (reqestHeaders.containsKey("Accept"))
                                {
                                    String acceptStr = reqestHeaders.get("Accept");
                                    if (!TextUtils.isEmpty(acceptStr) && acceptStr.contains("text/html"))
                                        isHtml = true;
                                }
                                // HTML documents and the first qualifying request are returned as
                                // null so the WebView loads them with its own cookies and
                                // navigation handling.
                                if (isFirstRequest || isHtml)
                                {
                                    // The first request and html loads are left to the WebView.
                                    isFirstRequest = false;
                                    response = null;
                                }
                                else
                                {
                                    URL myUrl = new URL(request.getUrl().toString());
                                    HttpURLConnection urlConnection = (HttpURLConnection) myUrl.openConnection();
                                    // gzip is requested explicitly, so the body is decompressed
                                    // below when Content-Encoding says gzip.
                                    urlConnection.setRequestProperty("Accept-Encoding", "gzip");

                                    // Original request headers go in first, and injectHeaders
                                    // never overwrites a header that is already set, so a custom
                                    // header with the same name as a WebView header is dropped.
                                    injectHeaders(urlConnection, reqestHeaders);
                                    injectHeaders(urlConnection, customeHeaders);

                                    // Make the url to request
                                    urlConnection.setDoInput(true);
                                    // getHeaderField connects and sends the request, so every
                                    // header must be set before this line.
                                    String Content_Type = urlConnection.getHeaderField("Content-Type");
                                    MXLog.i("injectHeader", "[shouldInterceptRequest]->mimeType:" + Content_Type);
                                    String mimeType = null;
                                    if (Content_Type != null)
                                    {
                                        // Example: "text/html; charset=utf-8" gives the MIME type
                                        // "text/html"; a missing Content-Type leaves mimeType
                                        // null.
                                        String[] temps = Content_Type.split(";");
                                        mimeType = temps[0];
                                    }
                                    else
                                    {
                                        mimeType = Content_Type;
                                    }

                                    MXLog.i("injectHeader", "[shouldInterceptRequest]->mimeType222:" + mimeType);

                                    // With no Content-Encoding, the default charset's display name
                                    // (for example "UTF-8") is used, which fails the gzip test and
                                    // selects the plain stream.
                                    String encoding = urlConnection.getContentEncoding();
                                    if (null == encoding)
                                    {
                                        encoding = Charset.defaultCharset().displayName();
                                    }

                                    BufferedInputStream bufferedInputStream;

                                    if (encoding != null && encoding.equalsIgnoreCase("gzip"))
                                    {
                                        bufferedInputStream = new BufferedInputStream(new GZIPInputStream(urlConnection.getInputStream()));
                                    }
                                    else
                                    {
                                        bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                                    }
                                    // The status-code WebResourceResponse constructor rejects an
                                    // empty reason phrase, so "OK" is used when the server sends
                                    // none.
                                    String message = TextUtils.isEmpty(urlConnection.getResponseMessage()) ? "OK" : urlConnection.getResponseMessage();
                                    // The response carries the server's status code and merged
                                    // headers, with the charset fixed at UTF-8.
                                    response = new WebResourceResponse(mimeType, "UTF-8", urlConnection.getResponseCode(), message, convertResponseHeaders(urlConnection.getHeaderFields()), bufferedInputStream);

                                }
                            }
                            catch (MalformedURLException e)
                            {
                                // On a malformed URL or I/O failure the response stays null and
                                // the WebView loads the request itself.
                                MXLog.e("mx_app_warning", e);
                            }
                            catch (IOException e)
                            {
                                MXLog.e("mx_app_warning", e);
                            }
                        }
                    }

                }

            }
            else
            {
                MXLog.i("injectHeader", "[shouldInterceptRequest]remappedUri!!!!!!!!");
                // Modify URL if necessary for reading files via ACL.
                CordovaResourceApi.OpenForReadResult result = resourceApi.openForRead(remappedUri, true);
                // A remapped resource counts as the first request, so the next qualifying GET is
                // refetched with headers.
                isFirstRequest = false;
                // openForRead handles asset, content and file URIs and reports the MIME type for
                // the response.
                response = new WebResourceResponse(result.mimeType, "UTF-8", result.inputStream);
            }

        }
        catch (IOException e)
        {
            // FileNotFoundException is expected for missing files and is not logged; every
            // IOException still yields a 404-style response.
            if (!(e instanceof FileNotFoundException))
            {
                // Log all the other ones
                MXLog.e(TAG, "Error occurred while loading a file (returning a 404).", e);
            }
            // Results in a 404.
            response = new WebResourceResponse("text/plain", "UTF-8", null);

        }
        return response;
    }

    /** Inj header. */

    private void injectHeaders(HttpURLConnection urlConnection, Map<String, String> reqestHeaders)
    {
        // Does nothing for a null connection or a null or empty header map.
        if (urlConnection == null || reqestHeaders == null || reqestHeaders.size() == 0)
            return;
        for (String key : reqestHeaders.keySet())
        {
            // Existing request properties win, so earlier calls take priority over later ones.
            if (!urlConnection.getRequestProperties().containsKey(key))
                urlConnection.setRequestProperty(key, reqestHeaders.get(key));
        }

    }

    /**
     * Inj cookie.
     *
     * @param customeHeaders
     *            the customseHeaders
     */
    private void injectCookie(String url, HashMap<String, String> customeHeaders)
    {
        // Skipped when there is no cookie manager or no custom headers.
        if (parentEngine.getCookieManager() != null && customeHeaders != null && customeHeaders.size() != 0)
        {

            // Example: a header "token" with value "abc" becomes the cookie string "token=abc" for
            // this URL.
            for (String key : customeHeaders.keySet())
                parentEngine.getCookieManager().setCookie(url, key + "=" + customeHeaders.get(key));
        }
    }

    /** Convert response headers to Map<String, String>. */

    private Map<String, String> convertResponseHeaders(Map<String, List<String>> raw)
    {
        Map<String, String> retHeaders = new HashMap<>();
        retHeaders.put("Sample-Header", "hello");
        // Each header's values are joined with commas, e.g. ["a", "b"] becomes "a,b"; the
        // substring removes the trailing comma.
        for (Map.Entry<String, List<String>> entry : raw.entrySet())
        {
            StringBuffer buffer = new StringBuffer();
            List<String> entryValue = entry.getValue();
            for (String str : entryValue)
            {
                buffer.append(str).append(",");
            }
            retHeaders.put(entry.getKey(), buffer.toString().substring(0, buffer.length() - 1));
        }
        return retHeaders;
    }

    /**
     * Pre-API 21 path: the whitelist check runs first for every URL, then the same remapping and
     * mxlocalresources handling as the request-based overload, without header injection.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        MXLog.i("injectHeader", "[shouldInterceptRequest]:" + url);
        try
        {
            if (!parentEngine.pluginManager.shouldAllowRequest(url))
            {
                MXLog.w(TAG, "URL blocked by whitelist: " + url);
                // Results in a 404.
                return new WebResourceResponse("text/plain", "UTF-8", null);
            }
            CordovaResourceApi resourceApi = parentEngine.resourceApi;
            Uri origUri = Uri.parse(url);

            Uri remappedUri = resourceApi.remapUri(origUri);
            handleProxy(remappedUri);
            if (origUri.getScheme().equalsIgnoreCase("mxlocalresources"))
            {
                InputStream inputstream = null;
                if (!remappedUri.getScheme().equalsIgnoreCase("http") && !remappedUri.getScheme().equalsIgnoreCase("https"))
                    inputstream = view.getContext().getContentResolver().openInputStream(remappedUri);
                else
                {
                    URL url_connection;
                    try
                    {
                        // An interceptor registered with MXKit may build the URL object; otherwise
                        // a plain URL is used.
                        MXKit.Interceptor interceptor = MXKit.getInstance().getInterceptor();
                        if (interceptor != null)
                            url_connection = interceptor.createUrl(remappedUri.toString());
                        else
                            url_connection = new URL(remappedUri.toString());
                        HttpURLConnection urlConnection = (HttpURLConnection) url_connection.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(3 * 1000);
                        inputstream = urlConnection.getInputStream();
                    }
                    catch (Exception e)
                    {
                        MXLog.e("mx_app_warning", e);
                    }
                }
                return new WebResourceResponse("application/javascript", "UTF8", inputstream);

            }
            // If our fixed-up request is the same as the original request,
            // then we don't handle this request.
            else if (origUri.equals(remappedUri) && !needsSpecialsInAssetUrlFix(origUri) && !needsKitKatContentUrlFix(origUri))
            {
                // Unchanged URIs are left entirely to the WebView.
                return null;
            }
            else
            {
                MXLog.i("injectHeader", "[shouldInterceptRequest]remappedUri!!!!!!!!");
                // Modify URL if necessary for reading files via ACL.
                CordovaResourceApi.OpenForReadResult result = resourceApi.openForRead(remappedUri, true);
                // Remapped URIs and those needing the asset or content fix are read through
                // CordovaResourceApi.
                return new WebResourceResponse(result.mimeType, "UTF-8", result.inputStream);
            }

        }
        catch (IOException e)
        {
            if (!(e instanceof FileNotFoundException))
            {
                // Log all the other ones
                MXLog.e(TAG, "Error occurred while loading a file (returning a 404).", e);
            }
            // Results in a 404.
            return new WebResourceResponse("text/plain", "UTF-8", null);
        }

    }

    /**
     * On KitKat and later, content: URIs are always served through openForRead instead of the
     * WebView.
     */
    private static boolean needsKitKatContentUrlFix(Uri uri)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && "content".equals(uri.getScheme());
    }

    private static boolean needsSpecialsInAssetUrlFix(Uri uri)
    {
        // Only asset URIs can need this fix.
        if (CordovaResourceApi.getUriType(uri) != CordovaResourceApi.URI_TYPE_ASSET)
        {
            return false;
        }
        // Example: an asset URI with "?v=2" or "#top" always needs the fix, whatever the API
        // level.
        if (uri.getQuery() != null || uri.getFragment() != null)
        {
            return true;
        }
        // Without percent escapes, a plain asset path is left to the WebView.
        if (!uri.toString().contains("%"))
        {
            return false;
        }

        // Escaped asset paths only need the fix on API 14 and 15.
        switch (Build.VERSION.SDK_INT)
        {
        // Escaped asset paths are handled here only on API 14 and 15.
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
            return true;
        }
        return false;
    }

    /**
     * String form of the proxy switch; it behaves like the Uri version but checks exclusions
     * against the string.
     */
    private synchronized void handleProxy(String urlString)
    {
        // When VPN is disabled the WebView proxy is left exactly as it is.
        if (!MXKit.getInstance().getKitConfiguration().isVpnEnable(ContextProvider.getContext()))
            return;
        // The "http" prefix test matches both http and https.
        if (!urlString.startsWith("http"))
            return;
        boolean isEx = WebViewProxy.getInstance().isExclusionUrl(urlString);
        if (isEx)
        {
            // 忽略的url放在非代理中访问
            changeWebViewProxy(false);
        }
        else
        {
            changeWebViewProxy(true);
        }
    }

    /**
     * Uses the same steps as the String version; synchronized on this like the other proxy
     * methods, because WebView calls shouldInterceptRequest on background threads.
     */
    private synchronized void handleProxy(Uri uri)
    {
        if (!MXKit.getInstance().getKitConfiguration().isVpnEnable(ContextProvider.getContext()))
            return;
        if (!uri.toString().startsWith("http"))
            return;
        // Excluded URLs go direct and all others go through the proxy.
        boolean isEx = WebViewProxy.getInstance().isExclusionUrl(uri);
        if (isEx)
        {
            // 忽略的url放在非代理中访问
            changeWebViewProxy(false);
        }
        else
        {
            changeWebViewProxy(true);
        }
    }

    /**
     * Switches the WebView proxy only when the requested state differs from the current one, so
     * repeated requests of the same kind cost nothing.
     */
    private synchronized void changeWebViewProxy(boolean needProxySevice)
    {
        // The current proxy state is read from the WebView itself, not from a field here.
        boolean isWebViewProxyOpen = WebViewProxy.getWebViewProxySignl(parentEngine.webView);
        if (needProxySevice && isWebViewProxyOpen)
        {
            // 已经是需要代理服务的状态
            return;
        }
        else if (!needProxySevice && !isWebViewProxyOpen)
        {
            // 已经是不需要代理服务的状态
            return;
        }
        if (needProxySevice)
        {
            // 转换为代理状态
            WebViewProxy.setWebViewProxyP(parentEngine.cordova.getActivity(), parentEngine.webView, "127.0.0.1", MXKit.getInstance().getProxyPort());
        }
        else
        {
            // 转换为非代理状态
            WebViewProxy.revertWevViewProxyP(parentEngine.cordova.getActivity(), parentEngine.webView);
        }
        try
        {
            // After any switch the thread sleeps 500 ms while still holding the lock, so other
            // intercepted requests that need the proxy methods wait as well.
            Thread.sleep(500);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
