/*
 * Builds a HttpClient on a DefaultHttpClient with fixed connection settings and passes every
 * HttpClient call straight to it. newInstance is the only way to get one: it fills a
 * BasicHttpParams and hands it to the private constructor, which creates the one delegate this
 * object keeps for its whole life. The two static gzip helpers work on any request or entity, not
 * only on ones made here: the first adds the request header, and the second wraps the entity's
 * stream only when the response declares gzip. close shuts down the delegate's connection manager,
 * which every execute call goes through.
 */
package com.welbefen.kit.internal.core.downloader;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * An HttpClient with the settings downloads want (60 s timeouts, the given user agent) and the
 * gzip helpers: modifyRequestToAcceptGzipResponse asks for a gzip body and getUngzippedContent
 * unpacks it. Call close() when done to release the connections.
 */
public final class AndroidHttpClient implements HttpClient {

    /**
     * Used for both the connect timeout and the socket read timeout: 60 * 1000 = 60000 ms. The
     * read timeout counts silence between reads, so a slow but steady download is not cut off
     * after a minute.
     */
    private static final int TIMEOUT_MS = 60 * 1000;

    /**
     * Every HttpClient method below forwards to this one client, so its params and connection
     * manager are the ones this object reports.
     */
    private final DefaultHttpClient delegate;

    private AndroidHttpClient(HttpParams params) {
        delegate = new DefaultHttpClient(params);
    }

    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        HttpParams params = new BasicHttpParams();
        // With stale checking off, no probe read is made before a reused connection is used. A
        // request can then fail on a connection the server has already closed.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(params);
    }

    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        // addHeader appends rather than replaces, so calling this twice on one request sends two
        // Accept-Encoding headers.
        request.addHeader("Accept-Encoding", "gzip");
    }

    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        // An entity with no stream gives null, so callers must check for it before reading.
        if (content == null) {
            return null;
        }
        Header encoding = entity.getContentEncoding();
        // contains rather than equals, so a header value that lists gzip among others also
        // matches. A missing or other encoding returns the raw stream unchanged.
        if (encoding != null && encoding.getValue() != null && encoding.getValue().contains("gzip")) {
            // The GZIPInputStream constructor reads the gzip header at once. A body that claims
            // gzip but isn't gzip therefore throws IOException here, not on the first read.
            return new GZIPInputStream(content);
        }
        return content;
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }

    @Override
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        return delegate.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
        return delegate.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        return delegate.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
        return delegate.execute(target, request, context);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
        return delegate.execute(request, handler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
        return delegate.execute(request, handler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) throws IOException, ClientProtocolException {
        return delegate.execute(target, request, handler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler, HttpContext context) throws IOException, ClientProtocolException {
        return delegate.execute(target, request, handler, context);
    }
}
