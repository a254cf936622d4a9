package com.welbefen.kit.mail.k9.mail;

import java.security.cert.X509Certificate;

/**
 * The server's certificate could not be verified. When the server sent one, its certificate chain
 * is kept so the user can look at it and choose to accept it.
 */
public class CertificateValidationException extends MessagingException {
    public static final long serialVersionUID = -1;

    /**
     * Stored as passed, without a copy. May be null, since the constructor takes whatever it is
     * given.
     */
    private final X509Certificate[] mCertChain;

    public CertificateValidationException(String message, X509Certificate[] certChain, Throwable throwable) {
        super(message, throwable);
        mCertChain = certChain;
    }

    public X509Certificate[] getCertChain() {
        return mCertChain;
    }
}
