package com.welbefen.kit.mail.k9.mail;

import android.content.Context;

import com.welbefen.kit.mail.k9.Account;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * The SMTP server an account sends through, described by its transport URI such as
 * {@code smtp+tls+://user:password@host:587} (same form as the store URI). Sending goes through
 * JavaMail.
 */
public class Transport {
    private final Account mAccount;
    private final ServerSettings mSettings;
    private javax.mail.Transport mTransport;
    private Session mSession;

    private Transport(Account account) throws MessagingException {
        mAccount = account;
        try {
            mSettings = decodeTransportUri(account.getTransportUri());
        } catch (IllegalArgumentException e) {
            throw new MessagingException("Error while decoding transport URI", e);
        }
    }

    public static Transport getInstance(Account account) throws MessagingException {
        return new Transport(account);
    }

    public static Transport getInstance(Account account, Context context) throws MessagingException {
        return new Transport(account);
    }

    /**
     * Reads a transport URI.
     *
     * @throws IllegalArgumentException when it is not an SMTP URI
     */
    public static ServerSettings decodeTransportUri(String uri) {
        ServerSettings settings = Store.decodeUri(uri);
        if (!"SMTP".equals(settings.type)) {
            throw new IllegalArgumentException("Not a transport URI");
        }
        return settings;
    }

    public static String createTransportUri(ServerSettings server) {
        return Store.createUri("smtp", server);
    }

    /**
     * The session messages for this server are made in.
     */
    public synchronized Session getSession() throws MessagingException {
        if (mSession == null) {
            java.util.Properties props = Store.sessionProperties(mAccount, "smtp", mSettings);
            props.put("mail.smtp.auth", String.valueOf(mSettings.username != null && mSettings.username.length() > 0));
            mSession = Session.getInstance(props);
        }
        return mSession;
    }

    /**
     * Connects and logs in.
     */
    public synchronized void open() throws MessagingException {
        if (mTransport != null && mTransport.isConnected()) {
            return;
        }
        try {
            mTransport = getSession().getTransport("smtp");
            mTransport.connect(mSettings.host, Store.getPort(mSettings), mSettings.username, mSettings.password);
        } catch (javax.mail.MessagingException e) {
            mTransport = null;
            throw Store.translate(e);
        }
    }

    /**
     * Sends the message to all its recipients, opening the connection when needed.
     */
    public synchronized void sendMessage(MimeMessage message) throws MessagingException {
        open();
        try {
            message.saveChanges();
            mTransport.sendMessage(message, message.getAllRecipients());
        } catch (javax.mail.MessagingException e) {
            throw Store.translate(e);
        }
    }

    public synchronized void close() {
        if (mTransport != null) {
            try {
                mTransport.close();
            } catch (javax.mail.MessagingException e) {
                // the connection is dropped either way
            }
            mTransport = null;
        }
    }
}
