package com.welbefen.kit.internal.upload;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.internal.core.http.MXCustomTrustManager;
import com.welbefen.kit.internal.core.http.MXTls12SocketFactory;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The tus client of the uploaders, with the two settings the served tus-java-client lacks: the
 * VPN (uploads go through the kit's local proxy, as HttpUploadConnection's do) and the trusted
 * key store every https connection checks the server against.
 */
public class TusClient extends io.tus.java.client.TusClient {

    /**
     * The key store is static, so one store applies to every client's https connections made after
     * it is set.
     */
    private static KeyStore trustKeystore;

    public static void setTrustKeystore(KeyStore keyStore) {
        trustKeystore = keyStore;
    }

    public void setVpnEnable(boolean vpnEnable) {
        // The proxy port is read at the time of this call; false removes the proxy.
        setProxy(vpnEnable ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", MXKit.getInstance().getProxyPort())) : null);
    }

    @Override
    public void prepareConnection(HttpURLConnection connection) {
        super.prepareConnection(connection);
        // The store is read once, so a concurrent setTrustKeystore cannot change it partway
        // through.
        KeyStore keyStore = trustKeystore;
        // Plain http connections, or a null store, keep the default trust.
        if (keyStore != null && connection instanceof HttpsURLConnection) {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[] { new MXCustomTrustManager(keyStore) }, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(new MXTls12SocketFactory(sc.getSocketFactory()));
            } catch (Exception e) {
                // prepareConnection declares no checked exceptions, so a TLS setup failure is
                // thrown unchecked instead of the connection going on with default trust.
                throw new IllegalStateException(e);
            }
        }
    }
}
