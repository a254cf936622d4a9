package com.welbefen.kit.mail.k9.mail;

/**
 * The server refused the user name or password.
 */
public class AuthenticationFailedException extends MessagingException {
    public static final long serialVersionUID = -1;

    /**
     * A separate type, so callers can tell a refused login apart from other MessagingException
     * failures.
     */
    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
