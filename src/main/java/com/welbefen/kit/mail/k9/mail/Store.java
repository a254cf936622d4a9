package com.welbefen.kit.mail.k9.mail;

import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.store.RemoteStore;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The server an account's mail comes from (IMAP or POP3), described by the account's store URI
 * such as {@code imap+ssl+://user:password@host:993}: the scheme gives the protocol and the
 * connection security ("+ssl" SSL/TLS, "+tls" STARTTLS, nothing for none; a trailing "+" is
 * optional), the URL-encoded user information the credentials.
 */
public abstract class Store {

    public static Store getRemoteInstance(Account account) throws MessagingException {
        String uri = account.getStoreUri();
        if (uri == null || !(uri.startsWith("imap") || uri.startsWith("pop3"))) {
            throw new MessagingException("Unable to locate an applicable Store for " + schemeOf(uri));
        }
        return new RemoteStore(account);
    }

    /**
     * Reads a store URI.
     *
     * @throws IllegalArgumentException when it is not an IMAP or POP3 URI
     */
    public static ServerSettings decodeStoreUri(String uri) {
        ServerSettings settings = decodeUri(uri);
        if (!"IMAP".equals(settings.type) && !"POP3".equals(settings.type)) {
            throw new IllegalArgumentException("Not a store URI: " + schemeOf(uri));
        }
        return settings;
    }

    /**
     * Writes the store URI for these settings; a port of -1 is left out.
     */
    public static String createStoreUri(ServerSettings server) {
        return createUri("POP3".equals(server.type) ? "pop3" : "imap", server);
    }

    /**
     * The port to connect to: the one given, or the protocol's usual one for the security.
     */
    public static int getPort(ServerSettings server) {
        if (server.port != -1) {
            return server.port;
        }
        boolean ssl = server.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED;
        if ("POP3".equals(server.type)) {
            return ssl ? 995 : 110;
        } else if ("SMTP".equals(server.type)) {
            return ssl ? 465 : 587;
        }
        return ssl ? 993 : 143;
    }

    static ServerSettings decodeUri(String uriString) {
        URI uri;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid server URI", e);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        String type;
        if (scheme.startsWith("imap")) {
            type = "IMAP";
        } else if (scheme.startsWith("pop3")) {
            type = "POP3";
        } else if (scheme.startsWith("smtp")) {
            type = "SMTP";
        } else {
            throw new IllegalArgumentException("Unsupported protocol (" + scheme + ")");
        }
        ConnectionSecurity security = ConnectionSecurity.NONE;
        if (scheme.contains("+ssl")) {
            security = ConnectionSecurity.SSL_TLS_REQUIRED;
        } else if (scheme.contains("+tls")) {
            security = ConnectionSecurity.STARTTLS_REQUIRED;
        }
        String username = null;
        String password = null;
        // the user information holds the URL-encoded credentials, quoted once more as URI text
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            username = decode(colon == -1 ? userInfo : userInfo.substring(0, colon));
            if (colon != -1) {
                password = decode(userInfo.substring(colon + 1));
            }
        }
        return new ServerSettings(type, uri.getHost(), uri.getPort(), security, AuthType.PLAIN, username, password, null);
    }

    static String createUri(String protocol, ServerSettings server) {
        String scheme = protocol;
        if (server.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED) {
            scheme += "+ssl+";
        } else if (server.connectionSecurity == ConnectionSecurity.STARTTLS_REQUIRED) {
            scheme += "+tls+";
        }
        String userInfo = null;
        if (server.username != null) {
            userInfo = encode(server.username);
            if (server.password != null) {
                userInfo += ':' + encode(server.password);
            }
        }
        try {
            return new URI(scheme, userInfo, server.host, server.port, null, null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid server settings", e);
        }
    }

    private static String schemeOf(String uri) {
        if (uri == null) {
            return null;
        }
        int colon = uri.indexOf(':');
        return colon == -1 ? uri : uri.substring(0, colon);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the JavaMail session properties for connecting to this server: host, port, security
     * and timeouts; TLS uses a socket factory that also trusts the certificate the user accepted
     * for this host and port.
     */
    public static Properties sessionProperties(Account account, String protocol, ServerSettings server)
            throws MessagingException {
        Properties props = new Properties();
        UNTRUSTED_CHAIN.remove();
        String p = "mail." + protocol + ".";
        int port = getPort(server);
        props.put(p + "host", server.host);
        props.put(p + "port", String.valueOf(port));
        props.put(p + "connectiontimeout", "30000");
        props.put(p + "timeout", "60000");
        // Fetching a body leaves the message unread on the server (BODY.PEEK); opening it marks it read.
        props.put(p + "peek", "true");
        if (server.connectionSecurity != ConnectionSecurity.NONE) {
            X509Certificate accepted = account.getCertificate(server.host, port);
            props.put(p + "ssl.socketFactory", trustingSocketFactory(accepted, server.host));
            props.put(p + "ssl.checkserveridentity", String.valueOf(accepted == null));
            if (server.connectionSecurity == ConnectionSecurity.SSL_TLS_REQUIRED) {
                props.put(p + "ssl.enable", "true");
            } else {
                props.put(p + "starttls.enable", "true");
                props.put(p + "starttls.required", "true");
            }
        }
        return props;
    }

    private static SSLSocketFactory trustingSocketFactory(final X509Certificate accepted, final String host) throws MessagingException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager platform = null;
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    platform = (X509TrustManager) tm;
                }
            }
            final X509TrustManager system = platform;
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    system.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        system.checkServerTrusted(chain, authType);
                    } catch (CertificateException e) {
                        if (accepted == null || chain == null || chain.length == 0 || !accepted.equals(chain[0])) {
                            UNTRUSTED_CHAIN.set(chain);
                            throw new UntrustedCertificateException(e, chain);
                        }
                    }
                    if (accepted != null && !accepted.equals(chain[0])) {
                        // the identity check is off for the accepted certificate, so any other must name the host
                        try {
                            org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(host, chain[0]);
                        } catch (SSLException e) {
                            throw new CertificateException(e.getMessage(), e);
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return system.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {trustManager}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new MessagingException("Unable to set up TLS", e);
        }
    }

    /** The chain this thread's last TLS handshake refused, until a failure is translated. */
    private static final ThreadLocal<X509Certificate[]> UNTRUSTED_CHAIN = new ThreadLocal<X509Certificate[]>();

    /**
     * A server certificate that is neither trusted by the system nor accepted by the user.
     */
    static class UntrustedCertificateException extends CertificateException {
        final X509Certificate[] chain;

        UntrustedCertificateException(CertificateException cause, X509Certificate[] chain) {
            super(cause.getMessage(), cause);
            this.chain = chain;
        }
    }

    /**
     * Turns a JavaMail failure into this package's exceptions: refused credentials become
     * {@link AuthenticationFailedException}, an untrusted certificate
     * {@link CertificateValidationException} with the server's chain.
     */
    public static MessagingException translate(javax.mail.MessagingException e) {
        X509Certificate[] untrusted = UNTRUSTED_CHAIN.get();
        UNTRUSTED_CHAIN.remove();
        if (e instanceof javax.mail.AuthenticationFailedException) {
            return new AuthenticationFailedException(e.getMessage(), e);
        }
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof UntrustedCertificateException) {
                return new CertificateValidationException(t.getMessage(), ((UntrustedCertificateException) t).chain, e);
            }
        }
        if (untrusted != null) {
            // the TLS provider reported the refusal without the exception the trust manager threw
            return new CertificateValidationException(e.getMessage(), untrusted, e);
        }
        return new MessagingException(e.getMessage(), e);
    }

    /**
     * Connects and logs in once, to prove that the settings work.
     */
    public abstract void checkSettings() throws MessagingException;

    /**
     * The server folder with this name; nothing is contacted until it is opened.
     */
    public abstract Folder getFolder(String name);

    /**
     * The folders of the user's mailbox that can hold messages.
     */
    public abstract List<? extends Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException;

    /**
     * Whether this store tells the app of new mail by itself (push).
     */
    public abstract boolean isPushCapable();
}
