/*
 * Asks the wrapped factory for each socket and then changes the returned socket before handing it
 * out. The wrapper can therefore stand wherever an SSLSocketFactory is expected without changing
 * how sockets are made. Cipher suite lists are reported exactly as the wrapped factory gives them.
 */
package com.welbefen.kit.internal.core.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory so that every socket it makes has TLS 1.2 switched on (older platforms
 * support it without enabling it by default).
 */
public class MXTls12SocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public MXTls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; the socket this returns gets the same protocol
        // change as a fresh one.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTls12(Socket socket) {
        // Sockets that aren't SSLSockets come back untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
            // add would throw on it.
            List<String> protocols = new ArrayList<String>(Arrays.asList(ssl.getEnabledProtocols()));
            // TLSv1.2 is added only if the socket supports it, as setEnabledProtocols rejects an
            // unsupported name. If it is already enabled, nothing changes. Example: enabled
            // [TLSv1], supported [TLSv1, TLSv1.1, TLSv1.2] becomes [TLSv1, TLSv1.2].
            if (!protocols.contains("TLSv1.2") && Arrays.asList(ssl.getSupportedProtocols()).contains("TLSv1.2")) {
                protocols.add("TLSv1.2");
                ssl.setEnabledProtocols(protocols.toArray(new String[0]));
            }
        }
        return socket;
    }
}
