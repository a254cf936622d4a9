/*
 * Creates TLS sockets for Apache HttpClient from an SSLContext that trusts via MXAPI's trust
 * manager, while the parent factory is given MXAPI's trust key store. Each SSL socket is limited
 * to TLSv1.1 and TLSv1.2. The layered variant also runs the inherited hostname verifier.
 */
package com.welbefen.client.http;

import android.content.Context;

import com.welbefen.kit.api.MXAPI;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class ClientSSLSocketFactory extends SSLSocketFactory {
    private static final String[] TLS_SUPPORT_VERSION = new String[]{"TLSv1.1", "TLSv1.2"};
    /**
     * Runs before the constructor body, so its NoSuchAlgorithmException surfaces from the
     * constructor.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public ClientSSLSocketFactory(Context context) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(MXAPI.getInstance(context).getTrustKeyStore(context));

        // Null key managers send no client certificate; null randomness uses the platform default.
        this.sslContext.init(null, new TrustManager[] { MXAPI.getInstance(context).getTrustManager(context) },
                null);
    }

    @Override
    public Socket createSocket() throws IOException {

        Socket s = this.sslContext.getSocketFactory().createSocket();

        return patch(s);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Protocols are restricted before the hostname check reads the session.
        Socket s = patch(this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose));
        if (s instanceof SSLSocket) {
            try {
                // A host mismatch throws an IOException here.
                getHostnameVerifier().verify(host, (SSLSocket) s);
            } catch (IOException e) {
                try {
                    // Close failures are swallowed so the verification error is the one rethrown.
                    s.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        }
        return s;
    }

    // Restricts SSL sockets to the supported TLS protocol versions.
    private Socket patch(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;

            sslSocket.setEnabledProtocols(TLS_SUPPORT_VERSION);
        }
        return socket;
    }
}
