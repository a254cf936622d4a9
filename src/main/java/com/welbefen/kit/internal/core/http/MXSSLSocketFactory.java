/*
 * Creates TLS sockets whose trust decisions come from MXCustomTrustManager over the given key
 * store, and limits each SSL socket to TLSv1.1 and TLSv1.2. Both constructors initialise an
 * SSLContext with that manager. Both createSocket overrides take their sockets from that context
 * and pass them through patch, so the parent's own socket creation is not used for them.
 */
package com.welbefen.kit.internal.core.http;

import com.welbefen.kit.utils.logutils.MXLog;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory implementation that trusts the system CAs plus the given key store,
 * restricted to TLSv1.1 and TLSv1.2
 */
public class MXSSLSocketFactory extends SSLSocketFactory  {
    SSLContext sslContext;
    /**
     * 支持的TLS版本
     * */
    private static final String[] TLS_SUPPORT_VERSION = {"TLSv1.1", "TLSv1.2"};

    public MXSSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        try {
            // Initialisation failures are only logged. The context is then left uninitialised, and
            // getSocketFactory throws IllegalStateException when a socket is requested.
            sslContext.init(null, new TrustManager[]{new MXCustomTrustManager(keyStore)}, null);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            //异常忽略
        }
    }

    public MXSSLSocketFactory(KeyStore keyStore, SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(keyStore);

        try {
            sslContext.init(null, new TrustManager[]{new MXCustomTrustManager(keyStore)}, null);
        } catch (Exception e) {
            MXLog.e("mx_app_warning", e);
            //异常忽略
        }
        // The caller's context is kept even if init failed, and it is reconfigured in place with
        // the custom trust manager.
        this.sslContext = sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return patch(sslContext.getSocketFactory().createSocket());
    }

    @Override
    public Socket createSocket(
            Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return patch(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    /**
     * Any socket that is not an SSLSocket is returned as it is.
     */
    private Socket patch(Socket socket) {
        if (socket instanceof SSLSocket) {
            //设置指定支持TLS版本
            ((SSLSocket) socket).setEnabledProtocols(TLS_SUPPORT_VERSION);
        }
        return socket;
    }

}
