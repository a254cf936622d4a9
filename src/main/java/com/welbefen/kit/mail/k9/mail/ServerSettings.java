package com.welbefen.kit.mail.k9.mail;

import java.util.Map;

/**
 * The settings of one incoming or outgoing server, as read from or written into an account's store
 * or transport URI. Instances are not changed after they are made.
 */
public class ServerSettings {
    /** "IMAP", "POP3" or "SMTP". */
    public final String type;
    public final String host;
    /** -1 when the URI carried no port. */
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    public final AuthType authenticationType;
    public final String username;
    public final String password;
    public final String clientCertificateAlias;
    /** Store-specific options (for IMAP: autoDetectNamespace, pathPrefix); may be null. */
    public final Map<String, String> extra;

    public ServerSettings(String type, String host, int port, ConnectionSecurity connectionSecurity,
            AuthType authenticationType, String username, String password, String clientCertificateAlias) {
        this(type, host, port, connectionSecurity, authenticationType, username, password, clientCertificateAlias, null);
    }

    public ServerSettings(String type, String host, int port, ConnectionSecurity connectionSecurity,
            AuthType authenticationType, String username, String password, String clientCertificateAlias,
            Map<String, String> extra) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
        this.clientCertificateAlias = clientCertificateAlias;
        this.extra = extra;
    }

    /**
     * The same server with other credentials.
     */
    public ServerSettings newUsernameAndPassword(String newUsername, String newPassword) {
        return new ServerSettings(type, host, port, connectionSecurity, authenticationType, newUsername,
                newPassword, clientCertificateAlias, extra);
    }
}
