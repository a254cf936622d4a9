/*
 * Sends an API request to the configured server host as a GET with gzip accepted, and returns the
 * response body as one string. requestServer builds the URL from the host and the request's path
 * and appends encoded query parameters. It then adds request, network, domain, token, custom and
 * tunnel headers, executes through a fresh AndroidHttpClient and reads the body via toString. Only
 * the GET method issues a request; for any other method the client is created and closed, and null
 * is returned. The HTTP status is kept in the inherited errorCode field.
 */
package com.welbefen.kit.internal.core.http;

import android.net.Uri;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.preference.cipher.MXPreferenceEngine;
import com.welbefen.kit.internal.common.preference.cipher.MXSharePreferenceEngine;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;
import com.welbefen.kit.internal.core.RequestParams;
import com.welbefen.kit.internal.core.downloader.AndroidHttpClient;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MXGzipHttpClient extends MXHttpClient {

    @Override
    protected String requestServer(RequestParams requestParams) throws Exception {
        MXMethod mxMethod = requestParams.getRequestType();
        TreeMap<String, String> headers = requestParams.getHeaders();
        List<NameValuePair> params = requestParams.getParams();
        MXInterface wbinterface = requestParams.getWbinterface();

        String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
        String path = requestParams.getFormatFace();
        String url = serverHost + path;
        // A new client is created for each call and closed in the finally block at the end,
        // whichever path the method takes.
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(MXKit.getInstance().getUseragent(), mContext);
        try {

        Uri hostUri = Uri.parse(url);
        String hostname = hostUri.getHost();
        int port = hostUri.getPort();

        boolean usingHttps = url.startsWith("https");

        // With VPN enabled the client is routed through the kit's proxy, and a Tunnel-Use header
        // carrying the login name is added further down when a user is logged in.
        if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext)) {
            MXKit.getInstance().setHttpClientProxy(httpClient);
        }
        HttpResponse httpResponse;
        String json = null;
        if (mxMethod == MXMethod.GET) {
            // When params is null the URL is used unchanged; for example, params a=1 and b="x y"
            // turn host+path into host+path?a=1&b=x%20y.
            if (params != null) {
                StringBuilder stringBuilder = new StringBuilder(url + "?");
                for (NameValuePair p : params) {
                    stringBuilder.append(p.getName() + "=" + Uri.encode(p.getValue()) + "&");
                }
                // Drops the trailing '&' left by the loop, or the '?' when params is empty, so
                // "a=1&b=2&" becomes "a=1&b=2". Values are URL encoded before being appended;
                // names are appended as they are.
                url = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
            }
            HttpGet httpget = new HttpGet(url);
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    httpget.addHeader(entry.getKey(), entry.getValue());
                }
            }

            MXCacheManager cacheManager = MXCacheManager.getInstance();

            // Network and domain headers are left off when the URL ends with the user-identify
            // path or contains the conversation-sync path.
            if (!url.endsWith(MXInterface.USER_IDENTIFY.getFormatFace()) && url.indexOf(MXInterface.CONVERSATION_MESSAGE_SYNC.getFormatFace()) == -1) {
                // -999 marks an unset request network id. In that case the current user's identity
                // network id is used instead, and no header is sent when there is no current user.
                if (requestParams.getRequestNetWorkID() != -999) {
                    httpget.addHeader("NETWORK-ID", String.valueOf(requestParams.getRequestNetWorkID()));
                } else {
                    UserAccount currentAccount = cacheManager.getCurrentUser();
                    if (currentAccount != null) {
                        httpget.addHeader("NETWORK-ID", String.valueOf(currentAccount.getCurrentIdentity().getNetwork_id()));
                    }
                }

                int currentDomainID = MXKit.getInstance().getCurrentDomainId(mContext);
                // Domain ids of zero or below are not sent.
                if (currentDomainID > 0) {
                    httpget.addHeader("DOMAIN-ID", String.valueOf(currentDomainID));
                }
            }


            UserToken token = MXPreferenceEngine.getInstance(mContext).getUserToken();
            // The bearer token is skipped for the OAuth2 endpoint and when the stored token is
            // absent or empty.
            if (!url.endsWith(MXInterface.OAUTH2.getFormatFace()) && token != null && token.getAccess_token() != null && !"".equals(token.getAccess_token())) {
                //获取令牌信息
                MXLog.e("MXGzipHttpClient", "add header key Authorization");
                httpget.addHeader("Authorization", "Bearer " + token.getAccess_token());
            }
            // Custom headers are added after the built-in ones with addHeader, so a repeated name
            // yields two header entries rather than replacing one.
            HashMap<String, String> headerItems = MXKit.getInstance().getCustomHeaders(url);
            if (headerItems != null && headerItems.size() > 0) {
                for (Map.Entry<String, String> item : headerItems.entrySet()) {
                    httpget.addHeader(item.getKey(), item.getValue());
                }
            }
            UserAccount currentAccount = MXCacheManager.getInstance().getCurrentUser();
            if (MXKit.getInstance().getKitConfiguration().isVpnEnable(mContext) && currentAccount != null) {
                httpget.addHeader("Tunnel-Use", currentAccount.getLogin_name());
            }

            boolean isDebug = MXSharePreferenceEngine.isDebugEnable(mContext);
            if (isDebug) {
                MXLog.e("MXGzipHttpClient", "url=" + url);
            }
            // Each request gets its own empty cookie store, so cookies from one response are not
            // carried into a later call.
            HttpContext localContext = new BasicHttpContext();
            CookieStore cookieStore = new BasicCookieStore();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpget);
            httpResponse = httpClient.execute(httpget, localContext);
            // The status is recorded but not checked; the body is read and returned for error
            // statuses too.
            errorCode = httpResponse.getStatusLine().getStatusCode();
            if (isDebug) {
                MXLog.v("MXGzipHttpClient", "code=" + errorCode);
            }
            HttpEntity httpEntity = httpResponse.getEntity();
            json = toString(httpEntity);
            if (isDebug) {
                MXLog.v(wbinterface.getInsType(), "json=" + json);
            }
            // The entity is released before the client is closed in the finally block, which also
            // runs if execute or reading throws.
            httpEntity.consumeContent();
        }

        return json;
        } finally {
            httpClient.close();
        }
    }


    /**
     * Reads the body through AndroidHttpClient's gunzip helper and joins lines without separators,
     * so a body of "{\n}" comes back as "{}". An empty body yields an empty string.
     */
    private String toString(HttpEntity entity)
            throws IOException {
        InputStream ungzippedContent = AndroidHttpClient.getUngzippedContent(entity);
        String result = "";
        InputStreamReader inputStreamReader = new InputStreamReader(ungzippedContent);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String line = bufferedReader.readLine();
        while (line != null) {
            result += line;
            line = bufferedReader.readLine();
        }
        bufferedReader.close();
        return result;
    }
}
